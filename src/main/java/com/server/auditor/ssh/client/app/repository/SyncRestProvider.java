/*
 * Builds an authenticated sync REST interface from the current API key and returns null when there
 * is no key.
 */
package com.server.auditor.ssh.client.app.repository;

import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestInterface;

import kotlin.jvm.functions.Function0;

public final class SyncRestProvider {
    private final Function0<ApiKey> apiKeyProvider;

    public SyncRestProvider(Function0<? extends ApiKey> apiKeyProvider) {
        this.apiKeyProvider = (Function0<ApiKey>) apiKeyProvider;
    }

    public final SyncRestInterface getSyncRestInterface() {
        SyncRestInterface result;
        // The key is asked for on every call, so a key appearing or disappearing between calls
        // changes the result without rebuilding this object.
        ApiKey key = this.apiKeyProvider.invoke();
        if(key!=null) {
            SyncRestInterface syncRestInterface = RetrofitHelper.getAuthSyncRestInterface(key);
            result = syncRestInterface;
        } else {
            result = null;
            return result;
        }

        return result;
    }
}
