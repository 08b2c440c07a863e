/*
 * Declares the presenter contract of the choose-plan screen, together with the four views it
 * drives: a host view for navigation, a plans pager, a promo confirmation panel and a list of
 * shared groups and members. The host view comes in through initialize and the other three through
 * the attach methods. Billing results come in through onBillingDataLoaded, and screen-wide actions
 * are the presenter's own methods.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.List;

import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.billing.BillingHelper;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupContainer;

/**
 * The choose-plan (trial expired) screen's contract between TrialExpiredViewModel and its activity,
 * pager fragment, price panel and team lists.
 */
public interface ChoosePlansPresenter {
    /**
     * PlansView.setTrialPlanStatus takes the same isPlanChoiceEnabled flag, next to actionTaken.
     */
    void initialize(TrialExpiredView trialExpiredView, boolean isPlanChoiceEnabled, AppPreferences appPreferences);

    void attachPlanView(PlansView plansView);

    void attachPromoView(ConfirmView confirmView);

    void attachListView(ListView listView);

    /**
     * The prices arrive as strings beside the currency, in the same order PlansView.setPrices
     * takes them: monthly, basic, yearly, team.
     */
    void onBillingDataLoaded(BillingHelper billingHelper, String currency, String monthlyPrice,
                             String basicPrice, String yearlyPrice, String teamPrice);

    /**
     * The arguments have the shape of ViewPager's onPageScrolled: a page index, the fraction
     * scrolled toward the next page, and that offset in pixels.
     */
    void animateTabScroll(int position, float positionOffset, int positionOffsetPixels);

    /**
     * Pairs with TrialExpiredView.openForResult, whose requestCode comes back here.
     */
    void handleActivityResult(int requestCode, int resultCode, Intent data);

    void showTab(int position);

    void hideMenu();

    void hideSpinner();

    void showError();

    void showEmptyState();

    void finishScreen();

    void showLoading();

    void refreshContent();

    void closePromo();

    void closeScreen();

    void openSettings();

    void showSnackbar();

    void onPause();

    void onResume();

    /**
     * Navigation at the host level: opening a screen for a result, closing or going back, and
     * routing to the team or free plans.
     */
    interface TrialExpiredView {
        void openForResult(int requestCode);

        void closeView();

        void goBack();

        void refreshPlans();

        void showTeamContinue();

        void openTeamBuy();

        void openTeamPlan();

        void openFreePlan();
    }

    /**
     * The four get*Fragment methods return Class objects, not instances, so the caller creates the
     * pages.
     */
    interface PlansView {
        void setPrices(String currency, String monthlyPrice, String basicPrice, String yearlyPrice, String teamPrice);

        /**
         * Both showTabs and updateTabs take the page list together with the index to select.
         */
        void showTabs(List<TrialExpiredPageModel> tabs, int index);

        void updateTabs(List<TrialExpiredPageModel> tabs, int index);

        void setHeaderTitle(String title);

        void setBackground(int color);

        void setStatusBarLight(boolean isLight);

        void setShadowColor(int color);

        void setTitleColor(int color);

        void setContentBackground(int color);

        void setBottomBackground(int color);

        void setBottomShadow(int color);

        void showTab(int position);

        void setTrialPlanStatus(boolean actionTaken, boolean isPlanChoiceEnabled);

        void setActionTaken(boolean actionTaken);

        void onPlanChosen();

        void clearSlides();

        void showSlides();

        void showTeamSlides();

        void showFreeSlides();

        void showTrialPlans();

        void hideTabs();

        void showTrialHeader();

        void showPremiumFooter();

        void refreshPlans();

        Class<? extends Fragment> getBasicFragment();

        Class<? extends Fragment> getPremiumFragment();

        Class<? extends Fragment> getTeamFragment();

        Class<? extends Fragment> getTeamTrialFragment();
    }

    /**
     * Shows one price with its currency.
     */
    interface ConfirmView {
        void showPromo();

        void setPrice(String currency, String price);
    }

    /**
     * Covers two sections, shared groups and members, each with its own content, placeholder and
     * error calls.
     */
    interface ListView {
        void clear();

        void showTitle();

        void showEmptyText();

        void showEmptyMembers();

        void showFooter();

        void showHeader();

        void showMembersTitle();

        void showContent();

        void showPlaceholder();

        void showSharedGroups(List<GroupContainer> groups);

        void showError();

        void showMembersContent();

        void showMembersPlaceholder();

        void showMembers(List<MemberItem> members);

        void showMembersError();
    }
}
