package com.server.auditor.ssh.client.navigation;

import com.server.auditor.ssh.client.app.AppServices;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Supplier for the lazy forcedActionIdsStore. It runs at most once per view model, on first access, and
 * returns AppServices.getForcedActionIdsStore.
 */
final class ForcedActionIdsStoreProvider extends Lambda<ForcedActionIdsStore> implements Function0<ForcedActionIdsStore> {
    public static final ForcedActionIdsStoreProvider INSTANCE = new ForcedActionIdsStoreProvider();

    ForcedActionIdsStoreProvider() {
        super(0);
    }

    @Override
    public final ForcedActionIdsStore invoke() {
        return AppServices.INSTANCE.getForcedActionIdsStore();
    }
}
