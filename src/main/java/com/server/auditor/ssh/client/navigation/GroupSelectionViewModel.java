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
 * selectGroup records an id.
 */
public final class GroupSelectionViewModel extends ViewModel {
    /**
     * LazyThreadSafetyMode.NONE adds no locking, so these delegates must first be read from a
     * single thread.
     */
    private final Lazy groupStore$delegate = LazyKt.lazy(LazyThreadSafetyMode.NONE, GroupStoreProvider.INSTANCE);
    private final Lazy selectedGroupLiveData$delegate = LazyKt.lazy(LazyThreadSafetyMode.NONE, new Function0<LiveData<NotificationAction>>() {
        @Override
        public final LiveData<NotificationAction> invoke() {
            // The mapping is computed again only when getInAppMessages emits. Calling selectGroup
            // does not trigger that from here.
            return Transformations.map(access$getTeamStore(GroupSelectionViewModel.this).getNotifications(), new Function() {
                @Override
                public final Object apply(Object o) {
                    // Picks the first message that forces an action which has not been recorded yet
                    Iterator<InAppMessageModel> iterator = ((InAppMessageContainer) o).getInAppMessages().iterator();
                    InAppMessageModel found = null;
                    while (iterator.hasNext()) {
                        InAppMessageModel message = iterator.next();
                        // List order decides which message wins. Messages without forceToDoAction
                        // are always skipped.
                        if (message.isForceToDoAction() && !access$getGroupStore(GroupSelectionViewModel.this).isForcedAction(message.getId())) {
                            found = message;
                            break;
                        }
                    }
                    // Emits null when nothing qualifies, including for an empty message list.
                    return found != null ? new NotificationAction(found.getId(), found.getAction()) : null;
                }
            });
        }
    });
    private final Lazy teamStore$delegate = LazyKt.lazy(LazyThreadSafetyMode.NONE, TeamStoreProvider.INSTANCE);

    public static final ForcedActionIdsStore access$getGroupStore(GroupSelectionViewModel viewModel) {
        return viewModel.getGroupStore();
    }

    public static final NotificationsInteractor access$getTeamStore(GroupSelectionViewModel viewModel) {
        return viewModel.getTeamStore();
    }

    private final NotificationsInteractor getTeamStore() {
        return (NotificationsInteractor) this.teamStore$delegate.getValue();
    }

    private final ForcedActionIdsStore getGroupStore() {
        return (ForcedActionIdsStore) this.groupStore$delegate.getValue();
    }

    public final LiveData<NotificationAction> getSelectedGroup() {
        return (LiveData) this.selectedGroupLiveData$delegate.getValue();
    }

    /**
     * Stores i through addForcedAction. Afterwards the mapper skips any message whose id
     * hasForcedAction reports.
     */
    public final void selectGroup(int i) {
        getGroupStore().addForcedAction(i);
    }
}
