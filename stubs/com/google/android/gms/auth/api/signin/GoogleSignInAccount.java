/*
 * Stands in for Google Play services Auth (play-services-auth: Google Sign-In and Smart Lock for
 * Passwords), which is not served here. Nobody is ever signed in with Google: sign-in results
 * fail with ApiException(SIGN_IN_FAILED).
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    public String getIdToken() {
        return null;
    }

    public String getEmail() {
        return null;
    }
}
