/*
 * Hosts a flow of screens driven by one shared view model: onCreate attaches itself as the
 * navigation view, the view model then calls showScreen to swap fragments into the container, and
 * closeFlow or finishFlow ends the activity with a result code. The fragments get the same view
 * model from this activity, so every screen talks to the same instance. Back presses go to the
 * view model instead of the default handling.
 */
package com.server.auditor.ssh.client.navigation.notifications.newcrypto;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.navigation.TransparentStatusBarActivity;

public final class NewCryptoActivity extends TransparentStatusBarActivity implements AuthFlowContract.NavigationView {

    private AuthFlowContract viewModel;

    @Override
    public void onNavigationStarted() {
        // Opens the link from a string resource in another app; when no app can handle the VIEW
        // intent, a dialog shows the link text instead.
        String string = getString(R.string.new_crypto_new_encryption_link);
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(string));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.message_could_not_open_browser).setMessage(string).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    @Override
    public void showScreen(AuthFlowContract.BaseView baseView) {
        // Only views that are Fragments are shown; any other view passed in is ignored.
        if (baseView instanceof Fragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.fragment_fade_enter, R.anim.fragment_fade_exit);
            transaction.replace(R.id.fragment_container, (Fragment) baseView);
            transaction.commit();
        }
    }

    @Override
    public void closeFlow() {
        // -1 is Activity.RESULT_OK; finishFlow below returns 0, Activity.RESULT_CANCELED.
        setResult(-1);
        finish();
    }

    @Override
    public void finishFlow() {
        setResult(0);
        finish();
    }

    @Override
    public void onBackPressed() {
        AuthFlowContract authFlowContract = this.viewModel;
        if (authFlowContract != null) {
            // super is not called, so back only closes the activity when the view model asks for
            // it.
            authFlowContract.onStartRequested();
        } else {
            throw null;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.new_crypto_activity_layout);
        // Scoped to this activity, so the instance survives recreation and is the one the
        // fragments receive.
        this.viewModel = new ViewModelProvider(this).get(NewCryptoViewModel.class);
        AuthFlowContract authFlowContract = this.viewModel;
        if (authFlowContract != null) {
            authFlowContract.attachView(this);
        } else {
            throw null;
        }
    }
}
