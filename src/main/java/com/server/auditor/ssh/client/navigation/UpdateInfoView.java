/*
 * Declares the operations callers can invoke on a screen's view: menu, progress, tabs, billing
 * prompts, content states and closing. It also nests four interfaces, for the toolbar, the
 * navigation host, the confirmation area and the list. Those parts are handed over through
 * setToolbar, setNavigationView, setConfirmView and setListView, so one object need not implement
 * them all.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.List;

import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.billing.BillingHelper;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupContainer;

public interface UpdateInfoView {
    void hideMenu();

    void hideProgress();

    void animateTabScroll(int to, float offset, int position);

    /**
     * Takes resultCode before requestCode, the reverse of Activity.onActivityResult, so callers
     * must pass them in this order.
     */
    void handleActivityResult(int resultCode, int requestCode, Intent data);

    /**
     * Every text arrives as a ready string; purchasedResourceString is a String, not a resource
     * id.
     */
    void showBillingInfo(
            BillingHelper billingHelper,
            String title,
            String message,
            String positiveButton,
            String negativeButton,
            String purchasedResourceString);

    void setNavigationView(NavigationView2 navigationView);

    void setToolbar(ToolbarView toolbar, boolean checkSshMkey, AppPreferences helper);

    void setConfirmView(ConfirmView confirmView);

    void setListView(ListView listView);

    void hideSpinner();

    void showTab(int itemId);

    void refreshContent();

    void showEmptyState();

    void showError();

    void showLoading();

    void onPause();

    void onResume();

    void showSnackbar();

    void openSettings();

    void closeScreen();

    void finishScreen();

    /**
     * Toolbar operations: each one shows or hides a single element, or sets the title from a
     * string resource.
     */
    public interface ToolbarView {
        void hideAddButton();

        void hideBackButton();

        void hideSearch();

        void setTitle(int titleRes);

        void showAddButton();

        void showBackButton();

        void showSearch();

        void showShadow();
    }

    /**
     * Navigation host: tab and page control, toolbar and notification visibility, page lists
     * paired with an image drawable, and the fragment classes for the current, first, second and
     * third positions.
     */
    public interface NavigationView2 {
        void clearBackStack();

        void hideNotifications();

        void hideTabs();

        Class<? extends Fragment> getCurrentFragmentClass();

        void hideToolbar();

        void showUpdateDetails(
                String updateMessageString,
                String installString,
                String skipString,
                String laterString,
                String snackBarMessageString);

        void showPages(List<TrialExpiredPageModel> list, int imgDrawableRes);

        void setProgressVisible(boolean z);

        void setSwipeEnabled(boolean z, boolean z2);

        void showTrialPages(List<TrialExpiredPageModel> list, int imgDrawableRes);

        void setTabsEnabled(boolean isEnabled);

        void selectPage(int i);

        void setCurrentPage(int i);

        void showPage(int page);

        void setTitleRes(int titleRes);

        void setTitle(String title);

        void reset();

        void showNotificationsFor(int tabPage);

        void showCloseButton();

        void setIconRes(int drawable);

        void setIcon(int drawable);

        void showContent();

        Class<? extends Fragment> getFirstFragmentClass();

        Class<? extends Fragment> getSecondFragmentClass();

        Class<? extends Fragment> getThirdFragmentClass();

        void showNotifications();

        void showTabs();

        void showToolbar();
    }

    /**
     * Shows a confirmation with a title and message given as strings, or hides it.
     */
    public interface ConfirmView {
        void hideConfirm();

        void showConfirm(String title, String message);
    }

    /**
     * List operations. Invites arrive as MemberItem lists and groups as GroupContainer lists,
     * while hosts are only shown or hidden.
     */
    public interface ListView {
        void clearItems();

        void hideEmptyInvites();

        void hideGroups();

        void hideHosts();

        void hideInvites();

        void notifyDataChanged();

        void scrollToTop();

        void showGroups();

        void showInvites(List<MemberItem> invites);

        void showGroupContainers(List<GroupContainer> groups);

        void showHosts();

        void showHostsEmpty();

        void showGroupsEmpty();

        void showEmptyInvites();

        void refreshList();
    }
}
