/*
 * Stands in for Firebase Authentication (firebase-auth), which is not served here. Nobody is
 * signed in: getCurrentUser() is null and every sign-in fails.
 */
package com.google.firebase.auth;

public final class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential();
    }
}
