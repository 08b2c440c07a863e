/*
 * Plan-choice screen shown when a trial ends. It acts as the view of a ChoosePlansPresenter,
 * obtained as a TrialExpiredViewModel from ViewModelProvider. The presenter drives the screen
 * through the TrialExpiredView callbacks: confirmation dialogs, opening the account page, starting
 * other activities, and closing with a result. The activity passes its lifecycle events, back
 * presses and activity results back to the presenter. A static flag, set by Companion before
 * launch and cleared in onDestroy, stops a second copy from being started while one is open.
 */
package com.server.auditor.ssh.client.navigation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.utils.ThemeUtils;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.utils.analytics.AvoTracker;

public final class TermiusTrialExpiredActivity
        extends TransparentStatusBarActivity
        implements ChoosePlansPresenter.TrialExpiredView {
    public static final Companion Companion = new Companion(null);
    /**
     * Static, so it is shared by every caller of Companion in the process, not tied to one
     * activity instance.
     */
    private static boolean trialExpiredShown = false;

    private ChoosePlansPresenter presenter;

    /**
     * Phones, where R.bool.isTablet is false, are locked to portrait. Tablets keep whatever
     * orientation the system chooses.
     */
    private final void enforcePortraitOnPhone() {
        Resources resources = getResources();
        if( !resources.getBoolean(R.bool.isTablet) ) {
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The confirm button makes the presenter hide its spinner, and cancel makes it open settings.
     */
    @Override
    public void showTeamContinue() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.trial_expired_are_you_sure_dialog_title);
        builder.setMessage(R.string.trial_expired_switch_to_premium_confirm);
        builder.setPositiveButton(R.string.trial_expired_continue_button, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                TermiusTrialExpiredActivity.access$getPresenter$p(TermiusTrialExpiredActivity.this).hideSpinner();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                TermiusTrialExpiredActivity.access$getPresenter$p(TermiusTrialExpiredActivity.this).openSettings();
            }
        });
        builder.show();
    }

    /**
     * The confirm button closes the screen through the presenter, and cancel makes it show a
     * snackbar.
     */
    @Override
    public void openTeamPlan() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.trial_expired_are_you_sure_dialog_title);
        builder.setMessage(R.string.trial_expired_switch_to_basic_confirm);
        builder.setPositiveButton(R.string.trial_expired_continue_button, new DialogInterface
                .OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                TermiusTrialExpiredActivity.access$getPresenter$p(TermiusTrialExpiredActivity.this).closeScreen();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                TermiusTrialExpiredActivity.access$getPresenter$p(TermiusTrialExpiredActivity.this).showSnackbar();
            }
        });
        builder.show();
    }

    /**
     * Builds the URL by filling a string resource with a base address and the stored username. A
     * missing API key or a null username both become an empty string.
     */
    @Override
    public void openFreePlan() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        ApiKey apiKey = AppPreferences2.getInstance().getApiKey();
        Object[] objArr = new Object[2];
        objArr[0] = "https://account.example/";
        String username = null;
        if( apiKey != null ) {
            username = apiKey.getUsername();
        }
        if( username == null ) {
            username = "";
        }
        objArr[1] = username;
        String string = getString(R.string.billing_address_with_email, objArr);
        intent.setData(Uri.parse(string));
        // resolveActivity returns null when no app can open the URL. In that case a dialog shows
        // the URL text instead.
        if( intent.resolveActivity(getPackageManager()) != null ) {
            startActivity(intent);
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.message_could_not_open_browser)
                .setMessage(string)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void openForResult(int requestCode) {
        startActivityForResult(new Intent(this, DowngradeToPersonalActivity.class), requestCode);
    }

    @Override
    public void closeView() {
        // -1 is Activity.RESULT_OK. goBack below sends 0, which is RESULT_CANCELED.
        setResult(-1);
        finish();
    }

    @Override
    public void goBack() {
        setResult(0);
        finish();
    }

    @Override
    public void openTeamBuy() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.trial_expired_are_you_sure_dialog_title);
        builder.setMessage(R.string.trial_expired_switch_to_premium_confirm);
        builder.setPositiveButton(R.string.trial_expired_continue_button, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                TermiusTrialExpiredActivity.access$getPresenter$p(TermiusTrialExpiredActivity.this).showError();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                TermiusTrialExpiredActivity.access$getPresenter$p(TermiusTrialExpiredActivity.this).openSettings();
            }
        });
        builder.show();
    }

    @Override
    public void refreshPlans() {
        // The result comes back through onActivityResult, which passes this request code on to the
        // presenter.
        startActivityForResult(new Intent(this, FetchingAccountActivity.class), 5384);
    }

    /**
     * Used by the dialog button listeners. throw null raises a NullPointerException if the
     * presenter has not been set yet.
     */
    public static final /* synthetic */ ChoosePlansPresenter access$getPresenter$p(TermiusTrialExpiredActivity trialexpiredactivity) {
        ChoosePlansPresenter choosePlansPresenter = trialexpiredactivity.presenter;
        if( choosePlansPresenter == null ) {
            throw null;
        }
        return choosePlansPresenter;
    }

    /**
     * Goes through startIfNeeded, so the screen opens with show_basic_plan true and only if it is
     * not already showing.
     */
    public static void start(Context context) {
        Companion.startIfNeeded(context);
    }

    public static final void setTrialExpiredShown(boolean z) {
        trialExpiredShown = z;
    }

    public static final boolean getTrialExpiredShown() {
        return trialExpiredShown;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        ChoosePlansPresenter choosePlansPresenter = this.presenter;
        if( choosePlansPresenter == null ) {
            throw null;
        }
        choosePlansPresenter.handleActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Does not call super, so back never finishes the activity directly. The presenter's
     * refreshContent handles it instead.
     */
    @Override
    public void onBackPressed() {
        ChoosePlansPresenter choosePlansPresenter = this.presenter;
        if( choosePlansPresenter == null ) {
            throw null;
        }
        choosePlansPresenter.refreshContent();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        ThemeUtils.applyTheme(this, AppPreferences2.getInstance().getThemeId());
        // Runs before super.onCreate, so the orientation request is made before the superclass
        // sets up the activity.
        enforcePortraitOnPhone();
        super.onCreate(bundle);
        ChoosePlansPresenter choosePlansPresenter = new ViewModelProvider(this).get(TrialExpiredViewModel.class);
        this.presenter = choosePlansPresenter;
        if( choosePlansPresenter == null ) {
            throw null;
        }
        Intent intent = getIntent();
        // If there is no intent or no extra, the basic plan is shown.
        boolean booleanExtra = intent != null ? intent.getBooleanExtra("show_basic_plan", true) : true;
        // The presenter receives this view and the preferences before the layout is set.
        choosePlansPresenter.initialize(this, booleanExtra, AppPreferences2.getInstance().getPreferences());
        setContentView(R.layout.termius_trial_expired_activity_layout);
    }

    @Override
    protected void onDestroy() {
        // Clearing both flags lets the next startIfNeeded or startWithSource call open the screen
        // again.
        TermiusApplication.setPlanScreenShown(false);
        trialExpiredShown = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        ChoosePlansPresenter choosePlansPresenter = this.presenter;
        if( choosePlansPresenter == null ) {
            throw null;
        }
        choosePlansPresenter.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ChoosePlansPresenter choosePlansPresenter = this.presenter;
        if( choosePlansPresenter == null ) {
            throw null;
        }
        choosePlansPresenter.onResume();
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        public final void setShown(boolean z) {
            TermiusTrialExpiredActivity.setTrialExpiredShown(z);
        }

        public final boolean isShown() {
            return TermiusTrialExpiredActivity.getTrialExpiredShown();
        }

        /**
         * The flag is set before startActivity, so repeated calls made before the new activity
         * exists are ignored. The analytics event is recorded only when the screen is actually
         * started.
         */
        public final void startIfNeeded(Context context) {
            if( !isShown() && !TermiusApplication.isPlanScreenSuppressed() ) {
                setShown(true);
                Intent intent = new Intent(context, TermiusTrialExpiredActivity.class);
                intent.putExtra("show_basic_plan", true);
                context.startActivity(intent);
                Analytics.getInstance().trackChoosePlanShown(AvoTracker.ChoosePlanSource.TRIAL_EXPIRED);
            }
        }

        /**
         * Same guard as startIfNeeded, but it hides the basic plan and records the source given by
         * the caller.
         */
        public final void startWithSource(Context context, AvoTracker.ChoosePlanSource choosePlanSource) {
            if( !isShown() && !TermiusApplication.isPlanScreenSuppressed() ) {
                setShown(true);
                Intent intent = new Intent(context, TermiusTrialExpiredActivity.class);
                intent.putExtra("show_basic_plan", false);
                context.startActivity(intent);
                Analytics.getInstance().trackChoosePlanShown(choosePlanSource);
            }
        }
    }
}
