/*
 * Drives LoginActivity under Robolectric against the in-process sync server of SyncServerRule.
 * setUp puts the account on the server and builds the login screen before each test. A test fills
 * the email and password fields and taps the login button through SignInScreens, then waits on the
 * main looper for the activity to finish, an error to appear, a dialog, a started activity or a
 * toast. Results are read back from AppPreferences2's login state and API key, the crypto config's
 * seed, and the personal key set the server stores for the account.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.settle;
import static com.server.auditor.ssh.client.fragments.loginregistration.SignInScreens.tap;
import static com.server.auditor.ssh.client.fragments.loginregistration.SignInScreens.type;
import static testsupport.MainLooper.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.crypto.EncryptionHelper;
import com.server.auditor.ssh.client.crypto.HexUtils;
import com.server.auditor.ssh.client.fragments.userprofile.UserProfileActivity;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.synchronization.retrofit.EncryptedPersonalKeySet;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import syncserver.SyncServerRule;
import testsupport.Hosts;

/** Log in from the login screen against the replacement sync server. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static final String EMAIL = "user@example.com";
    private static final String PASSWORD = "correct horse";

    @Rule
    public SyncServerRule rule = new SyncServerRule();

    private LoginActivity activity;

    @Before
    public void setUp() {
        // The server stores the password in the form HexUtils.hash gives, while the tests type
        // PASSWORD itself, so the successful sign-ins below rely on the app turning the typed text
        // into that same form.
        rule.server().addAccount(EMAIL, HexUtils.hash(PASSWORD));
        // The action string picks the mode of the screen; RegistrationFragmentTest opens the same
        // activity with its registration action instead.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).setAction("sa_action_login");
        // setup() takes the activity through create, start and resume, so the fields and buttons
        // exist before a test types into them.
        activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Only fills the fields and taps; the sign-in runs asynchronously, so each caller waits for
     * its own sign of the outcome.
     */
    private void logIn(String email, String password) {
        type(activity, R.id.editTextLogin, email);
        type(activity, R.id.editTextPassword, password);
        tap(activity, R.id.login_button);
    }

    /**
     * Gives null while the field shows no error, so waitFor(errorOf(...) != null) polls until the
     * server's answer puts a message on the field.
     */
    private String errorOf(int id) {
        CharSequence error = ((MaterialEditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void malformedEmailIsRefusedAndNothingIsSent() {
        logIn("not-an-email", PASSWORD);
        // Nothing is expected to change here, so settle only runs what is queued before the
        // assertions check that no sign-in happened.
        settle();

        // The format check rejects the email locally: the login field shows the format error, no
        // login state is stored, and the screen stays open.
        assertEquals(activity.getString(R.string.error_incorrect_format), errorOf(R.id.editTextLogin));
        assertFalse(AppPreferences2.getInstance().isLoggedIn());
        assertFalse(activity.isFinishing());
    }

    /**
     * Fetches the key set with the API key stored by the last sign-in, so it is only meaningful
     * after one; execute() makes the call synchronous.
     */
    private EncryptedPersonalKeySet serverKeySet() throws Exception {
        return RetrofitHelper.getAuthSyncRestInterface(AppPreferences2.getInstance().getApiKey())
                .getPersonalKeySet().execute().body();
    }

    @Test
    public void rightCredentialsSignInAndCreateThePersonalKeySet() throws Exception {
        logIn(EMAIL, PASSWORD);
        waitFor(activity::isFinishing);

        // A finished sign-in leaves result code 1 on the activity, the same value the registration
        // and two-factor tests check.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertTrue(AppPreferences2.getInstance().isLoggedIn());
        assertEquals(EMAIL, AppPreferences2.getInstance().getApiKey().getUsername());
        EncryptedPersonalKeySet keySet = serverKeySet();
        assertNotNull(keySet);
        // The public key the server stores, decoded from Base64, must equal the seed kept on the
        // device, which ties the local key material to the server's record.
        assertArrayEquals(EncryptionHelper.Base64Codec.decodeBase64(keySet.getPublicKey()),
                AppPreferences2.cryptoConfig.getSeed());
    }

    @Test
    public void secondSignInOnAnotherDeviceReadsTheKeySetBack() throws Exception {
        logIn(EMAIL, PASSWORD);
        waitFor(activity::isFinishing);
        // Encrypts under the personal key made by this first sign-in, so that later decryption
        // shows whether the second sign-in restored the same key.
        byte[] secret = new EncryptionHelper().encryptPersonal("host password".getBytes(StandardCharsets.UTF_8));
        assertNotNull(secret);

        // Signed out, and a device that has none of the keys.
        AppPreferences2.getInstance().setApiKey(null);
        // Removing the API key and wiping secure storage stands for a signed-out device with no
        // keys; the null decryption on the next line confirms the keys are gone.
        AppPreferences2.getInstance().getSecureStorage().getPreferences().edit().clear().commit();
        assertNull(new EncryptionHelper().decryptPersonal(secret));
        // The first activity has finished, so the second sign-in needs a new login screen.
        activity = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).setAction("sa_action_login"))
                .setup().get();
        logIn(EMAIL, PASSWORD);
        waitFor(activity::isFinishing);

        assertEquals(1, shadowOf(activity).getResultCode());
        assertArrayEquals(EncryptionHelper.Base64Codec.decodeBase64(serverKeySet().getPublicKey()),
                AppPreferences2.cryptoConfig.getSeed());
        // Decryption succeeds again only if the key set read back from the server rebuilds the
        // same personal key.
        assertEquals("host password",
                new String(new EncryptionHelper().decryptPersonal(secret), StandardCharsets.UTF_8));
    }

    @Test
    public void signInOnAFreshDeviceShowsTheAccountsHostsAndItsPlan() throws Exception {
        // Creates the account with keys, saves a host and syncs it so the server holds it, then
        // freshDevice and the storage wipe leave this device without the account or its keys.
        rule.signInWithKeys(EMAIL, PASSWORD);
        Hosts.saveHost("db.example.com", null);
        SyncServerRule.sync();
        SyncServerRule.freshDevice(null);
        AppPreferences2.getInstance().getSecureStorage().getPreferences().edit().clear().commit();
        // The main screen is built before the sign-in so that the host list it shows is the one
        // that has to update after the sync.
        SshNavigationDrawerActivity main = Hosts.mainScreen().get();

        logIn(EMAIL, PASSWORD);
        waitFor(activity::isFinishing);
        // The sign-in triggers a sync, and its end status must be "success" before the host row is
        // awaited.
        assertEquals("success", SyncServerRule.syncEnd());
        waitFor(() -> Hosts.row(main, "db.example.com") != null);
        waitFor(() -> "success".equals(AppServices.INSTANCE.getAccountFetchStatus().getValue()));

        // Built only after the account fetch reports "success", so the plan title can be read
        // right after idle().
        UserProfileActivity account = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        idle();
        assertEquals("Free", ((TextView) account.findViewById(R.id.premium_title)).getText().toString());
    }

    @Test
    public void teamMemberWithAnUnsyncedLocalHostIsAskedWhatBecomesOfIt() {
        // The account joins a team owned by another account while a host exists only locally; with
        // that, the sign-in stops at TeamLoginActivity and stores no login state.
        rule.server().addAccount("owner@example.com", "owner");
        rule.server().createTeam("owner@example.com", "Ops");
        rule.server().joinTeam("owner@example.com", EMAIL);
        Hosts.saveHost("local.example.com", null);

        logIn(EMAIL, PASSWORD);
        // peek does not take the intent from the queue, so getNextStartedActivity below still
        // returns it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(TeamLoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppPreferences2.getInstance().isLoggedIn());
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        logIn(EMAIL, "wrong");
        waitFor(() -> errorOf(R.id.editTextPassword) != null);

        // The exact text the server sends is shown on the password field.
        assertEquals("Wrong username or password.", errorOf(R.id.editTextPassword));
        assertFalse(AppPreferences2.getInstance().isLoggedIn());
    }

    @Test
    public void twoFactorAccountAsksForTheCodeThenSignsIn() {
        // With a code set on the account, the server asks for it before the sign-in completes.
        rule.server().getAccount(EMAIL).twoFactorCode = "123456";
        logIn(EMAIL, PASSWORD);
        String title = activity.getString(R.string.two_factor_dialog_title);
        // Waits for a showing dialog with the two-factor title in particular, so another dialog
        // that happens to be the latest one does not end the wait.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt is up, so no login state may exist yet.
        assertFalse(AppPreferences2.getInstance().isLoggedIn());

        ((MaterialEditText) prompt.findViewById(R.id.two_factor_code)).setText("123456");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);

        assertEquals(1, shadowOf(activity).getResultCode());
        assertTrue(AppPreferences2.getInstance().isLoggedIn());
    }

    @Test
    public void tooOldAppShowsTheMinimumVersionError() {
        // A minimum version above the app's makes the server refuse the sign-in, and the error on
        // the password field names that version.
        rule.server().setMinVersion("99.0");
        logIn(EMAIL, PASSWORD);
        waitFor(() -> errorOf(R.id.editTextPassword) != null);

        assertTrue(errorOf(R.id.editTextPassword).contains("Required version: 99.0"));
        assertFalse(AppPreferences2.getInstance().isLoggedIn());
    }

    @Test
    public void forgotPasswordSendsTheEmailAndConfirms() {
        // The email typed on the login screen is carried into the reset dialog's field, which the
        // assertion below checks before the request is sent.
        type(activity, R.id.editTextLogin, EMAIL);
        tap(activity, R.id.buttonForgotPassword);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(EMAIL, ((MaterialEditText) dialog.findViewById(R.id.editTextDialog)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);

        // The toast appears only after the server has handled the request started by the positive
        // button.
        assertEquals(activity.getString(R.string.toast_password_reset_instructions), ShadowToast.getTextOfLatestToast());
    }
}
