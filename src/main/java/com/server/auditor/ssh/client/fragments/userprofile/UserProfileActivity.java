/*
 * Hosts the account fragment in a single container. Only while resumed, it registers that fragment
 * with the app as the receiver of service callbacks, and it clears the receiver on pause. A
 * BillingHelper built for this activity is kept in an activity-scoped view model so fragments can
 * read it through getBillingHelper.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.billing.BillingHelper;

/**
 * The account screen: hosts UserProfileFragment, gives it the billing helper and, while shown,
 * hands it the answers of the account requests.
 */
public class UserProfileActivity extends AppCompatActivity {
    private UserProfileFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        // A new helper for this activity instance replaces the stored one on every creation,
        // including after a configuration change.
        new ViewModelProvider(this).get(ActivityViewModel.class).billingHelper.setValue(new BillingHelper(this));
        // The fragment is added only on a fresh start. After recreation the fragment manager has
        // already restored it, so it is looked up in the container rather than added twice.
        if (savedInstanceState == null) {
            fragment = new UserProfileFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitNow();
        } else {
            fragment = (UserProfileFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().setServiceCallbackReceiver(fragment);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so callbacks stop reaching the fragment once the screen
        // leaves the foreground.
        App.getInstance().setServiceCallbackReceiver(null);
        super.onPause();
    }

    /**
     * The activity's billing helper, shared with its fragments.
     */
    public static class ActivityViewModel extends ViewModel {
        private final MutableLiveData<BillingHelper> billingHelper = new MutableLiveData<>();

        public LiveData<BillingHelper> getBillingHelper() {
            return billingHelper;
        }
    }
}
