package com.server.auditor.ssh.client.navigation;

import com.server.auditor.ssh.client.app.AppServices;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Supplier for the lazy notificationsInteractor. It runs at most once per view model, on first access, and
 * returns AppServices.getNotificationsInteractor.
 */
final class NotificationsInteractorProvider extends Lambda<NotificationsInteractor> implements Function0<NotificationsInteractor> {
    public static final NotificationsInteractorProvider INSTANCE = new NotificationsInteractorProvider();

    NotificationsInteractorProvider() {
        super(0);
    }

    @Override
    public final NotificationsInteractor invoke() {
        return AppServices.INSTANCE.getNotificationsInteractor();
    }
}
