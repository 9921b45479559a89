// Stand-in for Firebase Realtime Database's DatabaseError (com.google.firebase:firebase-database),
// which no reachable registry serves. The in-memory database never cancels a listener, so nothing
// creates one; the type exists for ValueEventListener.onCancelled.
package com.google.firebase.database;

public class DatabaseError {

    DatabaseError() {
    }
}
