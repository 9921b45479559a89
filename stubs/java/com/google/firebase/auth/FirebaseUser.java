// Stand-in for Firebase Authentication's FirebaseUser (com.google.firebase:firebase-auth), which no
// reachable registry serves. Only what the app calls: the user's uid.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
