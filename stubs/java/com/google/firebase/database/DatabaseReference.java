// Stand-in for Firebase Realtime Database's DatabaseReference (com.google.firebase:firebase-database),
// which no reachable registry serves. A location in the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) keys.add(key);
        }
        this.path = keys.toArray(new String[0]);
    }

    /**
     * Adds the listener; it gets onDataChange with a snapshot of this location, posted to the main
     * looper. Returns the listener.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String key = path.length == 0 ? null : path[path.length - 1];
            listener.onDataChange(new DataSnapshot(key, database.valueAt(path)));
        });
        return listener;
    }
}
