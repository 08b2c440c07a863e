/*
 * Turns in-app messages from the shared notifications interactor into screen state. attachView
 * must come first: it stores the view and calls initialize. refresh and onResume both run
 * loadNotifications, which requests a fresh fetch and derives four LiveData streams from the
 * interactor's stream: syncing, empty, loading and the mapped notification list. That last stream
 * replaces the list field that onItemClick reads.
 */
package com.server.auditor.ssh.client.navigation;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.utils.DateFormatter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class NotificationsViewModel extends ViewModel implements NotificationsContract {

    /**
     * Medium-length date style in the default locale, shared by all instances for creation dates.
     */
    private static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.MEDIUM);

    static {
        new Companion(null);
    }

    private final NotificationsInteractor interactor = AppServices.INSTANCE.getNotificationsInteractor();

    /**
     * Starts as a MutableLiveData with no value, so clicks before the first load find no items.
     */
    private LiveData<List<NotificationModel>> notifications = new MutableLiveData<>();

    private View view;

    @Override
    public void attachView(NotificationsContract.View view) {
        this.view = view;
        view.initialize();
    }

    @Override
    public void onNotificationsUpdated(List<NotificationModel> notifications) {

    }

    @Override
    public void refresh() {
        loadNotifications();
    }

    @Override
    public void onItemClick(int position) {
        View view;
        // A mapped LiveData only holds the latest list while it has an active observer. A null
        // value is treated as an empty list.
        List<NotificationModel> list = notifications.getValue();
        if (list == null) {
            list = kotlin.collections.CollectionsKt.emptyList();
        }

        // A position past the end of the list is ignored.
        if (position < list.size()) {
            NotificationModel model = list.get(position);
            String type = model.getType();
            // Only the migration message type opens anything; every other type does nothing.
            switch (type) {
                case "termius-message://migrate-to-new-crypto":
                    view = this.view;
                    if (view == null) {
                        throw null;
                    }

                    view.openMigration();
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        loadNotifications();
    }

    /**
     * Static bridge that lets the anonymous mapping function call the private converter on a given
     * instance.
     */
    public static final NotificationModel mapNotification(NotificationsViewModel viewModel, InAppMessageModel message) {
        return viewModel.toNotificationModel(message);
    }

    private NotificationModel toNotificationModel(InAppMessageModel message) {
        // createdAt is converted to epoch milliseconds by DateFormatter, then shown as a date
        // without a time.
        String creationText = DATE_FORMAT.format(new Date(DateFormatter.toMillis(message.getCreatedAt())));
        return new NotificationModel(message.getId(), message.getTitle(), message.getBody(), creationText, message.isSeen(), message.getAction());
    }

    private final void loadNotifications() {
        // distinctUntilChanged skips a container equal to the previous one, so the derived streams
        // only update on real changes.
        LiveData c = Transformations.distinctUntilChanged(interactor.getNotifications());
        // Asks the interactor to fetch again; results arrive through the stream wrapped above.
        interactor.forceTriggerRequestNotifications();


        NotificationsContract.View view = this.view;
        if (view == null) {
            // throw null raises a NullPointerException, so loading before attachView fails here.
            throw null;
        }
        view.showSyncing(Transformations.map(c, new androidx.arch.core.util.Function() {
            @Override
            public final Object apply(Object params) {
                return ((InAppMessageContainer) params).isSyncingState();
            }
        }));
        NotificationsContract.View view1 = this.view;
        if (view1 == null) {
            throw null;
        }
        view1.showEmptyState(Transformations.map(c, new androidx.arch.core.util.Function() {
            @Override
            public final Object apply(Object o) {
                InAppMessageContainer params = (InAppMessageContainer) o;
                // Empty only once syncing has finished with no messages, so the empty state never
                // shows during a sync.
                return !params.isSyncingState() && params.getInAppMessages().isEmpty();
            }
        }));
        this.notifications = Transformations.map(c, new androidx.arch.core.util.Function() {
            @Override
            public final Object apply(Object params) {
                Iterable list = ((InAppMessageContainer) params).getInAppMessages();
                NotificationsViewModel q = NotificationsViewModel.this;
                // Initial capacity is the message count when the source is a Collection, otherwise
                // 10.
                Collection collection = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(list, 10));
                for (Iterator it2 = list.iterator(); it2.hasNext(); ) {
                    collection.add(mapNotification(q, (InAppMessageModel) it2.next()));
                }
                return (List) collection;
            }
        });
        NotificationsContract.View view2 = this.view;
        if (view2 == null) {
            throw null;
        }
        view2.showNotifications(this.notifications);
        NotificationsContract.View view3 = this.view;
        if (view3 == null) {
            throw null;
        }
        view3.showLoading(Transformations.map(c, new androidx.arch.core.util.Function() {
            @Override
            public final Object apply(Object o) {
                InAppMessageContainer params = (InAppMessageContainer) o;
                // Loading is true only while syncing with no messages yet. Syncing with 3 cached
                // messages shows the list, not the loading state, and loading and empty are never
                // true together.
                return params.getInAppMessages().isEmpty() && params.isSyncingState();
            }
        }));
    }

    public static final class Companion {
        private Companion() {

        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
