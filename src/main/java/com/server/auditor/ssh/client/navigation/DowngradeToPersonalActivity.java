/*
 * Hosts the downgrade-to-personal flow in one fragment container. onCreate attaches this activity
 * to the view model through getView, and the view model then drives the screen by calling the
 * DowngradeView methods. Error and progress callbacks swap fragments with a fade;
 * onOptionOneSelected finishes with success and onBackClicked finishes as cancelled.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.server.auditor.ssh.client.R;

public final class DowngradeToPersonalActivity extends TransparentStatusBarActivity
        implements DowngradeContract.DowngradeView {

    private DowngradeContract presenter3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downgrade_to_personal_activity_layout);
        // The provider keeps one view model across configuration changes, and each new activity
        // instance is handed to it again below.
        DowngradeContract presenter = new ViewModelProvider(this).get(DowngradeToPersonalViewModel.class);
        this.presenter3 = presenter;
        presenter3.getView(this);
    }

    @Override
    public void onBackPressed() {
        // Back is routed to the view model instead of super, so the view model decides whether the
        // activity closes.
        presenter3.onBackClicked();
    }

    @Override
    public void showOopsError() {
        // Replaces any fragment in the container without adding to the back stack.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fade_enter, R.anim.fragment_fade_exit);
        transaction.replace(
            R.id.fragment_container,
            new CreateTeamOopsErrorAltFragment()
        );
        transaction.commit();
    }

    @Override
    public void onOptionOneSelected() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void showSettingUpAccount() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fade_enter, R.anim.fragment_fade_exit);
        transaction.replace(
            R.id.fragment_container,
            new SettingUpAccountFragment()
        );
        transaction.commit();

    }

    @Override
    public void showOfflineError() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fade_enter, R.anim.fragment_fade_exit);
        transaction.replace(
            R.id.fragment_container,
            new DowngradeOfflineErrorFragment()
        );
        transaction.commit();
    }

    @Override
    public void onBackClicked() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
