/*
 * Stands in for Google Play services Auth (play-services-auth: Google Sign-In and Smart Lock for
 * Passwords), which is not served here. Nobody is ever signed in with Google: sign-in results
 * fail with ApiException(SIGN_IN_FAILED).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    /** The Google account picker is not available; the intent opens nothing. */
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
