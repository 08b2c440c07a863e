/*
 * Checks that the device's push token from FirebaseInstanceId ends up on the sync server account.
 * One path is signing in from the login screen opened through the main screen's navigation header.
 * The other is a main screen started while the account is already signed in. Both read the token
 * through the server's SyncServer.Account object, which the test keeps a reference to.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import static com.server.auditor.ssh.client.fragments.loginregistration.SignInScreens.tap;
import static com.server.auditor.ssh.client.fragments.loginregistration.SignInScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Hosts.mainScreen;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.content.Intent;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.crypto.HexUtils;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import syncserver.SyncServer;
import syncserver.SyncServerRule;

/** This device's push token reaches the account on the sync server. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    private static final String EMAIL = "user@example.com";

    @Rule
    public SyncServerRule sync = new SyncServerRule();

    private static String deviceToken() {
        // The same token the app gets from FirebaseInstanceId, so the assertions compare against
        // what this device really holds.
        return FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
    }

    @Test
    public void signingInFromTheMainScreenGivesTheServerThisDevicesToken() {
        // The returned account is the server's live record, so its pushToken field shows later
        // writes by the server.
        SyncServer.Account account = sync.server().addAccount(EMAIL, HexUtils.hash("correct horse"));
        SshNavigationDrawerActivity main = mainScreen().get();
        idle();
        NavigationView navigation = main.findViewById(R.id.navigation_view);
        // The header view at index 2 starts the login screen; its intent is taken from the main
        // activity's queue of started activities.
        navigation.getHeaderView(2).performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        // Built from the intent the main screen sent, so the login screen runs with whatever
        // action and extras the app set.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // The token must still be missing before the sign-in, so the final assertion shows that
        // the sign-in sent it.
        assertNull(account.pushToken);

        type(activity, R.id.editTextLogin, EMAIL);
        type(activity, R.id.editTextPassword, "correct horse");
        tap(activity, R.id.login_button);
        waitFor(activity::isFinishing);

        assertEquals(deviceToken(), account.pushToken);
    }

    @Test
    public void aSignedInAccountGetsTheTokenWhenTheMainScreenFindsItChanged() throws Exception {
        // Signed in beforehand without any screen, so only the main screen's start can be the
        // thing that sends the token.
        sync.signInHere(EMAIL, "secret");
        SyncServer.Account account = sync.server().getAccount(EMAIL);

        mainScreen();
        // The token is sent asynchronously after the main screen starts, so the test polls the
        // account until it is set.
        waitFor(() -> account.pushToken != null);

        assertEquals(deviceToken(), account.pushToken);
    }
}
