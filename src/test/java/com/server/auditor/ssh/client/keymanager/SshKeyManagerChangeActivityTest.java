/*
 * Drives the key screen through Robolectric, both opened directly and launched from the host
 * editor's key spinner, against the SSH server set up by the rule. The save helper fills the
 * label, private key and passphrase fields and clicks save. It then waits for the activity to
 * finish and returns the key model carried back in the result intent. One test follows the host
 * editor from choosing the spinner's last entry to a shell prompt on the server. The other checks
 * key type detection, the stored rows, and that an edit keeps both the local id and the server id.
 */
package com.server.auditor.ssh.client.keymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Hosts.mainScreen;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import sshserver.SshServerRule;
import terminal.emulator.core.session.TerminalSession;
import testsupport.Hosts;

/**
 * The key screen, opened from the host editor's key list, saves a new key with its type found from
 * the key itself, and an edited key over its own row, keeping the server's id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class SshKeyManagerChangeActivityTest {

    /**
     * Each test gets its own server, configured by userKey, promptShell and sessionService; the
     * sign-in test reads its port and a private key from it.
     */
    @Rule
    public final SshServerRule server = new SshServerRule().userKey().promptShell().sessionService();

    /**
     * Generates a fresh key pair with JSch and returns the private key as text. With a non-null
     * passphrase the key is written encrypted under its UTF-8 bytes; with null it is written
     * unencrypted.
     */
    private static String privateKey(int type, String passphrase) throws Exception {
        // RSA keys get 2048 bits and every other type gets 256, so the ECDSA key below is a
        // 256-bit one.
        KeyPair keyPair = KeyPair.genKeyPair(new JSch(), type, type == KeyPair.RSA ? 2048 : 256);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (passphrase != null) {
            keyPair.writePrivateKey(out, passphrase.getBytes(StandardCharsets.UTF_8));
        } else {
            keyPair.writePrivateKey(out);
        }
        // toString with a charset name declares a checked exception, which the throws clause
        // covers.
        return out.toString("UTF-8");
    }

    /**
     * Runs one key screen from creation to finish and returns what it saved. A null key leaves the
     * private key field as the screen filled it, which the edit case uses to keep the stored key.
     * The passphrase is always set, so an empty string leaves that field empty.
     */
    private static SshKeyDBModel save(Intent intent, String label, String key, String passphrase) throws Exception {
        try (ActivityController<SshKeyManagerChangeActivity> controller =
                     Robolectric.buildActivity(SshKeyManagerChangeActivity.class, intent).setup()) {
            SshKeyManagerChangeActivity activity = controller.get();
            ((EditText) activity.findViewById(R.id.ssh_key_label)).setText(label);
            if (key != null) {
                ((EditText) activity.findViewById(R.id.ssh_key_private)).setText(key);
            }
            ((EditText) activity.findViewById(R.id.ssh_key_passphrase)).setText(passphrase);
            activity.findViewById(R.id.ssh_key_save).performClick();
            // Saving may finish the screen only after queued work has run, so the main looper is
            // driven until isFinishing turns true; the assert below fails the test if it never
            // did.
            waitFor(activity::isFinishing);
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // The saved model is read back from the result intent's extra_key serializable extra.
            return (SshKeyDBModel) shadowOf(activity).getResultIntent().getSerializableExtra("extra_key");
        }
    }

    /**
     * The host editor's key list offers a new key: the key screen it opens saves the key, the list
     * comes back with it chosen, and the saved host signs in with it.
     */
    @Test
    public void keyAddedFromTheHostEditorSignsTheHostIn() throws Exception {
        // mainScreen opens the navigation drawer activity, and the new-host button opens the host
        // editor inside it. Each idle runs the main looper so that a click's work is done before
        // the next view lookup.
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity main = controller.get();
            idle();
            main.findViewById(R.id.fab_new_host).performClick();
            idle();
            // Hostname and alias are looked up from the SSH section's root view, while port and
            // username are found inside the section.
            View ssh = main.findViewById(R.id.expandable_ssh);
            ((EditText) ssh.getRootView().findViewById(R.id.hostname_edit_text)).setText("127.0.0.1");
            ((EditText) ssh.getRootView().findViewById(R.id.alias_edit_text)).setText("keyed");
            ((EditText) ssh.findViewById(R.id.ssh_port_edit_text)).setText(String.valueOf(server.getPort()));
            ((EditText) ssh.findViewById(R.id.ssh_username_edit_text)).setText("user");
            Spinner keys = ssh.findViewById(R.id.ssh_key_spinner);
            // The spinner's last entry is the New key item, written with the U+2026 ellipsis;
            // selecting it is what starts the key screen.
            assertEquals("New key\u2026", keys.getAdapter().getItem(keys.getCount() - 1));
            keys.setSelection(keys.getCount() - 1);
            // An AdapterView reports a selection change to its listener during layout, so the
            // spinner is measured and laid out at 1080 by 200 before idling.
            keys.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            keys.layout(0, 0, 1080, 200);
            idle();

            // The editor starts the key screen for a result. Robolectric only records that start,
            // so the recorded intent is built into its own controller here.
            ShadowActivity.IntentForResult keyScreen = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(SshKeyManagerChangeActivity.class.getName(), keyScreen.intent.getComponent().getClassName());
            try (ActivityController<SshKeyManagerChangeActivity> key =
                         Robolectric.buildActivity(SshKeyManagerChangeActivity.class, keyScreen.intent).setup()) {
                ((EditText) key.get().findViewById(R.id.ssh_key_label)).setText("laptop");
                ((EditText) key.get().findViewById(R.id.ssh_key_private)).setText(server.privateKey(null));
                key.get().findViewById(R.id.ssh_key_save).performClick();
                waitFor(key.get()::isFinishing);
                // receiveResult hands the key screen's result code and intent back to the main
                // activity, in the way onActivityResult would receive them.
                shadowOf(main).receiveResult(keyScreen.intent, shadowOf(key.get()).getResultCode(),
                        shadowOf(key.get()).getResultIntent());
            }
            idle();
            // The returned key is now the spinner's selected entry, shown by its label.
            assertEquals("laptop", keys.getSelectedItem());

            // Saving from the menu stores the host; Hosts.row finds its list row by alias once the
            // list shows it, and clicking that row connects.
            shadowOf(main).clickMenuItem(R.id.save);
            waitFor(() -> Hosts.row(main, "keyed") != null);
            Hosts.row(main, "keyed").findViewById(R.id.clickable_layout).performClick();
            // The connection counts as signed in once an active terminal connection exists and its
            // screen text contains the server's prompt.
            waitFor(() -> !SessionManager.getInstance().getActiveTerminalConnection().isEmpty()
                    && screen().contains("prompt$"));
        }
    }

    /**
     * Reads the screen text of the first active terminal connection.
     */
    private static String screen() {
        TerminalSession session = SessionManager.getInstance().getTerminalSession(
                (int) SessionManager.getInstance().getActiveTerminalConnection().get(0).getId());
        // The session can be missing just after the connection appears, so null reads as empty
        // text and waitFor keeps polling.
        return session == null ? "" : session.getTerminal().getScreen().toString();
    }

    @Test
    public void newKeyIsSavedWithItsTypeAndEditedInPlace() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SshKeyManagerChangeActivity.class)
                .setAction("new");
        // The ECDSA key is written encrypted with pw and the same passphrase is entered, so the
        // screen receives both.
        SshKeyDBModel created = save(intent, "laptop", privateKey(KeyPair.ECDSA, "pw"), "pw");
        assertEquals("ECDSA", created.getKeyType());
        List<SshKeyDBModel> keys = App.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted();
        assertEquals(1, keys.size());
        assertEquals("laptop", keys.get(0).getLabel());
        assertEquals("pw", keys.get(0).getPassphrase());

        // An RSA key whose passphrase is not given is typed from its text.
        SshKeyDBModel locked = save(new Intent(intent), "locked", privateKey(KeyPair.RSA, "secret"), "");
        // The saved model still reports RSA although the entered passphrase does not match the one
        // the key was written with.
        assertEquals("RSA", locked.getKeyType());

        // Server id 77 is set on the first row directly through the adapter, so the edit below can
        // show that saving keeps it.
        SshKeyDBModel stored = App.getInstance().getSshKeyDBAdapter().getItemByLocalId(keys.get(0).getIdInDatabase());
        stored.setIdOnServer(77L);
        App.getInstance().getSshKeyDBAdapter().putItem(stored);
        // Edit mode names the row to load by its local id in EXTRA_KEY_ID.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), SshKeyManagerChangeActivity.class)
                .setAction("edit").putExtra(SshKeyManagerChangeActivity.EXTRA_KEY_ID, stored.getIdInDatabase());
        // With a null key the private key field keeps what the edit screen loaded; only the label
        // changes and pw is entered again.
        SshKeyDBModel edited = save(edit, "laptop (work)", null, "pw");
        // The same local id means the edit was written over the existing row.
        assertEquals(stored.getIdInDatabase(), edited.getIdInDatabase());
        SshKeyDBModel row = App.getInstance().getSshKeyDBAdapter().getItemByLocalId(stored.getIdInDatabase());
        assertEquals("laptop (work)", row.getLabel());
        assertEquals(Long.valueOf(77L), row.getIdOnServer());
        assertEquals(stored.getPrivateKey(), row.getPrivateKey());
        // Two rows remain, the ECDSA and the RSA key, so the edit added no row.
        assertEquals(2, App.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted().size());
    }
}
