/*
 * Two app services are created lazily and feed a LiveData that maps each notifications update to
 * at most one NotificationAction. LazyThreadSafetyMode.NONE adds no locking, so each lazy value
 * should first be read from a single thread. getForcedAction returns the same LiveData instance on
 * every call. addForcedAction writes to the store the mapping consults, so a recorded id is
 * skipped from the next emission on.
 */
package com.server.auditor.ssh.client.navigation;

import androidx.arch.core.util.Function;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import java.util.Iterator;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.functions.Function0;

/**
 * Exposes one NotificationAction for the first forced-action message whose id is not yet recorded.
 * addForcedAction records an id.
 */
public final class ForcedActionViewModel extends ViewModel {
    private final Lazy forcedActionIdsStore$delegate = LazyKt.lazy(LazyThreadSafetyMode.NONE, ForcedActionIdsStoreProvider.INSTANCE);
    /**
     * Built on the first getForcedAction call, which is also when the notifications interactor is
     * first created.
     */
    private final Lazy forcedActionLiveData$delegate = LazyKt.lazy(LazyThreadSafetyMode.NONE, new Function0<LiveData<NotificationAction>>() {
        @Override
        public final LiveData<NotificationAction> invoke() {
            // The mapping is computed again only when getInAppMessages emits. Calling addForcedAction
            // does not trigger that from here.
            return Transformations.map(access$getNotificationsInteractor(ForcedActionViewModel.this).getNotifications(), new Function() {
                @Override
                public final Object apply(Object o) {
                    // Picks the first message that forces an action which has not been recorded yet
                    Iterator<InAppMessageModel> iterator = ((InAppMessageContainer) o).getInAppMessages().iterator();
                    InAppMessageModel found = null;
                    while (iterator.hasNext()) {
                        InAppMessageModel message = iterator.next();
                        // Messages are tried in list order. For example, with ids 4 and 7 both
                        // forced and 4 already recorded, 7 is chosen.
                        if (message.isForceToDoAction() && !access$getForcedActionIdsStore(ForcedActionViewModel.this).isForcedAction(message.getId())) {
                            found = message;
                            break;
                        }
                    }
                    // When no message qualifies, null is emitted as the LiveData value, so
                    // observers receive null.
                    return found != null ? new NotificationAction(found.getId(), found.getAction()) : null;
                }
            });
        }
    });
    private final Lazy notificationsInteractor$delegate = LazyKt.lazy(LazyThreadSafetyMode.NONE, NotificationsInteractorProvider.INSTANCE);

    /**
     * Static accessors let the anonymous classes above reach the private lazy getters.
     */
    public static final ForcedActionIdsStore access$getForcedActionIdsStore(ForcedActionViewModel viewModel) {
        return viewModel.getForcedActionIdsStore();
    }

    public static final NotificationsInteractor access$getNotificationsInteractor(ForcedActionViewModel viewModel) {
        return viewModel.getNotificationsInteractor();
    }

    private final NotificationsInteractor getNotificationsInteractor() {
        return (NotificationsInteractor) this.notificationsInteractor$delegate.getValue();
    }

    private final ForcedActionIdsStore getForcedActionIdsStore() {
        return (ForcedActionIdsStore) this.forcedActionIdsStore$delegate.getValue();
    }

    public final LiveData<NotificationAction> getForcedAction() {
        return (LiveData) this.forcedActionLiveData$delegate.getValue();
    }

    public final void addForcedAction(int i) {
        getForcedActionIdsStore().addForcedAction(i);
    }
}
