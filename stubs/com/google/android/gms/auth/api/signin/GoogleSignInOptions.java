/*
 * Stands in for Google Play services Auth (play-services-auth: Google Sign-In and Smart Lock for
 * Passwords), which is not served here. Nobody is ever signed in with Google: sign-in results
 * fail with ApiException(SIGN_IN_FAILED).
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
