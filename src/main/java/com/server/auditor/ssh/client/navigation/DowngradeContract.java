/*
 * Contract for a downgrade screen. The presenter receives its view through getView and reacts to
 * back, cancel and retry clicks. Nested interfaces describe the view and its option and retry
 * sub-views.
 */
package com.server.auditor.ssh.client.navigation;

public interface DowngradeContract {

    public interface DowngradeView {
        void onBackClicked();

        void showOopsError();

        void onOptionOneSelected();

        void showSettingUpAccount();

        void showOfflineError();
    }

    public interface OptionOneListener {
        void bindViews();
    }

    public interface OptionThreeListener {
        void bindViews();
    }

    public interface OnRetryCallback {
        void initRetryView();
    }

    void getView(DowngradeView downgradeView);

    void onBackClicked();

    void onCancelClicked();

    void onRetryClicked();
}
