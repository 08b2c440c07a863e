/*
 * Pairs a notification list screen with its presenter. The presenter attaches the screen, receives
 * refresh, resume and item-tap calls by position, and hands the screen LiveData streams to observe
 * for the list and for the loading, empty and syncing states.
 */
package com.server.auditor.ssh.client.navigation;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import java.util.List;

public interface NotificationsContract {

    interface View {
        void initialize();
        void showNotifications(@NonNull LiveData<List<NotificationModel>> notificationModelList);
        void showLoading(@NonNull LiveData<Boolean> isLoading);
        void showEmptyState(@NonNull LiveData<Boolean> isEmpty);
        void showSyncing(@NonNull LiveData<Boolean> isSyncing);
        void openMigration();
    }

    void attachView(View view);
    void onNotificationsUpdated(@NonNull List<NotificationModel> notifications);
    void refresh();
    void onItemClick(int positon);
    void onResume();
}
