/*
 * Runs the navigation drawer header for account and subscription state. The constructor inflates
 * profile, promo and trial headers, adds them after the NavigationView's existing first header and
 * hides all four. applyState then changes their visibility and texts for each SyncState type.
 * State comes from the presenter's LiveData, which is subscribed again on every ON_RESUME through
 * the generated lifecycle adapter. A separate sync-in-progress LiveData refreshes the last-sync
 * lines, and a notifications LiveData drives the bell icons. Click handlers open the account web
 * page, start a yearly purchase through the activity-shared BillingHelper, or open the plan
 * screen.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.navigation.NavigationView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.app.passwordstrength.DataProvider;
import com.server.auditor.ssh.client.app.passwordstrength.NavHeaderPresenterImpl;
import com.server.auditor.ssh.client.billing.BillingHelper;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.models.AnonymousUserAccount;
import com.server.auditor.ssh.client.models.ActiveUserAccount;
import com.server.auditor.ssh.client.models.EmailPendingAccount;
import com.server.auditor.ssh.client.models.EmptyState;
import com.server.auditor.ssh.client.models.ErrorAccount;
import com.server.auditor.ssh.client.models.ErrorState;
import com.server.auditor.ssh.client.models.ExpiredState;
import com.server.auditor.ssh.client.models.LoggedOutAccount;
import com.server.auditor.ssh.client.models.StudentPremiumState;
import com.server.auditor.ssh.client.models.SyncState;
import com.server.auditor.ssh.client.navigation.InAppMessageContainer;
import com.server.auditor.ssh.client.navigation.NotificationsInteractor;
import com.server.auditor.ssh.client.navigation.SharedSelectionViewModel;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.navigation.TermiusTrialExpiredActivity;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.utils.analytics.AvoTracker;

public class SyncPanelViewHolder implements LifecycleObserver {

    /**
     * Not inflated here: it is the header the NavigationView already holds at index 0.
     */
    private View defaultHeader;
    private View profileHeader;
    private View promoHeader;
    private View trialHeader;

    //premium
    private TextView titleView;
    private TextView subtitleView;
    private TextView syncTitleView;
    private TextView reactivateTitleView;
    private TextView premiumLearnMoreView;
    private View expiredSyncView;
    private AppCompatImageView premiumNotificationBell;
    //trial
    private TextView trialTitleView;
    private TextView trialSyncTitleView;
    private TextView trialSubtitleView;
    private TextView trialLearnMoreView;
    private AppCompatImageView trialNotificationBell;

    //common
    private View accountTouchView;
    private View subscriptionTouchView;
    private SharedSelectionViewModel subscriptionViewModel;

    /**
     * Kept so the previous presenter LiveData can have its observers removed before a new one is
     * observed on resume. Otherwise observers would pile up on every resume.
     */
    private LiveData<SyncState> subscriptionLiveData = null;

    private DataProvider navHeaderPresenter;

    private NotificationsInteractor navHeaderDataSource;

    /**
     * Kept for the same reason as subscriptionLiveData, so observeSubscriptionState can be called
     * again without stacking observers.
     */
    private LiveData<InAppMessageContainer> notificationLiveData = null;

    /**
     * Null until the sync LiveData first emits. updateSyncText treats null as not in progress and
     * also checks the stored preference flag.
     */
    private Boolean syncInProgress = null;

    /**
     * If the lifecycle check fails, every view and helper field stays null, and later calls that
     * use them would fail.
     */
    public SyncPanelViewHolder(NavigationView navigationView, AppCompatActivity activity, View.OnClickListener onClickListener) {
        // Registering first lets the generated adapter deliver ON_RESUME and ON_DESTROY to the
        // annotated methods below.
        activity.getLifecycle().addObserver(this);
        // Every lifecycle state except DESTROYED is at least INITIALIZED, so setup is skipped only
        // for an already destroyed activity.
        if (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.INITIALIZED)) {
            final LayoutInflater inflater = LayoutInflater.from(navigationView.getContext());

            profileHeader = inflater.inflate(R.layout.profile_header, null);
            promoHeader = inflater.inflate(R.layout.header_promo, null);
            trialHeader = inflater.inflate(R.layout.trial_header, null);
            // The NavigationView must already have a header from its layout; otherwise this
            // returns null and hiding it below fails. The added headers are appended, so index 0
            // keeps pointing to the original one.
            defaultHeader = navigationView.getHeaderView(0);

            navigationView.addHeaderView(profileHeader);
            navigationView.addHeaderView(promoHeader);
            navigationView.addHeaderView(trialHeader);

            // All headers start hidden, and the first applyState call decides which one appears.
            defaultHeader.setVisibility(View.GONE);
            promoHeader.setVisibility(View.GONE);
            profileHeader.setVisibility(View.GONE);
            trialHeader.setVisibility(View.GONE);

            // The profile header and accountTouchView share the caller's listener, so both react
            // the same way.
            profileHeader.setOnClickListener(onClickListener);
            promoHeader.setOnClickListener(new PromoClickListener(this));

            //premium
            titleView = profileHeader.findViewById(R.id.title);
            subtitleView = profileHeader.findViewById(R.id.subtitle);
            premiumLearnMoreView = profileHeader.findViewById(R.id.premium_header_learn_more);
            syncTitleView = profileHeader.findViewById(R.id.sync_title);
            reactivateTitleView = profileHeader.findViewById(R.id.reactivate_title);
            expiredSyncView = profileHeader.findViewById(R.id.view_for_expired_sync);
            premiumNotificationBell = profileHeader.findViewById(R.id.notification_bell);
            // The bell opens the account screen only when the host is the drawer activity; in any
            // other host the tap does nothing. Both bells stay hidden until updateNotificationBell
            // shows them.
            premiumNotificationBell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity instanceof SshNavigationDrawerActivity) {
                        SshNavigationDrawerActivity drawerActivity = (SshNavigationDrawerActivity) activity;
                        drawerActivity.openAccountFragment();
                    }
                }
            });
            premiumNotificationBell.setVisibility(View.GONE);

            //trial
            trialTitleView = trialHeader.findViewById(R.id.trial_header_title);
            trialSubtitleView = trialHeader.findViewById(R.id.trial_header_subtitle);
            trialLearnMoreView = trialHeader.findViewById(R.id.trial_header_learn_more);
            trialLearnMoreView.setText(activity.getString(R.string.header_trial_subtitle_learn_more));
            trialSyncTitleView = trialHeader.findViewById(R.id.trial_header_sync_title);
            trialNotificationBell = trialHeader.findViewById(R.id.notification_bell);
            trialNotificationBell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity instanceof SshNavigationDrawerActivity) {
                        SshNavigationDrawerActivity drawerActivity = (SshNavigationDrawerActivity) activity;
                        drawerActivity.openAccountFragment();
                    }
                }
            });
            trialNotificationBell.setVisibility(View.GONE);

            //common
            accountTouchView = trialHeader.findViewById(R.id.account_touch_view);
            subscriptionTouchView = trialHeader.findViewById(R.id.subscription_touch_view);

            accountTouchView.setOnClickListener(onClickListener);
            // Default listener; applyTrialSubtitle later swaps it for a team or non-team listener.
            subscriptionTouchView.setOnClickListener(TrialSubscriptionListener.INSTANCE);

            // Because the ViewModel is scoped to the activity, the BillingHelper selection read by
            // the purchase handlers is the one other activity components put there.
            subscriptionViewModel = new ViewModelProvider(activity).get(SharedSelectionViewModel.class);

            // The presenter produces the SyncState LiveData read on each resume, and it is
            // destroyed on ON_DESTROY.
            navHeaderPresenter = new NavHeaderPresenterImpl(
                    AppPreferences2.getInstance().getPreferences(),
                    AppPreferences2.getInstance().getServiceHelper(),
                    new StudentSubtitleListener(activity));

            navHeaderDataSource = AppServices.INSTANCE.getNotificationsInteractor();

            // Tied to the activity lifecycle, so emissions stop when the activity is destroyed.
            // Each value goes through setSyncInProgress.
            AppPreferences2.getInstance().getSyncInProgress().observe(activity, new SyncStateObserver(this));

            // Notifications are subscribed once at construction, while subscription state is
            // subscribed on each resume.
            observeSubscriptionState(activity);
        }
    }

    private void showPromoHeader() {
        promoHeader.setVisibility(View.VISIBLE);
    }

    /**
     * Static wrappers let the package's listener and observer classes reach private members.
     */
    public static void launchLogin(SyncPanelViewHolder holder, View view) {
        holder.launchLoginActivity(view);
    }

    public static void updateState(SyncPanelViewHolder holder, SyncState syncState) {
        holder.applyState(syncState);
    }

    /**
     * Picks a branch by the state's runtime type. A state matching none of the types leaves the
     * header unchanged. Branches do not all reset the same views; for example, the anonymous
     * branch leaves defaultHeader alone.
     */
    private void applyState(SyncState syncState) {
        // Anonymous users get only the promo header, with both sync lines hidden.
        if (syncState instanceof AnonymousUserAccount) {
            profileHeader.setVisibility(View.GONE);
            trialHeader.setVisibility(View.GONE);
            showPromoHeader();

            syncTitleView.setVisibility(View.GONE);
            trialSyncTitleView.setVisibility(View.GONE);
        } else if (syncState instanceof EmailPendingAccount) {
            showUsername();

            defaultHeader.setVisibility(View.GONE);
            promoHeader.setVisibility(View.GONE);
            profileHeader.setVisibility(View.GONE);
            applyTrialSubtitle(((EmailPendingAccount) syncState));
            trialHeader.setVisibility(View.VISIBLE);

            updateSyncText();
            trialSyncTitleView.setVisibility(View.VISIBLE);
        } else if (syncState instanceof ActiveUserAccount || syncState instanceof ExpiredState || syncState instanceof ErrorState) {
            showUsername();

            trialHeader.setVisibility(View.GONE);
            defaultHeader.setVisibility(View.GONE);
            promoHeader.setVisibility(View.GONE);
            profileHeader.setVisibility(View.VISIBLE);

            titleView.setVisibility(View.VISIBLE);
            subtitleView.setVisibility(View.GONE);
            premiumLearnMoreView.setVisibility(View.GONE);
            // Clears any learn-more text left over from an earlier state.
            premiumLearnMoreView.setText("");

            if (!syncState.isSubscriptionActive()) {
                showSubscriptionExpired();
            } else {
                showSyncedState();
            }

            updateSyncText();
            syncTitleView.setVisibility(View.VISIBLE);
        } else if (syncState instanceof ErrorAccount) {
            showUsername();

            showBuyPremium();

        } else if (syncState instanceof StudentPremiumState) {
            showUsername();

            defaultHeader.setVisibility(View.GONE);
            promoHeader.setVisibility(View.GONE);

            if (syncState.isSubscriptionActive()) {
                profileHeader.setVisibility(View.VISIBLE);
                trialSyncTitleView.setVisibility(View.GONE);
                trialHeader.setVisibility(View.GONE);

                titleView.setVisibility(View.VISIBLE);
                subtitleView.setVisibility(View.GONE);

                showSyncedState();

                updateSyncText();
                syncTitleView.setVisibility(View.VISIBLE);
            } else {
                profileHeader.setVisibility(View.GONE);
                trialSyncTitleView.setVisibility(View.VISIBLE);
                trialHeader.setVisibility(View.VISIBLE);
                updateSyncText();
                applyStudentPremiumSubtitle(((StudentPremiumState) syncState));
            }
        } else if (syncState instanceof EmptyState) {
            showUsername();

            defaultHeader.setVisibility(View.GONE);
            promoHeader.setVisibility(View.GONE);

            if (syncState.isSubscriptionActive()) {
                profileHeader.setVisibility(View.VISIBLE);
                trialSyncTitleView.setVisibility(View.GONE);
                trialHeader.setVisibility(View.GONE);

                titleView.setVisibility(View.VISIBLE);
                subtitleView.setVisibility(View.GONE);

                showSyncedState();

                updateSyncText();
                syncTitleView.setVisibility(View.VISIBLE);
            } else {
                profileHeader.setVisibility(View.GONE);
                trialSyncTitleView.setVisibility(View.VISIBLE);
                trialHeader.setVisibility(View.VISIBLE);
                updateSyncText();
                applyTeacherPremiumSubtitle(((EmptyState) syncState));
            }
        } else if (syncState instanceof LoggedOutAccount) {
            showUsername();

            defaultHeader.setVisibility(View.GONE);
            promoHeader.setVisibility(View.GONE);
            profileHeader.setVisibility(View.VISIBLE);

            syncTitleView.setVisibility(View.GONE);
            trialSyncTitleView.setVisibility(View.GONE);
            premiumLearnMoreView.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the subtitle by remaining days. The long form is the default, 1 gives the one-day
     * text, 2 or 3 gives the few-days text and 0 or less gives the expired text. For example, 3
     * yields the few-days string with 3 and 4 keeps the long form.
     */
    private void applyStudentPremiumSubtitle(StudentPremiumState syncState) {
        long remainingDays = syncState.getRemainingDays();
        String s = trialSubtitleView.getContext().getString(R.string.header_premium_subtitle_long_student, remainingDays);
        if (remainingDays == 1) {
            s = trialSubtitleView.getContext().getString(R.string.header_premium_subtitle_expiring_one_day_student);
        } else if (remainingDays > 0 && remainingDays < 4) {
            s = trialSubtitleView.getContext().getString(R.string.header_premium_subtitle_expiring_days_student, remainingDays);
        } else if (remainingDays <= 0) {
            s = trialSubtitleView.getContext().getString(R.string.header_premium_subtitle_your_trial_has_expired_student);
        }

        updateSyncText();
        trialLearnMoreView.setOnClickListener(LearnMoreClickListener.INSTANCE);
        // The chosen string is parsed as HTML, so any markup in the resource shows as styled text.
        trialSubtitleView.setText(Html.fromHtml(s));
        trialSubtitleView.setOnClickListener(PremiumSubtitleListener.INSTANCE);
    }

    /**
     * Same thresholds as the student version: 1 gives the one-day text, 2 to 3 the few-days text,
     * 0 or below the expired text and anything else the long form.
     */
    private void applyTeacherPremiumSubtitle(EmptyState emptyState) {
        long remainingDays = emptyState.getRemainingDays();
        String s = trialSubtitleView.getContext().getString(R.string.header_premium_subtitle_long_teacher, remainingDays);
        if (remainingDays == 1) {
            s = trialSubtitleView.getContext().getString(R.string.header_premium_subtitle_expiring_one_day_teacher);
        } else if (remainingDays > 0 && remainingDays < 4) {
            s = trialSubtitleView.getContext().getString(R.string.header_premium_subtitle_expiring_days_teacher, remainingDays);
        } else if (remainingDays <= 0) {
            s = trialSubtitleView.getContext().getString(R.string.header_premium_subtitle_your_trial_has_expired_teacher);
        }

        updateSyncText();
        trialLearnMoreView.setOnClickListener(TeacherLearnMoreListener.INSTANCE);
        trialSubtitleView.setText(Html.fromHtml(s));
        trialSubtitleView.setOnClickListener(TeacherSubtitleListener.INSTANCE);
    }

    /**
     * Unlike the student and teacher versions, 0 days falls into the few-days branch, so only
     * negative values show the expired text. For example, 0 gives the few-days string with 0, and
     * -1 gives the team-expired text if a team name is set.
     */
    private void applyTrialSubtitle(EmailPendingAccount syncState) {
        long remainingDays = syncState.getRemainingDays();
        // A trial counts as a team trial when the account carries a non-empty team name. This also
        // picks the learn-more text and three click listeners below.
        boolean isTeamTrial = !TextUtils.isEmpty(syncState.getTeamName());
        String s = trialSubtitleView.getContext().getString(R.string.header_premium_subtitle_long_trial, remainingDays);
        if (remainingDays == 1) {
            s = trialSubtitleView.getContext().getString(R.string.header_premium_subtitle_expiring_one_day);
        } else if (remainingDays >= 0 && remainingDays < 4) {
            s = trialSubtitleView.getContext().getString(R.string.header_premium_subtitle_expiring_days, remainingDays);
        } else if (remainingDays < 0) {
            s = isTeamTrial ?
                    trialSubtitleView.getContext().getString(R.string.header_premium_subtitle_your_team_trial_has_expired) :
                    trialSubtitleView.getContext().getString(R.string.header_premium_subtitle_your_trial_has_expired);
        }

        updateSyncText();

        if (isTeamTrial) {
            trialLearnMoreView.setText(trialLearnMoreView.getContext().getString(R.string.header_trial_subtitle_learn_more_about_teams));
            trialLearnMoreView.setOnClickListener(new TeamLearnMoreListener(this));
            trialSubtitleView.setOnClickListener(new TeamSubtitleListener(this));
            subscriptionTouchView.setOnClickListener(new TeamSubscriptionListener(this));
        } else {
            trialLearnMoreView.setText(trialLearnMoreView.getContext().getString(R.string.header_trial_subtitle_learn_more));
            trialLearnMoreView.setOnClickListener(LearnMoreListener.INSTANCE);
            trialSubtitleView.setOnClickListener(SubtitleListener.INSTANCE);
            subscriptionTouchView.setOnClickListener(SubscriptionTouchListener.INSTANCE);
        }

        trialSubtitleView.setText(Html.fromHtml(s));
    }

    /**
     * Stores the LiveData value and redraws both sync lines. A null value counts as not in
     * progress.
     */
    public void setSyncInProgress(Boolean synInProgress) {
        this.syncInProgress = synInProgress;
        updateSyncText();
    }

    /**
     * The reactivate link goes through AccountClickListener, which starts a yearly purchase when
     * billing is ready.
     */
    private void showSubscriptionExpired() {
        String expiredStringSubtitle = subtitleView.getContext().getString(R.string.header_premium_subtitle_subscription_expired);
        subtitleView.setText(expiredStringSubtitle);
        subtitleView.setOnClickListener(new ExpiredSubtitleListener(this));
        subtitleView.setVisibility(View.VISIBLE);
        reactivateTitleView.setVisibility(View.VISIBLE);
        reactivateTitleView.setOnClickListener(new AccountClickListener(this));
    }

    /**
     * Hides the expired-state views and shows the last-sync line, undoing showSubscriptionExpired.
     */
    private void showSyncedState() {
        subtitleView.setVisibility(View.GONE);
        reactivateTitleView.setVisibility(View.GONE);
        expiredSyncView.setVisibility(View.GONE);
        premiumLearnMoreView.setVisibility(View.GONE);
        syncTitleView.setVisibility(View.VISIBLE);
    }

    /**
     * Both the subtitle and the reactivate link lead to a yearly purchase; the subtitle does so
     * through YearlyPlanClickListener.
     */
    private void showBuyPremium() {
        String expiredStringSubtitle = subtitleView.getContext().getString(R.string.header_free_logged_subtitle_subscription_expired);
        subtitleView.setText(expiredStringSubtitle);
        subtitleView.setOnClickListener(new YearlyPlanClickListener(this));
        subtitleView.setVisibility(View.VISIBLE);
        reactivateTitleView.setVisibility(View.VISIBLE);
        reactivateTitleView.setText("Buy Premium");
        reactivateTitleView.setOnClickListener(new BuyPremiumListener(this));
    }

    /**
     * Runs only when an API key is stored. The subtitle is reset to the loading text, which the
     * expired and buy-premium paths then overwrite.
     */
    private void showUsername() {
        if (AppPreferences2.getInstance().getApiKey() != null) {
            titleView.setText(AppPreferences2.getInstance().getApiKey().getUsername());
            subtitleView.setText(R.string.loading);
            trialTitleView.setText(AppPreferences2.getInstance().getApiKey().getUsername());
        }
    }

    static void emptyActivityCallback(AppCompatActivity activity) {
    }

    /**
     * Builds the account URL from a format string with the username. Nothing happens without an
     * API key, or if the view's context is not a FragmentActivity. When no app can handle the VIEW
     * intent, a dialog shows the URL instead.
     */
    private void openAccountPage() {
        ApiKey apiKey = AppPreferences2.getInstance().getApiKey();
        if (apiKey != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            final Context context = trialLearnMoreView.getContext();
            String url = context.getString(R.string.billing_address_with_email, "https://account.vendor.example/", apiKey.getUsername());
            intent.setData(Uri.parse(url));
            if (context instanceof FragmentActivity) {
                if (intent.resolveActivity(((FragmentActivity) context).getPackageManager()) != null) {
                    ((FragmentActivity) context).startActivity(intent);
                } else {
                    new AlertDialog.Builder((FragmentActivity) context).setTitle(R.string.message_could_not_open_browser).setMessage(url).setPositiveButton(android.R.string.ok, null).show();
                }
            }
        }
    }

    /**
     * Sync counts as in progress if either the in-memory LiveData flag or the stored
     * sync_in_progress preference is true. Otherwise the stored last-sync text is shown, or the
     * no-sync text when it is empty. Both lines get the same text, so whichever header is visible
     * is current.
     */
    private void updateSyncText() {
        final boolean prefInProgress = AppPreferences2.getInstance().getPreferences().getBoolean("sync_in_progress", false);
        if ((syncInProgress != null && syncInProgress) || prefInProgress) {
            syncTitleView.setText(R.string.sync_in_prog);
            trialSyncTitleView.setText(R.string.sync_in_prog);
        } else {
            final Context context = syncTitleView.getContext();
            final String lastSyncDate = AppPreferences2.getInstance().getPreferences().getString("last_sync_datetime", "");
            if (TextUtils.isEmpty(lastSyncDate)) {
                syncTitleView.setText(context.getString(R.string.no_sync));
                trialSyncTitleView.setText(context.getString(R.string.no_sync));
            } else {
                syncTitleView.setText(context.getString(R.string.last_sync, lastSyncDate));
                trialSyncTitleView.setText(context.getString(R.string.last_sync, lastSyncDate));
            }
        }
    }

    /**
     * These static handlers all open the trial-expired plan screen with the LEARN_MORE source and
     * differ only in which listener calls them.
     */
    static void onTrialSubscriptionClick(View view) {
        TermiusTrialExpiredActivity.Companion.startWithSource(view.getContext(), AvoTracker.ChoosePlanSource.LEARN_MORE);
    }

    static void onStudentLearnMoreClick(View view) {
        TermiusTrialExpiredActivity.Companion.startWithSource(view.getContext(), AvoTracker.ChoosePlanSource.LEARN_MORE);
    }

    static void onStudentSubtitleClick(View view) {
        TermiusTrialExpiredActivity.Companion.startWithSource(view.getContext(), AvoTracker.ChoosePlanSource.LEARN_MORE);
    }

    static void onTeacherLearnMoreClick(View view) {
        TermiusTrialExpiredActivity.Companion.startWithSource(view.getContext(), AvoTracker.ChoosePlanSource.LEARN_MORE);
    }

    static void onTeacherSubtitleClick(View view) {
        TermiusTrialExpiredActivity.Companion.startWithSource(view.getContext(), AvoTracker.ChoosePlanSource.LEARN_MORE);
    }

    static void onTrialLearnMoreClick(View view) {
        TermiusTrialExpiredActivity.Companion.startWithSource(view.getContext(), AvoTracker.ChoosePlanSource.LEARN_MORE);
    }

    static void onTrialSubtitleClick(View view) {
        TermiusTrialExpiredActivity.Companion.startWithSource(view.getContext(), AvoTracker.ChoosePlanSource.LEARN_MORE);
    }

    static void onSubscriptionTouchClick(View view) {
        TermiusTrialExpiredActivity.Companion.startWithSource(view.getContext(), AvoTracker.ChoosePlanSource.LEARN_MORE);
    }

    //////////////
    //EVENTS
    //////////////
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroyNavHeaderState() {
        navHeaderPresenter.destroy();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void updateNavHeaderState(LifecycleOwner owner) {
        if (subscriptionLiveData != null) {
            subscriptionLiveData.removeObservers(owner);
        }

        subscriptionLiveData = navHeaderPresenter.getData();
        subscriptionLiveData.observe(owner, new NavHeaderUpdateObserver(this));
    }

    //region onClick
    public void onAccountClick(View view) {
        openAccountPage();
    }

    public void onPromoClick(View view) {
        openAccountPage();
    }

    public void onTrialClick(View view) {
        openAccountPage();
    }

    /**
     * The four purchase handlers buy the yearly product only if the shared selection holds a
     * BillingHelper that reports ready. Otherwise the click is silently ignored.
     */
    public void onBuyPremiumClick(View view) {
        BillingHelper helper = subscriptionViewModel.getSelection().getValue();
        if (helper != null && helper.isReady())
            helper.purchase("yearly");
    }

    public void onYearlyPremiumClick(View view) {
        BillingHelper helper = subscriptionViewModel.getSelection().getValue();
        if (helper != null && helper.isReady())
            helper.purchase("yearly");
    }

    public void onYearlyTrialClick(View view) {
        BillingHelper helper = subscriptionViewModel.getSelection().getValue();
        if (helper != null && helper.isReady())
            helper.purchase("yearly");
    }

    public void onYearlyBannerClick(View view) {
        BillingHelper helper = subscriptionViewModel.getSelection().getValue();
        if (helper != null && helper.isReady())
            helper.purchase("yearly");
    }

    //endregion

    private void launchLoginActivity(View view) {
        // The view's context must be an Activity for the cast below. The result comes back to that
        // activity's onActivityResult with request code 4.
        final Intent loginIntent = new Intent(view.getContext(), LoginActivity.class);
        loginIntent.setAction("sa_action_login");
        ((Activity) view.getContext()).startActivityForResult(loginIntent, 4);
    }

    /**
     * Subscribes to the notifications LiveData. Removing observers first means repeated calls
     * leave a single observer.
     */
    public void observeSubscriptionState(AppCompatActivity activity) {
        if (notificationLiveData != null)
            notificationLiveData.removeObservers(activity);

        notificationLiveData = navHeaderDataSource.getNotifications();
        notificationLiveData.observe(activity, new NotificationStateObserver(this, activity));
    }

    /**
     * The bells are shown only when the resource flag and the bell settings both allow them, and
     * are otherwise hidden. A dot type of critical picks the indicator icon from the theme; any
     * other value picks the plain icon. The null checks cover a holder whose setup was skipped.
     */
    public void updateNotificationBell(AppCompatActivity activity, InAppMessageContainer inAppMessageContainer) {
        boolean inAppMessagingEnabled = activity.getResources().getBoolean(R.bool.ft_notification_bell_enable);

        boolean notificationsEnabled = inAppMessagingEnabled && AppServices.INSTANCE.getBellSettings().isBellEnabled();

        if (inAppMessageContainer.getDotType().equals("critical")) {

            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = activity.getTheme();
            // Resolves the theme attribute into a drawable resource id, so the icon follows the
            // current theme.
            theme.resolveAttribute(R.attr.notifications_bell_indicator_icon, typedValue, true);

            if (notificationsEnabled) {
                if (premiumNotificationBell != null) {
                    premiumNotificationBell.setImageResource(typedValue.resourceId);
                    if (premiumNotificationBell.getVisibility() == View.GONE)
                        premiumNotificationBell.setVisibility(View.VISIBLE);
                }

                if (trialNotificationBell != null) {
                    trialNotificationBell.setImageResource(typedValue.resourceId);
                    if (trialNotificationBell.getVisibility() == View.GONE)
                        trialNotificationBell.setVisibility(View.VISIBLE);
                }
            } else {
                if (premiumNotificationBell != null) {
                    if (premiumNotificationBell.getVisibility() != View.GONE)
                        premiumNotificationBell.setVisibility(View.GONE);
                }

                if (trialNotificationBell != null) {
                    if (trialNotificationBell.getVisibility() != View.GONE)
                        trialNotificationBell.setVisibility(View.GONE);
                }
            }

        } else {

            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = activity.getTheme();
            theme.resolveAttribute(R.attr.notifications_bell_icon, typedValue, true);

            if (notificationsEnabled) {
                if (premiumNotificationBell != null) {
                    premiumNotificationBell.setImageResource(typedValue.resourceId);
                    if (premiumNotificationBell.getVisibility() == View.GONE)
                        premiumNotificationBell.setVisibility(View.VISIBLE);
                }

                if (trialNotificationBell != null) {
                    trialNotificationBell.setImageResource(typedValue.resourceId);
                    if (trialNotificationBell.getVisibility() == View.GONE)
                        trialNotificationBell.setVisibility(View.VISIBLE);
                }
            } else {
                if (premiumNotificationBell != null) {
                    if (premiumNotificationBell.getVisibility() != View.GONE)
                        premiumNotificationBell.setVisibility(View.GONE);
                }

                if (trialNotificationBell != null) {
                    if (trialNotificationBell.getVisibility() != View.GONE)
                        trialNotificationBell.setVisibility(View.GONE);
                }
            }
        }
    }
}
