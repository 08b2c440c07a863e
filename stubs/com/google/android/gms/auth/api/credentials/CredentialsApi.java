/*
 * Stands in for Google Play services Auth (play-services-auth: Smart Lock for Passwords), which is
 * not served here. The credentials API is never available: a client using it never connects, and a
 * save answers with a failed status.
 */
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface CredentialsApi {
    PendingResult<Status> save(GoogleApiClient client, Credential credential);
}
