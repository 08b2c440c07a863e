/*
 * Builds the account and subscription screen and renders whatever state the activity-scoped
 * UserProfileViewModel pushes back through the UserProfileView.Callbacks methods. onCreate fetches
 * the view models and copies the persisted sync flag into the shared AppPreferences LiveData. That
 * step has to come first, because onCreateView observes the billing helper from activityViewModel
 * and binds every view. The show* callbacks then repaint the sync row, the subscription section,
 * the team section and the purchase section, and while the user is logged out they swap the sync
 * and reload click targets. Sync results, logout and the cloud-import screens come back through
 * onServiceCallback and onActivityResult, and the AppPreferences singleton holds the login, theme,
 * API key and sync-progress state that every part reads.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.snackbar.Snackbar;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.changepassword.ChangePasswordActivity;
import com.server.auditor.ssh.client.app.changepassword.LogoutNavigator;
import com.server.auditor.ssh.client.billing.BillingHelper;
import com.server.auditor.ssh.client.billing.BillingStatusViewModel;
import com.server.auditor.ssh.client.fragments.userprofile.user2fa.TwoFactorHelper;
import com.server.auditor.ssh.client.fragments.userprofile.user2fa.UserProfile2faLayout;
import com.server.auditor.ssh.client.iaas.base.CloudServersActivity;
import com.server.auditor.ssh.client.models.EmptyState;
import com.server.auditor.ssh.client.models.ErrorState;
import com.server.auditor.ssh.client.models.ExpiredState;
import com.server.auditor.ssh.client.models.StudentPremiumState;
import com.server.auditor.ssh.client.contracts.TitledScreen;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.settings.UnsyncedLogoutActivity;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.ui.base.BaseFragment;
import com.server.auditor.ssh.client.ui.base.ViewUtils;
import com.server.auditor.ssh.client.utils.AsyncOnlineCheckerKt;
import com.server.auditor.ssh.client.utils.DateFormatter;
import com.server.auditor.ssh.client.utils.EmailValidator;
import com.server.auditor.ssh.client.utils.SnackbarFactory;
import com.server.auditor.ssh.client.utils.ThemeUtils;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.utils.analytics.AvoTracker;
import com.server.auditor.ssh.client.utils.mergeissue.AlertDialogBuilderHelper;
import com.server.auditor.ssh.client.utils.mergeissue.ProgressDialogHelper;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

import kotlin.Unit;

/**
 * Fragment that acts as the callbacks target for the profile view model, as a sync result
 * receiver, and as a titled screen for its host.
 */
public class UserProfileFragment extends BaseFragment implements TitledScreen, SyncCallbackResultReceiver, UserProfileView.Callbacks {

    /**
     * Preference key holding the persisted sync-in-progress flag. It is read in onCreate to seed
     * the LiveData and in onSyncRequested to avoid starting a second sync.
     */
    private static final String SYNC_IN_PROGRESS = "sync_in_progress";
    /**
     * Request code for the unsynced-logout screen; onActivityResult checks it to decide whether to
     * scroll the profile back to the top.
     */
    private static final int SYNC_REQUEST_CODE = 128;
    /**
     * Request code shared by both cloud-import launches, so one onActivityResult branch shows the
     * import message for either provider.
     */
    private static final int SHOW_IMPORT_ACTIVITY_REQUEST = 457;

    /**
     * Assigned in onCreate from the activity scope and read in onCreateView, so it is non-null by
     * the time views are bound; it supplies the billing helper LiveData.
     */
    private UserProfileActivity.ActivityViewModel activityViewModel;
    /**
     * Raw shared-preferences handle, resolved when the fragment is constructed; used for plain
     * keys such as the sync flag and the last sync time.
     */
    private AppPreferences appPreferences = AppPreferences.getInstance().getSharedPreferences();
    /* Sync Views*/
    private TextView syncTimeView;
    /**
     * The sync row container; a tap normally runs handleSyncRetry, but logged-out state callbacks
     * point it at onboarding or sign-in instead.
     */
    private LinearLayout syncLayout;
    /**
     * Child of syncLayout, looked up inside it, whose text colour follows the enabled state set in
     * setSyncEnabled.
     */
    private TextView syncNowView;
    /**
     * Reload button whose enabled state and colour are driven by updateSyncTime; logged-out states
     * replace its listener.
     */
    private TextView reloadButton;
    /* Account views*/
    private TextView todayView;
    /**
     * Section heading that each state callback rewrites (trial, subscription, teacher, student,
     * team or "Free").
     */
    private TextView premiumTitleView;
    /**
     * Restore-purchase button, disabled while a restore is running and re-enabled by
     * setRestoreEnabled(true) in the state callbacks.
     */
    private TextView restoreButton;
    private TextView linkToAccountView;
    /*Team views*/
    private TextView managerInfoView;
    /**
     * Mirrors the expiry text shown in todayView, or the expired text, inside the team manager
     * layout.
     */
    private TextView renewalInfoTitleView;
    private TextView teamManageLinkView;
    private ProgressBar progressBar;
    private UserProfileView userProfileView;
    private ConstraintLayout managerLayout;
    //Theme
    private int themeMode;
    /**
     * Colour resource ids, not resolved colours, chosen per theme in onCreateView and passed
     * through getColor each time a button is recoloured.
     */
    private int enabledTextColor;
    /**
     * Disabled counterpart of enabledTextColor, also a resource id picked by theme.
     */
    private int disabledTextColor;
    private UserProfile2faLayout user2faLayout;
    //Data
    private boolean expiredNotified = false;
    //View
    private View rootView;
    /**
     * Null until showProgressMessage or the logout confirmation creates it; onPause checks for
     * null before dismissing, while onEmailChanged expects it to exist.
     */
    private ProgressDialogHelper progressDialog;
    //Subscriptions
    private ConstraintLayout buySubscriptionLayout;
    /**
     * Tapping it buys the monthly period through the helper captured in setupPurchaseButtons.
     */
    private LinearLayout monthlyButton;
    private LinearLayout yearlyButton;
    private TextView saveTitleView;
    private TextView monthlyPriceView;
    private TextView yearlyPriceView;
    /**
     * Inflater kept from onCreateView so showDialog can inflate the change-username layout later.
     */
    private LayoutInflater layoutInflater;
    /**
     * Created at the end of onCreateView with the host activity; the password prompt, loading,
     * error and dismiss calls from the view model all go through it.
     */
    private TwoFactorHelper twoFactorHelper;

    /**
     * Routes the logout button to logoutFromSettings, which picks between the unsynced-data screen
     * and a confirmation dialog.
     */
    private void setupLogoutButton(View view) {
        TextView logoutButton = view.findViewById(R.id.buttonLogout);
        logoutButton.setOnClickListener(v -> logoutFromSettings());
    }

    private void bindTitleViews(View view) {
        premiumTitleView = view.findViewById(R.id.premium_title);
        saveTitleView = view.findViewById(R.id.save_title);
    }

    /**
     * Default reload behaviour; hideBuyLayout rebinds this listener, so any state callback that
     * replaces it must do so after hiding the buy layout.
     */
    private void bindReloadButton(View rootView) {
        reloadButton = rootView.findViewById(R.id.reloadButton);
        reloadButton.setOnClickListener(v -> onReloadClicked());
    }

    /**
     * Looks up syncNowView inside the sync container, so it stays null-checked in setSyncEnabled
     * in case the layout lacks it.
     */
    private void bindSyncLayout(View rootView) {
        syncLayout = rootView.findViewById(R.id.syncLinLay);
        syncNowView = syncLayout.findViewById(R.id.sync_now_view);
        syncLayout.setOnClickListener(v -> handleSyncRetry());
    }

    /**
     * Each emission of the shared sync-in-progress LiveData reruns updateSyncTime for the lifetime
     * of the view, so the observer touches reloadButton and syncLayout and those must be bound by
     * the time it fires.
     */
    private void bindSyncTime(View rootView) {
        syncTimeView = rootView.findViewById(R.id.syncTimeTextView);
        AppPreferences.getInstance().getSyncInProgress().observe(getViewLifecycleOwner(), syncInProgress -> {
            onSyncInProgressChanged(this, syncInProgress);
        });
    }

    /**
     * Rebuilt from preferences each time, so refreshViews can call it again after a sync changes
     * the verification flag.
     */
    private void bindAccountViews(View rootView) {
        View emailLayout = rootView.findViewById(R.id.verifyEmailLayout);
        TextView verifyEmailTextView = rootView.findViewById(R.id.verifyEmail);
        // A verified address disables the row, so the listener below stays attached but a disabled
        // view does not deliver clicks.
        if (AppPreferences.getInstance().isEmailVerified()) {
            verifyEmailTextView.setText(R.string.verified);
            emailLayout.setEnabled(false);
        } else {
            verifyEmailTextView.setText(R.string.not_verified);
            emailLayout.setEnabled(true);
        }
        emailLayout.setOnClickListener(v -> onVerifyEmailClick(v));

        TextView usernameButton = rootView.findViewById(R.id.buttonChangeUsername);
        usernameButton.setOnClickListener(v -> onChangeUsernameClick(v));
    }

    private void bind2faLayout(View rootView) {
        user2faLayout = rootView.findViewById(R.id.user_2fa_layout_item);
    }

    /**
     * Static callback posted by onVerifyEmailClick to re-enable the verify row once the delay has
     * passed.
     */
    static void enableView(View view) {
        view.setEnabled(true);
    }

    /**
     * Restores the default sync, reload and cloud-import listeners; hideBuyLayout calls this, so
     * it undoes any listener that a state callback set earlier.
     */
    private void bindAllViews() {
        bindSyncLayout(rootView);
        bindSyncTime(rootView);
        bindReloadButton(rootView);
        setupImportAws(rootView);
        setupImportDigitalOcean(rootView);
    }

    /**
     * Logged-out variant of the sync and import rows: every entry is drawn in the disabled colour
     * but still clickable, and the sync row goes through onSyncButtonClick.
     */
    private void setupImportButtons() {
        LinearLayout importSync = rootView.findViewById(R.id.syncLinLay);
        int childCount = importSync.getChildCount();
        for (int i = 0; i < childCount; i++){
            // Each child of the sync container is cast to TextView, so the layout must hold only
            // TextViews here or the cast throws.
            TextView child = (TextView) importSync.getChildAt(i);
            child.setTextColor(getResources().getColor(disabledTextColor));
        }

        importSync.setOnClickListener(v -> onSyncButtonClick(v));

        TextView reloadButton = rootView.findViewById(R.id.reloadButton);
        reloadButton.setEnabled(true);
        reloadButton.setTextColor(getResources().getColor(disabledTextColor));
        reloadButton.setOnClickListener(v -> onReloadClicked());


        TextView importAwsText = rootView.findViewById(R.id.importAWSLinLay);
        importAwsText.setTextColor(getResources().getColor(disabledTextColor));
        importAwsText.setOnClickListener(v -> onAwsImportClick(v));

        TextView importDigitalOceanText = rootView.findViewById(R.id.importDigitalOceanLinLay);
        importDigitalOceanText.setTextColor(getResources().getColor(disabledTextColor));
        importDigitalOceanText.setOnClickListener(v -> onDigitalOceanImportClick(v));

    }

    /**
     * Hiding the purchase section also re-runs bindAllViews, which is why callers set their own
     * logged-out listeners only after this call.
     */
    private void hideBuyLayout() {
        buySubscriptionLayout.setVisibility(View.GONE);
        bindAllViews();
    }


    /**
     * Copies the persisted flag into the LiveData; setValue needs the main thread, which onCreate
     * runs on. A missing key reads as false.
     */
    private void loadSyncInProgress() {
        boolean isSyncInProgress = appPreferences.getBoolean(SYNC_IN_PROGRESS, false);
        AppPreferences.getInstance().getSyncInProgress().setValue(Boolean.valueOf(isSyncInProgress));
    }

    /**
     * Opens the password-change screen; reached from the change-password button and from some
     * logged-out sync-row listeners.
     */
    private void openChangePassword() {
        Intent plansIntent = new Intent(getActivity(), ChangePasswordActivity.class);
        startActivity(plansIntent);
    }

    /**
     * Records the host source for analytics first, then launches the shared cloud-servers screen
     * with an action string that selects the provider; the result returns under
     * SHOW_IMPORT_ACTIVITY_REQUEST.
     */
    private void openAwsImport() {
        Analytics.getInstance().trackHostSource(AvoTracker.HostSource.AWS);
        Intent awsIntent = new Intent(getContext(), CloudServersActivity.class);
        awsIntent.setAction("action_aws");
        startActivityForResult(awsIntent, SHOW_IMPORT_ACTIVITY_REQUEST);
    }

    /**
     * Same flow as openAwsImport, with the other host source and action string.
     */
    private void openDigitalOceanImport() {
        Analytics.getInstance().trackHostSource(AvoTracker.HostSource.DIGITAL_OCEAN);
        Intent doIntent = new Intent(getContext(), CloudServersActivity.class);
        doIntent.setAction("action_do");
        startActivityForResult(doIntent, SHOW_IMPORT_ACTIVITY_REQUEST);
    }

    private void logoutFromSettings() {
        // Pending local changes send the user to a screen that handles the unsynced data, and its
        // result comes back under SYNC_REQUEST_CODE. Otherwise a plain confirmation dialog is
        // shown.
        if (AppPreferences.getInstance().hasUnsyncedData()) {
            Intent logoutIntent = new Intent(getActivity(), UnsyncedLogoutActivity.class);
            logoutIntent.putExtra(UnsyncedLogoutActivity.EXTRA_ACTION, UnsyncedLogoutActivity.ACTION_LOGOUT);
            startActivityForResult(logoutIntent, SYNC_REQUEST_CODE);
        } else {
            AlertDialog.Builder logoutBuilder = new AlertDialog.Builder(getActivity());
            AlertDialogBuilderHelper helper = new AlertDialogBuilderHelper(logoutBuilder);
            // Both buttons share one listener, and onLogoutDialogClick tells them apart by the
            // which argument.
            DialogInterface.OnClickListener logoutDialogListener = (dialog, which) -> onLogoutDialogClick(dialog, which);
            helper.prepareLogoutDialog()
                    .setPositiveButton(R.string.ok, logoutDialogListener)
                    .setNegativeButton(R.string.cancel, logoutDialogListener)
                    .create()
                    .show();
        }
    }

    /**
     * Colours the progress bar red when fewer than 4 days remain. For example, 3 days gives red
     * and 4 days gives the accent colour, which switches to the alternate accent for any theme
     * other than 0.
     */
    private void updateProgressColor(long remainDays) {
        int color = ContextCompat.getColor(progressBar.getContext(), R.color.termius_red_accent);
        int colorAccent = ContextCompat.getColor(progressBar.getContext(), R.color.accent);
        if (AppPreferences.getInstance().getTheme() != 0) {
            colorAccent = ContextCompat.getColor(progressBar.getContext(), R.color.alt_accent);
        }
        if (remainDays < 4) {
            progressBar.setProgressTintList(ColorStateList.valueOf(color));
        } else {
            progressBar.setProgressTintList(ColorStateList.valueOf(colorAccent));
        }
    }

    /**
     * Chooses the coarsest non-zero unit for the countdown. For example, 0 days and 5 hours gives
     * the hours text with 5, and 0 days, 0 hours and 1 minute falls to the one-minute text, as
     * does 0 minutes. A negative day count counts as expired.
     */
    private void updateExpiryInfo(long remainDays, long remainHours, long remainMinutes, int progress) {
        String text;
        if (remainDays >= 0) {
            if (remainDays > 1) {
                text = String.format(getString(R.string.days_before_expiry), remainDays);
            } else if (remainDays == 1) {
                text = getString(R.string.one_day_before_expiry);
            } else if (remainHours > 1) {
                text = getString(R.string.hours_before_expiry, remainHours);
            } else if (remainHours == 1) {
                text = getString(R.string.one_hour_before_expiry);
            } else if (remainMinutes > 1) {
                text = getString(R.string.minutes_before_expiry, remainMinutes);
            } else {
                text = getString(R.string.one_minute_before_expiry);
            }

            // The progress value is treated as a percentage, so the maximum is fixed at 100.
            progressBar.setMax(100);
            progressBar.setProgress(progress);
            updateProgressColor(remainDays);
            todayView.setTextColor(ThemeUtils.getColorFromAttr(getContext (), R.attr.clickableLayoutDescriptionColor));
            todayView.setText(text);
            renewalInfoTitleView.setText(text);
        } else {
            // Expired subscriptions get red text and the purchase section, which
            // setupPurchaseButtons shows whenever a billing helper is available.
            todayView.setTextColor(Color.RED);
            todayView.setText(R.string.expired);
            renewalInfoTitleView.setText(R.string.expired);
            progressBar.setIndeterminate(false);
            setupPurchaseButtons();
        }
    }

    /**
     * Static bridge used by the LiveData observer in bindSyncTime; it only forwards to the
     * instance method.
     */
    public static void onSyncInProgressChanged(UserProfileFragment fragment, Boolean isSyncInProgress) {
        fragment.updateSyncTime(isSyncInProgress);
    }

    /**
     * Both buttons start disabled and are re-enabled only when no sync is running and a last-sync
     * timestamp exists. A null value counts as not running, so a fresh install shows the no-sync
     * text with both buttons left disabled.
     */
    private void updateSyncTime(Boolean isSyncInProgress) {
        String lastSync = appPreferences.getString("last_sync_datetime", "");
        setReloadEnabled(false);
        setSyncEnabled(false);
        String syncTime;
        if (isSyncInProgress != null && isSyncInProgress) {
            syncTime = getString(R.string.sync_in_prog);
            syncTimeView.setText(syncTime);
        } else {
            if (TextUtils.isEmpty(lastSync)) {
                syncTimeView.setText(R.string.no_sync);
            } else {
                syncTime = String.format(getString(R.string.last_sync), DateFormatter.formatDateTime(lastSync));
                syncTimeView.setText(syncTime);
                setReloadEnabled(true);
                setSyncEnabled(true);
            }
        }
    }

    /**
     * Three outcomes: a logged-out user is sent to onboarding, a user whose identities have not
     * synced is asked to confirm, and anyone else starts a sync straight away.
     */
    private void onReloadClicked() {
        if (!AppPreferences.getInstance().isLoggedIn()) {
            OnboardingActivity.start(getActivity(), 105);
        } else if (!SyncServiceHelper.isIdentitySynced()) {
            View messageLayout = View.inflate(getContext(), R.layout.reload_dialog_layout, null);
            CheckBox checkBox = messageLayout.findViewById(R.id.checkbox);
            AlertDialog.Builder reloadBuilder = new AlertDialog.Builder(getActivity());
            AlertDialogBuilderHelper helper = new AlertDialogBuilderHelper(reloadBuilder);
            // The checkbox is captured so the dialog listener can read its state when a button is
            // pressed.
            DialogInterface.OnClickListener syncDialogListener = (dialog, which) -> onSyncDialogClick(checkBox, dialog, which);
            helper.withView(messageLayout)
                    .setPositiveButton(R.string.ok, syncDialogListener)
                    .setNegativeButton(R.string.cancel, syncDialogListener)
                    .create()
                    .show();
        } else {
            requestSync(false);
        }
    }

    static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Confirming the verification email starts a sync before closing the dialog.
     */
    static void onVerifyEmailConfirmed(DialogInterface dialog, int which) {
        App.getInstance().triggerSync();
        dialog.dismiss();
    }

    /**
     * Does nothing without an API key. Otherwise it opens the billing page for the account's
     * username, or shows the address in a dialog when no activity can handle the view intent.
     */
    private void openBillingAddress() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        ApiKey apiKey = AppPreferences.getInstance().getApiKey();
        if (apiKey != null) {
            // The address is built by formatting a string resource with a base address and the
            // username.
            String defaultUrl = getString(R.string.billing_address_with_email, "https://account.example/", apiKey.getUsername());

            intent.setData(Uri.parse(defaultUrl));
            Activity activity = getActivity();
            if (activity != null && intent.resolveActivity(activity.getPackageManager()) != null) {
                startActivity(intent);
            } else {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.message_could_not_open_browser)
                        .setMessage(defaultUrl)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

    /**
     * Keeps the enabled flag and the text colour of the reload button in step, resolving the
     * themed colour resources chosen in onCreateView.
     */
    private void setReloadEnabled(boolean enabled) {
        reloadButton.setEnabled(enabled);
        if (enabled) {
            reloadButton.setTextColor(ContextCompat.getColor(getContext(), enabledTextColor));
        } else {
            reloadButton.setTextColor(ContextCompat.getColor(getContext(), disabledTextColor));
        }
    }

    /**
     * The button is disabled first so repeated taps cannot start parallel restores. It is
     * re-enabled here only on the no-subscription snackbar path, and otherwise by a later state
     * callback.
     */
    private void restoreSubscription() {
        setRestoreEnabled(false);

        BillingHelper billingHelper = (BillingHelper) activityViewModel.getBillingHelper().getValue();

        if (billingHelper != null) {
            String billingToken = billingHelper.getPurchaseToken();
            String billingId = billingHelper.getPurchaseId();
            // Maps the store product id to a plan period or "old" before the purchase data is
            // checked.
            String id = mapPlanId(billingId);

            if (!TextUtils.isEmpty(billingToken) && !TextUtils.isEmpty(billingId) && id != null) {
                // The "old" result takes the legacy restore path; a known period is purchased
                // again by its period key.
                if (id.equals("old")) {
                    billingHelper.restoreLegacyPurchase();
                } else {
                    billingHelper.purchase(id);
                }
            } else {
                View container = getView();
                if (container != null) {
                    SnackbarFactory.make(getActivity(), container, R.string.no_subscription_found_snackbar,
                            0).show();
                    setRestoreEnabled(true);
                }
            }
        }
    }

    private void setRestoreEnabled(boolean enabled) {
        restoreButton.setEnabled(enabled);
        if (enabled) {
            restoreButton.setTextColor(ContextCompat.getColor(getContext(), enabledTextColor));
        } else {
            restoreButton.setTextColor(ContextCompat.getColor(getContext(), disabledTextColor));
        }
    }

    /**
     * Starts a sync through the app-wide trigger.
     */
    private void requestSync(boolean resetPasswords) {
        App.getInstance().triggerSync();
    }

    /**
     * Sets the container's enabled flag and recolours the "sync now" text between the primary and
     * flat-disabled colours.
     */
    private void setSyncEnabled(boolean enabled) {
        syncLayout.setEnabled(enabled);
        if (syncNowView != null) {
            if (enabled) {
                syncNowView.setTextColor(ContextCompat.getColor(getContext (), R.color.primary_text));
            } else {
                syncNowView.setTextColor(ContextCompat.getColor(getContext (), R.color.flat_disabled_text));
            }
        }
    }


    /**
     * Disables both controls first and acts only when the LiveData holds an explicit false. A null
     * value leaves them disabled until the next LiveData emission runs updateSyncTime.
     */
    private void handleSyncRetry() {
        setSyncEnabled(false);
        setReloadEnabled(false);
        LiveData<Boolean> isSyncActive = AppPreferences.getInstance().getSyncInProgress();
        if (isSyncActive.getValue() != null &&
                !isSyncActive.getValue()) {
            if (AppPreferences.getInstance().isLoggedIn()) {
                App.getInstance().triggerSync();
            } else {
                OnboardingActivity.start(getActivity(), 105);
            }
        }
    }

    /**
     * The section is shown whenever a billing helper exists, but prices and the savings text are
     * filled only once yearly product details are non-empty. The click listeners capture the
     * helper as it was at this moment, which may be null.
     */
    private void setupPurchaseButtons() {
        final BillingHelper billingHelper = (BillingHelper) activityViewModel.getBillingHelper().getValue();
        if (billingHelper != null) {

            final String yearlyKey = "yearly";
            final String monthlyKey = "monthly";

            String yearlyPrice = billingHelper.getProductDetails(yearlyKey);
            if (!TextUtils.isEmpty(yearlyPrice)) {
                // The details string serves only as a readiness check; the displayed text is the
                // formatted price for each period.
                yearlyPrice = billingHelper.getPrice(yearlyKey);
                yearlyPriceView.setText(yearlyPrice);
                String monthlyPrice = billingHelper.getPrice(monthlyKey);
                monthlyPriceView.setText(monthlyPrice);
                saveTitleView.setText(billingHelper.getSavingsText(monthlyPrice, yearlyPrice));
            }
            buySubscriptionLayout.setVisibility(View.VISIBLE);
        } else {
            buySubscriptionLayout.setVisibility(View.GONE);
        }

        monthlyButton.setOnClickListener(v -> onMonthlyPurchaseClick(billingHelper, v));

        yearlyButton.setOnClickListener(v -> onYearlyPurchaseClick(billingHelper, v));
    }

    // Maps the v5 store product ids to plan periods, anything else is a legacy plan
    private String mapPlanId(String oldId) {
        // A switch on a String calls hashCode, so oldId must be non-null. Only the two listed ids
        // map to a period, and any other id yields "old".
        switch (oldId) {
            case "monthly_v5_9.99":
                return "monthly";
            case "annual_v5_99.00":
                return "yearly";
            default:
                return "old";
        }
    }

    /**
     * Used as the email field's validation predicate; an empty string fails before the format
     * check runs.
     */
    static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && EmailValidator.isValid(email);
    }

    static boolean isNotEmptyValue(String value) {
        return !TextUtils.isEmpty(value);
    }

    /**
     * Forwards sync service results to the view model, which decides which callback to call next.
     */
    @Override
    public void onServiceCallback(int statusCode, Bundle resultData) {
        userProfileView.onServiceCallback(statusCode, resultData);
    }

    /**
     * Re-run from refreshViews, so the change-password entry appears or disappears as the login
     * state changes.
     */
    private void setupChangePassword(View rootView) {
        TextView changePasswordButton = rootView.findViewById(R.id.buttonChangePassword);
        if (AppPreferences.getInstance().isLoggedIn()) {
            changePasswordButton.setVisibility(View.VISIBLE);
            changePasswordButton.setOnClickListener(v -> onChangePasswordClick(v));
        } else {
            changePasswordButton.setVisibility(View.GONE);
        }
    }

    /**
     * The team public keys and the own key's confirmation open over the profile, in its container.
     * They are added on top, so the profile keeps its view (the account observers outlive it).
     */
    private void setupKeyButtons(View rootView) {
        // Both key buttons share one visibility, computed from the login state at bind time; their
        // listeners are attached even while they are hidden.
        int visibility = AppPreferences.getInstance().isLoggedIn() ? View.VISIBLE : View.GONE;
        TextView teamKeysButton = rootView.findViewById(R.id.buttonTeamKeys);
        teamKeysButton.setVisibility(visibility);
        teamKeysButton.setOnClickListener(new KeyClickListener(this));
        TextView ownKeyButton = rootView.findViewById(R.id.buttonOwnPublicKey);
        ownKeyButton.setVisibility(visibility);
        ownKeyButton.setOnClickListener(v -> showKeyScreen(new MemberKeyConfirmationFragment()));
    }

    /**
     * Opens team key management over the profile through showKeyScreen.
     */
    public void onKeyClick(View v) {
        showKeyScreen(new TeamKeyManagementFragment());
    }

    /**
     * Both key screens go into the shared container's back stack, so pressing back removes them
     * and reveals the profile again.
     */
    private void showKeyScreen(Fragment keyScreen) {
        getParentFragmentManager().beginTransaction().add(R.id.container, keyScreen)
                .addToBackStack(null).commit();
    }

    private void setupImportAws(View rootView) {
        TextView importAWSButton = rootView.findViewById(R.id.importAWSLinLay);
        importAWSButton.setOnClickListener(v -> onAwsImportClick(v));
    }

    private void setupImportDigitalOcean(View rootView) {
        TextView importDOButton = rootView.findViewById(R.id.importDigitalOceanLinLay);
        importDOButton.setOnClickListener(v -> onDigitalOceanImportClick(v));
    }

    /**
     * Title resource the host shows for this screen.
     */
    @Override
    public int getTitleRes() {
        return R.string.user_info_title;
    }

    /**
     * Unlike handleSyncRetry, a null LiveData value counts as idle here, so the first tap before
     * any emission still reaches onReloadClicked.
     */
    public void onSyncButtonClick(View v) {
        setReloadEnabled(false);
        setSyncEnabled(false);
        LiveData<Boolean> isSyncActive = AppPreferences.getInstance().getSyncInProgress();
        if (isSyncActive.getValue() == null ||
                !isSyncActive.getValue()) {
            onReloadClicked();
        }
    }

    /**
     * The PayPal link and the billing-account link both open the same billing page.
     */
    public void onPayPalClick(View v) {
        openBillingAddress();
    }

    public void onBillingAccountClick(View v) {
        openBillingAddress();
    }


    /**
     * Logged-out users start onboarding with a different request code from the other entry points,
     * so onboarding can tell where the tap came from.
     */
    public void onAwsImportClick(View v) {
        if (AppPreferences.getInstance().isLoggedIn()) {
            openAwsImport();
        } else {
            OnboardingActivity.start(getActivity(), 108);
        }
    }

    /**
     * Same login gate as the AWS import, but with its own onboarding request code.
     */
    public void onDigitalOceanImportClick(View v) {
        if (AppPreferences.getInstance().isLoggedIn()) {
            openDigitalOceanImport();
        } else {
            OnboardingActivity.start(getActivity(), 114);
        }
    }


    /*Subscription purchase*/

    public void onYearlyPurchaseClick(BillingHelper billingHelper, View view) {
        // A yearly purchase needs a ready helper, no existing purchase token and loaded yearly
        // details. When a token already exists the snackbar is shown, without checking isReady.
        if (billingHelper != null && billingHelper.isReady() && TextUtils.isEmpty(billingHelper.getPurchaseToken())
                && !TextUtils.isEmpty(billingHelper.getProductDetails("yearly"))) {
            billingHelper.purchase("yearly");
        } else if (billingHelper != null && !TextUtils.isEmpty(billingHelper.getPurchaseToken())) {
            SnackbarFactory.make(getActivity(), rootView, R.string.subscription_purchased_already, 0).show();
        }
    }

    public void onMonthlyPurchaseClick(BillingHelper billingHelper, View view) {
        // Unlike the yearly handler, nothing happens here while the helper is not ready, even when
        // a purchase token exists.
        if (billingHelper != null && billingHelper.isReady()) {
            if (TextUtils.isEmpty(billingHelper.getPurchaseToken()) &&
                    !TextUtils.isEmpty(billingHelper.getProductDetails("monthly"))) {
                billingHelper.purchase("monthly");
            } else if (!TextUtils.isEmpty(billingHelper.getPurchaseToken())) {
                SnackbarFactory.make(getActivity(), rootView, R.string.subscription_purchased_already, 0).show();
            }
        }
    }

   // Team implementation

    public void bindTeamViews(View rootView) {
        // Binds every view the state callbacks touch, so it must run in onCreateView before the
        // view model can deliver a state.
        managerInfoView = rootView.findViewById(R.id.manager_of_team_info);
        teamManageLinkView = rootView.findViewById(R.id.team_subscription_manage_link);
        renewalInfoTitleView = rootView.findViewById(R.id.team_subscription_renewal_info_title);
        managerLayout = rootView.findViewById(R.id.manager_user_layout);
        buySubscriptionLayout = rootView.findViewById(R.id.buy_subscription_layout);
        monthlyButton = rootView.findViewById(R.id.monthly_subscription_button);
        yearlyButton = rootView.findViewById(R.id.yearly_subscription_button);
        monthlyPriceView = rootView.findViewById(R.id.monthly_price_value_title);
        yearlyPriceView = rootView.findViewById(R.id.yearly_price_value_title);
        restoreButton = rootView.findViewById(R.id.restore_subscription);
        progressBar = rootView.findViewById(R.id.progressBarSubscript);
        todayView = rootView.findViewById(R.id.textViewToday);
        linkToAccountView = rootView.findViewById(R.id.link_to_account);

        // The restore, manage and account links get their click targets here; the manage link and
        // the account link both end in openBillingAddress.
        restoreButton.setOnClickListener(v -> onRestoreClick(v));
        teamManageLinkView.setOnClickListener(v -> onPayPalClick(v));
        linkToAccountView.setOnClickListener(v -> onBillingAccountClick(v));
    }

    /**
     * Each onboarding entry passes a request code; these team and sign-in entries share theirs
     * with the other entry points that use it.
     */
    public void onManagerOnboardingClick(View v) {
        OnboardingActivity.start(getActivity(), 105);
    }

    public void onOnboardingSignInClick(View v) {
        OnboardingActivity.start(getActivity(), 105);
    }

    public void onOnboardingTeamClick(View v) {
        OnboardingActivity.start(getActivity(), 108);
    }

    public void onOnboardingSubscriptionClick(View v) {
        OnboardingActivity.start(getActivity(), 108);
    }


    /// TwoFactorHelper.TwoFactorCallback
   @Override
    public void showChangePassword() {
        // Prompts for a password through the two-factor helper and passes the entered value to the
        // view model's deleteAccount call.
        twoFactorHelper.requestPassword(new TwoFactorHelper.TwoFactorCallback() {
            @Override
            public void onPasswordEntered(String password) {
                userProfileView.deleteAccount(password);
            }
        });
    }

    @Override
    public void showEmail(String teamName) {
        // Fills the heading by formatting the team trial resource with the given team name.
        String teamTrialName = String.format(getString(R.string.team_trial_subscription_name_format), teamName);
        premiumTitleView.setText(teamTrialName);
    }

    @Override
    public void showErrorState(ErrorState errorState) {
        // Team error state: the purchase section, countdown, restore button and progress bar are
        // hidden, and only the manager contact line stays visible, formatted with the manager's
        // email.
        hideBuyLayout();
        progressBar.setIndeterminate(true);
        todayView.setVisibility(View.GONE);
        restoreButton.setVisibility(View.GONE);
        progressBar.setIndeterminate(false);
        String teamName = String.format(getString(R.string.team_subscription_name_format), errorState.getTeamName());
        String managerInfo = String.format(getString(R.string.team_manager_info_format), errorState.getManagerEmail());
        progressBar.setVisibility(View.GONE);
        managerLayout.setVisibility(View.GONE);
        managerInfoView.setVisibility(View.VISIBLE);
        // Latches the flag the first time a negative day count arrives while attached, so this
        // branch is taken once per fragment instance.
        if (errorState.getRemainingDays() < 0 && getActivity() != null && !expiredNotified) {
            expiredNotified = true;
        }

        premiumTitleView.setText(teamName);
        managerInfoView.setText(managerInfo);
        // Re-applies the 2FA row, the change-password visibility and the account rows after the
        // section has changed.
        refreshViews();
    }

    @Override
    public void showEmptyListState(EmptyState emptyState) {
        // Teacher plan state: no progress bar, manager line, restore button or account link, only
        // a status line in the normal description colour.
        progressBar.setVisibility(View.GONE);
        managerInfoView.setVisibility(View.GONE);
        progressBar.setIndeterminate(false);
        todayView.setVisibility(View.VISIBLE);
        todayView.setTextColor(ThemeUtils.getColorFromAttr(getContext(), R.attr.clickableLayoutDescriptionColor));
        restoreButton.setVisibility(View.GONE);
        linkToAccountView.setVisibility(View.GONE);
        premiumTitleView.setText(R.string.premium_teacher_section_title);
        hideBuyLayout();
        long remainDays = emptyState.getRemainingDays();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // A day count of 0 or more shows the active text. A negative count builds "<expired text>
        // " followed by a red "has expired" suffix and brings back the restore and purchase
        // controls.
        if (remainDays >= 0) {
            todayView.setText(R.string.teacher_subscription_active);
        } else {
            spannableStringBuilder.append(getString(R.string.teacher_subscription_has_expired)).append(" ");
            // The span starts after the appended space, so only the suffix is coloured. For
            // example, a 10-character prefix plus the space makes the span start at 11.
            int start = spannableStringBuilder.length();
            spannableStringBuilder.append(getString(R.string.has_expired));
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.RED), start, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            todayView.setText(spannableStringBuilder);
            progressBar.setIndeterminate(false);
            restoreButton.setVisibility(View.VISIBLE);
            setupPurchaseButtons();
        }
        
        // Re-enables restore in case an earlier restore attempt left it disabled.
        setRestoreEnabled(true);
        refreshViews();

        boolean isLoggedIn = emptyState.isLoggedIn();
        // When logged out, both sync controls are forced on and routed to the password-change
        // screen; this runs after hideBuyLayout, so bindAllViews cannot override it.
        if (!isLoggedIn) {
            View.OnClickListener syncListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onChangePasswordClick(v);
                }
            };
            syncLayout.setEnabled(true);
            syncLayout.setOnClickListener(syncListener);
            reloadButton.setEnabled(true);
            reloadButton.setOnClickListener(syncListener);
        }
    }

    @Override
    public void showTeamKeyState(StudentPremiumState studentPremiumState) {

        // Student plan state, parallel to showEmptyListState but using the student heading and
        // strings.
        progressBar.setVisibility(View.GONE);
        managerInfoView.setVisibility(View.GONE);
        progressBar.setIndeterminate(false);
        todayView.setVisibility(View.VISIBLE);
        todayView.setTextColor(ThemeUtils.getColorFromAttr(getContext(), R.attr.clickableLayoutDescriptionColor));

        restoreButton.setVisibility(View.GONE);
        linkToAccountView.setVisibility(View.GONE);
        premiumTitleView.setText(R.string.premium_student_section_title);
        hideBuyLayout();
        long remainDays = studentPremiumState.getRemainingDays();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        // Same active or expired split as the teacher state, with the expired suffix coloured red
        // through a span that starts after the space.
        if (remainDays >= 0) {
            todayView.setText(R.string.student_subscription_active);
        } else {
            spannableStringBuilder.append(getString(R.string.student_subscription_has_expired)).append(" ");
            int start = spannableStringBuilder.length();
            spannableStringBuilder.append(getString(R.string.has_expired));

            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.RED), start, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            todayView.setText(spannableStringBuilder);
            progressBar.setIndeterminate(false);
            restoreButton.setVisibility(View.VISIBLE);
            setupPurchaseButtons();
        }
        
        setRestoreEnabled(true);
        refreshViews();

        boolean isLoggedIn = studentPremiumState.isLoggedIn();
        // Logged-out users get both sync controls routed to the password-change screen, set after
        // the buy layout was hidden so the routing survives.
        if (!isLoggedIn) {
            View.OnClickListener syncListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onChangePasswordClick(v);
                }
            };
            syncLayout.setEnabled(true);
            syncLayout.setOnClickListener(syncListener);
            reloadButton.setEnabled(true);
            reloadButton.setOnClickListener(syncListener);
        }
    }

    @Override
    public void showLoadingState(ExpiredState expiredState) {
        // Team countdown state: the manager layout and progress bar are shown and the heading is
        // formatted with the team name.
        hideBuyLayout();
        progressBar.setIndeterminate(true);
        todayView.setVisibility(View.GONE);
        restoreButton.setVisibility(View.GONE);
        linkToAccountView.setVisibility(View.GONE);

        progressBar.setIndeterminate(false);
        String teamName = String.format(getString(R.string.team_subscription_name_format), expiredState.getTeamName());
        progressBar.setVisibility(View.VISIBLE);
        managerLayout.setVisibility(View.VISIBLE);
        managerInfoView.setVisibility(View.GONE);
        premiumTitleView.setText(teamName);

        long remainHours = expiredState.getRemainingHours();
        long remainDays = expiredState.getRemainingDays();
        long remainHoursInitial = expiredState.getRemainingHours();
        String text;
        // The text starts as the hours text with the original hours. It becomes the one-hour text
        // when the original hours were 0, since the incremented copy is then 1, and the days text
        // replaces both when more than 1 day remains. For example, 0 days and 0 hours gives one
        // hour, 1 day and 5 hours gives 5 hours, and 3 days gives 3 days.
        if (remainDays >= 0) {
            remainHours += 1;
            text = getString(R.string.hours_before_expiry, remainHoursInitial);
            if (remainHours == 1) {
                text = getString(R.string.one_hour_before_expiry);
            }
            if (remainDays > 1) {
                text = String.format(getString(R.string.days_before_expiry), remainDays);
            }

            progressBar.setMax(100);
            progressBar.setProgress(expiredState.getProgress());
            updateProgressColor(remainDays);
            todayView.setText(text);
            renewalInfoTitleView.setText(text);
        } else {
            todayView.setTextColor(Color.RED);
            todayView.setText(R.string.expired);
            renewalInfoTitleView.setText(R.string.expired);
            progressBar.setIndeterminate(false);
            setupPurchaseButtons();
        }
        refreshViews();
        boolean isLoggedIn = expiredState.isLoggedIn();
        if (!isLoggedIn) {
            // Logged-out users get both sync controls routed to the upgrade onboarding entry.
            View.OnClickListener syncListener = v -> onUpgradeClick(v);
            syncLayout.setEnabled(true);
            syncLayout.setOnClickListener(syncListener);
            reloadButton.setEnabled(true);
            reloadButton.setOnClickListener(syncListener);
        }

        // Latches the expiry flag once, as in showErrorState, only while the fragment is attached.
        if (expiredState.getRemainingDays() < 0 && getActivity() != null && !expiredNotified) {
            expiredNotified = true;
        }
    }

    @Override
    public void showSyncStatus(boolean isLoggedIn, long remainDays, long remainHours, long remainMinutes, int progress) {
        // Trial state: the progress bar, countdown, restore button and account link are shown, and
        // the purchase section is prepared next to the countdown.
        progressBar.setVisibility(View.VISIBLE);
        managerInfoView.setVisibility(View.GONE);
        progressBar.setIndeterminate(false);
        todayView.setVisibility(View.VISIBLE);
        restoreButton.setVisibility(View.VISIBLE);
        linkToAccountView.setVisibility(View.VISIBLE);
        premiumTitleView.setText(R.string.premium_trial_section_title);
        setupPurchaseButtons();

        updateExpiryInfo(remainDays, remainHours, remainMinutes, progress);
        setRestoreEnabled(true);
        refreshViews();
        if (!isLoggedIn) {
            // Logged-out trial users get both sync controls pointed at the start-trial onboarding
            // entry.
            View.OnClickListener clickListener =  this::onStartTrialClick;
            syncLayout.setEnabled(true);
            syncLayout.setOnClickListener(clickListener);
            reloadButton.setEnabled(true);
            reloadButton.setOnClickListener(clickListener);
        }
    }

    @Override
    public void showUserAccount(boolean isLoggedIn, long remainDays, long remainHours, long remainMinutes, int progress) {
        // Paid subscription state; the purchase section is hidden up front, which also rebinds the
        // default listeners.
        hideBuyLayout();
        progressBar.setVisibility(View.VISIBLE);
        managerInfoView.setVisibility(View.GONE);
        progressBar.setIndeterminate(false);
        todayView.setVisibility(View.VISIBLE);
        restoreButton.setVisibility(View.VISIBLE);
        linkToAccountView.setVisibility(View.VISIBLE);
        premiumTitleView.setText(R.string.premium_subscription_section_title);
        // Logged-out users see the purchase and greyed-out import rows. The learn-more listener is
        // set after setupImportButtons, which would otherwise leave the sync row on
        // onSyncButtonClick.
        if (isLoggedIn) {
            hideBuyLayout();
        } else {
            setupPurchaseButtons();
            setupImportButtons();
            View.OnClickListener clickListener =   this::onLearnMoreClick;
            syncLayout.setEnabled(true);
            syncLayout.setOnClickListener(clickListener);
            reloadButton.setEnabled(true);
            reloadButton.setOnClickListener(clickListener);
        }

        // The countdown is computed after the section set-up, so an expired value can still bring
        // back the purchase section.
        updateExpiryInfo(remainDays, remainHours, remainMinutes, progress);
        setRestoreEnabled(true);
        refreshViews();

    }

    @Override
    public void logout() {
        Activity activity = getActivity();
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            LogoutNavigator.openStartScreen(activity);
            activity.finish();
        }
    }

    /**
     * Team, sign-up, upgrade, trial and learn-more entries all start onboarding with the same
     * request code.
     */
    public void onCreateTeamClick(View v) {
        OnboardingActivity.start(getActivity(), 105);
    }

    public void onJoinTeamClick(View v) {
        OnboardingActivity.start(getActivity(), 105);
    }

    public void onSignUpClick(View v) {
        OnboardingActivity.start(getActivity(), 105);
    }

    public void onUpgradeClick(View v) {
        OnboardingActivity.start(getActivity(), 105);
    }

    public void onStartTrialClick(View v) {
        OnboardingActivity.start(getActivity(), 105);
    }

    public void onLearnMoreClick(View v) {
        OnboardingActivity.start(getActivity(), 105);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both observers use the view's lifecycle. A new billing helper reloads the account, and a
        // true subscription-active value hides the purchase section through onSyncStateChanged.
        super.onCreateView(inflater, container, savedInstanceState);
        activityViewModel.getBillingHelper().observe(getViewLifecycleOwner(),
                billingHelper -> onSubscriptionUpdated((BillingHelper) billingHelper));
        new ViewModelProvider(getActivity()).get(BillingStatusViewModel.class).getSubscriptionActive()
                .observe(getViewLifecycleOwner(), isActive -> onSyncStateChanged(isActive));
        // Theme 0 uses the promo gradient colour for enabled text. Theme 1 uses white with the
        // light-primary disabled colour, and every other value uses white with the
        // translucent-white disabled colour.
        int theme = AppPreferences.getInstance().getTheme();
        themeMode = theme;
        if (theme == 0) {
            enabledTextColor = R.color.dark_promo_gradient_start;
            disabledTextColor = R.color.primary_light_b66;
        } else if (theme == 1) {
            enabledTextColor = R.color.white;
            disabledTextColor = R.color.primary_light_b66;
        } else {
            enabledTextColor = R.color.white;
            disabledTextColor = R.color.white_alpha_38;
        }
        // Resizes the host container to fill its parent, so container must be non-null and must
        // already have layout params.
        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        container.setLayoutParams(params);
        // Inflated without attaching, because the returned view is wrapped in the base scroll
        // layout below while rootView keeps pointing at the inner layout.
        rootView = inflater.inflate(R.layout.user_info_fragment, container, false);
        layoutInflater = inflater;

        // Binds the account, title, sync, import, team, password, key, logout and 2FA views before
        // the style pass, so the state callbacks find every field set.
        bindAccountViews(rootView);
        bindTitleViews(rootView);
        bindReloadButton(rootView);
        bindSyncTime(rootView);
        bindSyncLayout(rootView);
        setupImportAws(rootView);
        setupImportDigitalOcean(rootView);
        bindTeamViews(rootView);
        setupChangePassword(rootView);
        setupKeyButtons(rootView);
        setupLogoutButton(rootView);
        bind2faLayout(rootView);
        ViewUtils.applyStyle(rootView);
        // The two-factor helper is created last; the view model's progress, error and dismiss
        // callbacks depend on it.
        twoFactorHelper = new TwoFactorHelper(getActivity());

        // The wrapped scroll layout is what the fragment shows, while findViewById calls keep
        // using rootView.
        return wrapInBaseLayout(rootView, R.layout.base_scroll_fragment_with_bg, R.dimen.layout_util_no_top_margin);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to the activity so it outlives fragment recreation, and
        // attachView makes this instance the receiver of its callbacks.
        userProfileView = new ViewModelProvider(getActivity()).get(UserProfileViewModel.class);
        userProfileView.attachView(this);

        activityViewModel = new ViewModelProvider(getActivity()).get(UserProfileActivity.ActivityViewModel.class);
        // Seeds the shared sync LiveData before onCreateView registers its observer.
        loadSyncInProgress();
    }

    /**
     * The view model is handed the activity, not the view, as its lifecycle owner.
     */
    @Override
    public androidx.lifecycle.LifecycleOwner getLifecycleOwner() {
        return getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen reloads the account, starts a sync, asks the online checker to
        // call onSyncRequested, and refreshes the account rows.
        userProfileView.loadUserAccount();
        App.getInstance().triggerSync();
        AsyncOnlineCheckerKt.asyncOnlineChecker(this::onSyncRequested);
        refreshViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any progress dialog so it does not outlive the visible screen, then starts
        // another sync.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        App.getInstance().triggerSync();
    }

    @Override
    public void showProgressMessage(String message) {
        // Replaces the stored dialog, so onEmailChanged and onPause dismiss the most recent one.
        progressDialog = new ProgressDialogHelper(message);
        progressDialog.show(getContext());
    }

    @Override
    public void showProgress() {
        // Loading is shown inside the two-factor prompt, not as a separate dialog.
        twoFactorHelper.setLoading(true);
    }

    @Override
    public void hideProgress() {
        if (getActivity() != null) {
        }
    }

    @Override
    public void showError(String error) {
        // Errors go to the two-factor prompt, so they appear while that prompt is open.
        twoFactorHelper.showError(error);
    }

    @Override
    public void showDialog(String login, String loginError, String passwordError) {
        // Change-username dialog: the login field is prefilled and selected either with the
        // server's error or, when an API key exists, for editing. Any password error is attached
        // separately.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.change_email_dialog, null);
        MaterialEditText loginMET = layout.findViewById(R.id.emailEditTextDialog);
        MaterialEditText passwordMET = layout.findViewById(R.id.passwordEditTextDialog);
        if (!TextUtils.isEmpty(loginError)) {
            loginMET.setText(login);
            loginMET.selectAll();
            loginMET.setError(loginError);
        } else if (AppPreferences.getInstance().getApiKey() != null) {
            loginMET.setText(login);
            loginMET.requestFocus();
            loginMET.selectAll();
        }

        if (!TextUtils.isEmpty(passwordError)) {
            passwordMET.setError(passwordError);
        }

        TextView descriptionView = layout.findViewById(R.id.description);
        descriptionView.setText(R.string.change_username_messsage);
        descriptionView.setVisibility(View.VISIBLE);

        loginMET.setHint(R.string.change_user_dialog_text_hint);

        final FieldValidator emailFieldValidator = new FieldValidator(loginMET);
        final FieldValidator passwordFieldValidator = new FieldValidator(passwordMET);

        builder.setTitle(R.string.change_user_dialog_title);
        builder.setView(layout)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null);
        final AlertDialog alertDialog = builder.create();
        Window window = alertDialog.getWindow();
        if (window != null) {
            // Asks for the soft keyboard to open together with the dialog, since the login field
            // takes focus.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        alertDialog.show();

        // getButton returns a button only after show, which is why this lookup follows
        // alertDialog.show().
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(v -> onChangeUsernameConfirm(emailFieldValidator, passwordFieldValidator,
                loginMET, passwordMET, alertDialog, v));
    }

    public void onChangeUsernameConfirm(FieldValidator emailFieldValidator, FieldValidator passwordFieldValidator,
            MaterialEditText loginMET, MaterialEditText passwordMET, AlertDialog alertDialog, View view) {
        // The && short-circuits, so the password is validated and marked only once the email
        // passes. The dialog closes only after both pass and the credentials are sent.
        if (validateEmailField(emailFieldValidator) && validatePasswordField(passwordFieldValidator)) {
            CharSequence username = loginMET.getText();
            CharSequence password1 = passwordMET.getText();
            if (username != null && password1 != null) {
                userProfileView.updateCredentials(username.toString(), password1.toString());
                alertDialog.dismiss();
            }
        }
    }

    @Override
    public void resetView() {
        // Hides the purchase section and puts the progress bar into indeterminate mode while new
        // account data loads.
        hideBuyLayout();
        progressBar.setIndeterminate(true);
    }

    @Override
    public void resetStatus() {
        // Hides the team manager block until a team state shows it again.
        managerLayout.setVisibility(View.GONE);
    }

    public void onSubscriptionUpdated(BillingHelper billingHelper) {
        // Any new billing helper value triggers a fresh account load, which in turn calls one of
        // the show* state callbacks.
        userProfileView.reloadUserAccount();
    }

    @Override
    public void showEmptyState() {
        // Hides the purchase section and the restore button.
        hideBuyLayout();
        restoreButton.setVisibility(View.GONE);
    }

    @Override
    public void onEmailSubmitted() {
        // Closes the two-factor prompt and confirms success with the username-change toast.
        twoFactorHelper.dismiss();
        showUsernameChangeResult(true);
    }

    public void showSubscriptionRestored() {
        // Needs an attached activity, since it calls getActivity().getString directly.
        SnackbarFactory.makeText(getActivity(), rootView, getActivity().getString(R.string.subscription_restored_message),
                0).show();
    }

    @Override
    public void showUnknownState() {
        // Fallback state: the heading is the literal "Free", the purchase and greyed-out import
        // rows are shown, and the progress bar is hidden.
        setupPurchaseButtons();
        progressBar.setIndeterminate(false);
        premiumTitleView.setText("Free");
        progressBar.setVisibility(View.GONE);
        setupImportButtons();

        // Set after setupImportButtons, so the sync row ends up on the sign-in handler, which runs
        // handleSyncRetry.
        View.OnClickListener syncListener = this::onSignInClick;
        syncLayout.setEnabled(true);
        syncLayout.setOnClickListener(syncListener);
        reloadButton.setEnabled(true);
        reloadButton.setOnClickListener(syncListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful import shows the message returned by the import screen, but only while the
        // fragment still has a view.
        if (requestCode == SHOW_IMPORT_ACTIVITY_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                String importMessage = data.getStringExtra("message");
                if (getView() != null) {
                    SnackbarFactory.makeText(getActivity(), getView(), importMessage, Snackbar.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == SYNC_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The unsynced-logout screen can ask for the scroll position to be reset to the
                // top.
                boolean scrollToTop = data.getBooleanExtra("scrollToTop", false);
                if (scrollToTop) {
                    ScrollView scrollView = rootView.findViewById(R.id.scroll_view);
                    scrollView.scrollTo(0, 0);
                }
            }
        }
    }

    /**
     * Safe to call before the view exists: the 2FA row is null-checked, and the password and
     * account rows are skipped without a view. The account rows refresh only while the fragment is
     * visible.
     */
    public void refreshViews() {
        if (user2faLayout != null) {
            user2faLayout.refresh();
        }

        if (getView() != null) {
            setupChangePassword(getView());
            if (isVisible()) {
                bindAccountViews(getView());
            }
        }
    }

    @Override
    public void onEmailChanged() {
        // Assumes showProgressMessage ran first, because progressDialog is dismissed here without
        // a null check.
        twoFactorHelper.setLoading(false);
        progressDialog.dismiss();
    }

    /**
     * The toast text depends on the result: true gives the success message and false the failure
     * message.
     */
    public void showUsernameChangeResult(boolean isSuccess) {
        if (isSuccess) {
            Toast.makeText(getActivity(), getString(R.string.username_change_succes), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.username_change_fail), Toast.LENGTH_LONG).show();
        }
    }

    public void onChangePasswordClick(View v) {
        openChangePassword();
    }

    public void onLogoutClick(View v) {
        logoutFromSettings();
    }

    public void onVerifyEmailClick(View view) {
        // The row is disabled for 10000 ms, or 10 seconds, to prevent repeated sends; the Handler
        // posts the re-enable on the calling thread's looper.
        view.setEnabled(false);
        new Handler().postDelayed(() -> enableView(view), 10000);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.email_verification)
                .setMessage(R.string.send_email_dialog_message)
                .setPositiveButton(R.string.yes, UserProfileFragment::onVerifyEmailConfirmed)
                .setNegativeButton(R.string.no, UserProfileFragment::dismissDialog);
        builder.create().show();
    }

    public void onChangeUsernameClick(View v) {
        // Passes the tap to the view model's startSync.
        userProfileView.startSync();
    }

    public void onSignInClick(View v) {
        handleSyncRetry();
    }

    /**
     * Called by the online checker. A sync starts only when the check reports true and the
     * persisted flag shows no sync already running, and null is returned for Kotlin's Unit.
     */
    public Unit onSyncRequested(Boolean isActive) {
        if (isActive && !appPreferences.getBoolean(SYNC_IN_PROGRESS, false)) {
            App.getInstance().triggerSync();
        }
        return null;
    }

    public void onRestoreClick(View v) {
        restoreSubscription();
    }

    /**
     * Receives values from BillingStatusViewModel.getSubscriptionActive; a true value hides the
     * purchase section, while false or null leaves it as it is.
     */
    public void onSyncStateChanged(Boolean isSyncInProgress) {
        if (isSyncInProgress != null && isSyncInProgress) {
            hideBuyLayout();
        }
    }

    /**
     * Marks the password field with the empty-password error when the value is empty.
     */
    private boolean validatePasswordField(FieldValidator fieldValidator) {
        return fieldValidator.validate(R.string.error_empty_password, UserProfileFragment::isNotEmptyValue);
    }

    /**
     * Marks the login field with the format error unless the value is a non-empty valid email.
     */
    private boolean validateEmailField(FieldValidator fieldValidator) {
        return fieldValidator.validate(R.string.error_incorrect_format, UserProfileFragment::isValidEmail);
    }

    //Dialogs
    public void onLogoutDialogClick(DialogInterface dialog, int which) {
        // On confirmation a final sync is triggered, then logout is requested with this fragment
        // as the result receiver, and a progress dialog stays up until the result arrives.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            App.getInstance().triggerSync();
            App.getInstance().getSyncServiceHelper().logout(this);
            progressDialog = new ProgressDialogHelper(getResources().getString(R.string.progressdialog_logout));
            progressDialog.show(getActivity());
        }
        // Both buttons end here, so cancel or OK closes the dialog either way.
        dialog.cancel();
        dialog.dismiss();
    }


    public void onSyncDialogClick(CheckBox checkBox, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // A checked box turns on syncing of keys and passwords, constructs SASettings, starts
            // a sync and marks the identity table as failed to update before the regular sync
            // request below.
            if (checkBox.isChecked()) {
                appPreferences.edit().putBoolean("use_sync_keys_and_passwords", true).apply();
                new SASettings(getContext());
                App.getInstance().triggerSync();
                App.getInstance().getIdentityDBAdapter().markTableAsUpdateFailed();
            }
            requestSync(checkBox.isChecked());
        }
        dialog.cancel();
        dialog.dismiss();
    }
}
