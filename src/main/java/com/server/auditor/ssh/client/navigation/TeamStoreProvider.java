package com.server.auditor.ssh.client.navigation;

import com.server.auditor.ssh.client.app.AppServices;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Supplier for the lazy teamStore. It runs at most once per view model, on first access, and
 * returns AppServices.getNotificationsInteractor.
 */
final class TeamStoreProvider extends Lambda<NotificationsInteractor> implements Function0<NotificationsInteractor> {
    public static final TeamStoreProvider INSTANCE = new TeamStoreProvider();

    TeamStoreProvider() {
        super(0);
    }

    @Override
    public final NotificationsInteractor invoke() {
        return AppServices.INSTANCE.getNotificationsInteractor();
    }
}
