/*
 * Contract between the create-team screens and the view model that drives them. Each nested
 * interface is what one screen implements. A screen hands itself over through one of the
 * on...ViewCreated or on...Loaded methods, and the other methods carry user actions back. In the
 * fragments shown, the implementation is the activity-scoped CreateTeamPromotionViewModel, which
 * they cast to this interface.
 */
package com.server.auditor.ssh.client.navigation;

import java.util.List;

public interface CreateTeamNavigator {

    interface DismissListener {
        void onDismiss();
    }

    interface ErrorListener {
        void initErrorView();
    }

    interface FooterListener {
        void onFooterAction();
    }

    interface GroupActionsListener {
        void onCopyHost();
        void onDeleteHost();
        void onEditHost();
        void onHostsChanged();
        void onHostClicked(long id);
        void onHostsLoaded();
        void onHostsRefreshed();
        void onHostSelectionCleared();
        void onSelectHost();
    }

    interface MembersListener {
        void onMembersReady();
        void onMembersLoaded(List<MemberItem> members);
    }

    interface PromoListener {
        void initPromoView();
    }

    interface TeamInviteListener {
        void onInviteAccepted();
        void onInviteRetried();
        void onInviteFailed();
        void onInviteStarted();
        void onInvitesAdded(List<MemberItem> members);
        void onInviteRemoved(String teamName);
        void onInvitesCleared();
        void onInvitesSent();
        void onInvitesValidated();
    }

    interface ViewPagerListener {
        void onPagerReady();
        void onPageChanged(int position);
    }

    /**
     * These are user-action entry points. The promo and error fragments call onContinueClicked,
     * onBackClicked, onRetryClicked and onCloseClicked from their button click listeners.
     */
    void onContinueClicked();
    void onAddInviteClicked();
    void onCloseClicked();
    void onDoneClicked();
    void onEditInvitesClicked();
    void onTabSelected(int position);
    void onTeamStateChanged(TeamInviteListener teamInviteListener);
    /**
     * Registration methods take the screen as its listener type. The fragments call them from
     * onViewCreated, once the layout has been inflated.
     */
    void onPromotionViewCreated(PromoListener view);
    void onSuccessViewCreated(DismissListener view);
    void onInvitesErrorViewCreated(MembersListener view);
    void onGroupActionsLoaded(GroupActionsListener listener, long hostId);
    void onNetworkErrorViewCreated(FooterListener view);
    void onUnknownErrorViewCreated(ErrorListener view);
    void onSendingViewCreated(ViewPagerListener view);
    void onEmailEntered(String email);
    void onSkipClicked();
    void onInviteEmailRemoved(String email);
    void onRetryClicked();
    void onBackClicked();
    void onBackPressed();
    void onTeamInfoLoaded();
}
