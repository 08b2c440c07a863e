/*
 * Stands in for Firebase Authentication (firebase-auth), which is not served here. Nobody is
 * signed in: getCurrentUser() is null and every sign-in fails.
 */
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
