// Stand-in for Firebase Authentication's FirebaseAuth (com.google.firebase:firebase-auth), which no
// reachable registry serves. Plain local sign-in: an anonymous sign-in makes a user with a random
// UUID as its uid. Written only from the app's calls (MainActivity).
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    /** Told the sign-in state when it is added and whenever the signed-in user changes. */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /** The signed-in user, or null when nobody is signed in. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Registers the listener and tells it the current state (posted to the main looper). Adding a
     * listener that is already registered does nothing.
     */
    public void addAuthStateListener(AuthStateListener listener) {
        if (listener == null || listeners.contains(listener)) return;
        listeners.add(listener);
        post(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }

    /** Unregisters the listener: it is told nothing more. */
    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Signs in anonymously on the main looper. When nobody is signed in, a user with a new UUID
     * uid becomes the current user and every listener is told; when a user is already signed in,
     * that user is kept and listeners are not told again. The task then succeeds with the user.
     */
    public Task<AuthResult> signInAnonymously() {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        post(() -> {
            if (currentUser == null) {
                currentUser = new FirebaseUser(UUID.randomUUID().toString());
                for (AuthStateListener l : listeners) l.onAuthStateChanged(this);
            }
            final FirebaseUser user = currentUser;
            source.setResult(() -> user);
        });
        return source.getTask();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
