package com.server.auditor.ssh.client.navigation;

import androidx.arch.core.util.Function;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.app.repository.BellSettings;

import kotlin.jvm.internal.Intrinsics;

public final class SendInvitesViewModel extends ViewModel {
    private final BellSettings bellSettings;
    private final NotificationsInteractor notificationsInteractor = AppServices.INSTANCE.getNotificationsInteractor();

    public static final BellSettings getBellSettings(SendInvitesViewModel sendInvitesViewModel) {
        return sendInvitesViewModel.bellSettings;
    }

    /**
     * Each call builds a new mapped LiveData and also forces a fresh notifications request.
     */
    public final LiveData<Boolean> getCriticalLiveData() {
        LiveData notifications = this.notificationsInteractor.getNotifications();
        this.notificationsInteractor.forceTriggerRequestNotifications();
        // True only for a critical notification while the bell setting allows it
        return Transformations.map(notifications, new Function() {
            @Override
            public final Object apply(Object o) {
                // The bell setting is read on every emission, so a change takes effect from the
                // next notification.
                return Intrinsics.areEqual((Object) ((InAppMessageContainer) o).getDotType(), (Object) "critical")
                        && SendInvitesViewModel.getBellSettings(SendInvitesViewModel.this).isBellEnabled();
            }
        });
    }

    @Override
    protected void onCleared() {
        // The interactor is the app-wide one (AppServices.getNotificationsInteractor()); stopping it here would stop
        // the refresh for every other screen, so it is left running.
        super.onCleared();
    }

    public SendInvitesViewModel() {
        AppServices appServices = AppServices.INSTANCE;
        this.bellSettings = appServices.getBellSettings();
    }
}
