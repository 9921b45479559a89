// Stand-in for Firebase Authentication's AuthResult (com.google.firebase:firebase-auth), which no
// reachable registry serves. The result of a successful sign-in: the signed-in user.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
