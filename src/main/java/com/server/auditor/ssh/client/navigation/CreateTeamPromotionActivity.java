/*
 * Hosts the create-team promotion flow in one fragment container, swapping fragments with a fade
 * each time the view model calls back through CreateTeamNavigator.GroupActionsListener. The
 * Launcher passes a group id under "group_id_key", and onCreate hands that id and this activity to
 * the view model. Back presses go to the same view model. Two callbacks end the activity: one
 * reports cancellation, the other reports success and may chain into GroupSharingActivity.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;

public final class CreateTeamPromotionActivity extends TransparentStatusBarActivity
    implements CreateTeamNavigator.GroupActionsListener {

    private CreateTeamNavigator presenter2;

    /**
     * Single shared Launcher; its constructor is private, so this field is the only way to reach
     * launch.
     */
    public static final Launcher launcher = new Launcher();

    /**
     * На телефонах фиксируем портретную ориентацию
     */
    private void setPortraitIfPhone() {
        boolean isTablet;
        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not close the activity here; the view model decides
        // what follows.
        presenter2.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate so the orientation is set before the layout is created.
        setPortraitIfPhone();
        super.onCreate(savedInstanceState);
        // A missing extra yields -1, which is passed to the view model without a check.
        final long groupId = getIntent().getLongExtra("group_id_key", -1L);
        setContentView(R.layout.group_sharing_activity_layout);
        // ViewModelProvider returns the same view model across configuration changes, so each
        // newly created activity instance is passed to onGroupActionsLoaded again.
        CreateTeamNavigator presenter = new ViewModelProvider(this).get(CreateTeamPromotionViewModel.class);
        ((CreateTeamPromotionViewModel) presenter).onGroupActionsLoaded(this, groupId);
        this.presenter2 = presenter;
    }

    @Override
    public void onHostsRefreshed() {
        // Each replace swaps out whatever fragment is in the container, and nothing is added to
        // the back stack.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fade_enter, R.anim.fragment_fade_exit);
        transaction.replace(
            R.id.sharing_fragment_container,
            new CreateTeamFragment()
        );
        transaction.commit();
    }

    @Override
    public void onHostsChanged() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fade_enter, R.anim.fragment_fade_exit);
        transaction.replace(
            R.id.sharing_fragment_container,
            new CreateTeamOfflineErrorFragment()
        );
        transaction.commit();
    }

    @Override
    public void onHostsLoaded() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onHostSelectionCleared() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fade_enter, R.anim.fragment_fade_exit);
        transaction.replace(
            R.id.sharing_fragment_container,
            new CreateTeamOopsErrorFragment()
        );

        transaction.commit();
    }

    @Override
    public void onHostClicked(long groupId) {
        // The OK result is set before the feature check, so the caller sees success whether or not
        // sharing starts.
        setResult(RESULT_OK);
        if (TermiusApplication.getAppContext().getResources().getBoolean(R.bool.ft_create_a_team_enable)) {
            // The action "move_group_and_share_silently" and the "group_id" key match what
            // GroupSharingActivity.onCreate reads; there this action leads to initForFallback.
            Intent newIntent = new Intent(this, GroupSharingActivity.class);
            newIntent.putExtra("group_id", groupId);
            newIntent.setAction("move_group_and_share_silently");
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing GroupSharingActivity in the task, closing
            // the activities above it, instead of stacking a second one.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newIntent);
        }
        // Finish runs in both branches, so this screen does not stay under the sharing screen.
        finish();
    }

    @Override
    public void onEditHost() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fade_enter, R.anim.fragment_fade_exit);
        transaction.replace(
            R.id.sharing_fragment_container,
            new CreateTeamPromoFragment()
        );

        transaction.commit();
    }

    @Override
    public void onDeleteHost() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fade_enter, R.anim.fragment_fade_exit);
        transaction.replace(
            R.id.sharing_fragment_container,
            new SendingInvitesFragment()
        );

        transaction.commit();
    }

    @Override
    public void onSelectHost() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fade_enter, R.anim.fragment_fade_exit);
        transaction.replace(
            R.id.sharing_fragment_container,
            new InvitesNotSentFragment()
        );

        transaction.commit();
    }

    @Override
    public void onCopyHost() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fade_enter, R.anim.fragment_fade_exit);
        transaction.replace(
            R.id.sharing_fragment_container,
            new EmailsSentFragment()
        );

        transaction.commit();
    }

    public static final class Launcher {
        private Launcher() {
        }

        public final void launch(FragmentActivity activity, long groupId) {
            Intent intent = new Intent(activity, CreateTeamPromotionActivity.class);
            intent.putExtra("group_id_key", groupId);
            activity.startActivity(intent);
        }
    }
}
