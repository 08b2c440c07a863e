package syncserver;

import static org.junit.Assert.assertEquals;
import static testsupport.MainLooper.waitFor;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.crypto.EncryptionHelper;
import com.server.auditor.ssh.client.crypto.HexUtils;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;

import org.junit.rules.ExternalResource;

import java.util.concurrent.atomic.AtomicReference;

/** Runs the replacement sync server for one test and points the app's base-URL setting at it. */
public class SyncServerRule extends ExternalResource {

    private SyncServer server;

    @Override
    protected void before() throws Throwable {
        server = new SyncServer(0, "1.0");
        server.start();
        System.setProperty(RetrofitHelper.SYNC_SERVER_URL_SETTING, server.getBaseUrl());
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty(RetrofitHelper.SYNC_SERVER_URL_SETTING);
    }

    public SyncServer server() {
        return server;
    }

    /** Creates the account and signs in to it as the app does, giving the account key. */
    public ApiKey signIn(String username, String password) throws Exception {
        if (server.getAccount(username) == null) {
            server.addAccount(username, password);
        }
        return RetrofitHelper.getSyncRestInterface().login(new UserAuthModel(username, password)).execute().body();
    }

    /** Signs in as signIn does and leaves the app signed in with the key. */
    public ApiKey signInHere(String username, String password) throws Exception {
        ApiKey key = signIn(username, password);
        AppPreferences2.getInstance().setApiKey(key);
        return key;
    }

    /** Signs in and sets up the account's keys as the login screen does; the app is then signed in. */
    public ApiKey signInWithKeys(String username, String password) throws Exception {
        ApiKey key = signIn(username, HexUtils.hash(password));
        AtomicReference<String> result = new AtomicReference<>();
        new EncryptionHelper().generateEncryption(key, password, () -> result.set("stored"), result::set);
        waitFor(() -> result.get() != null);
        assertEquals("stored", result.get());
        AppPreferences2.getInstance().setApiKey(key);
        return key;
    }

    /** The owner, signed in here, has the team "Ops" which the member joined; gives the member's key. */
    public ApiKey signInToATeam(String owner, String member) throws Exception {
        ApiKey memberKey = signIn(member, "6d656d626572");
        signInHere(owner, "6f776e6572");
        server.createTeam(owner, "Ops");
        server.joinTeam(owner, member);
        return memberKey;
    }

    /** A new device signed in with the key: no rows, no download yet, no team flag. */
    public static void freshDevice(ApiKey key) {
        App.getDatabase().getHostAdapter().remove(null);
        App.getDatabase().getGroupAdapter().remove(null);
        App.getDatabase().getSshConfigAdapter().remove(null);
        App.getDatabase().getIdentityAdapter().remove(null);
        App.getDatabase().getTagAdapter().remove(null);
        App.getDatabase().getTagHostAdapter().remove(null);
        AppPreferences2.getInstance().getPreferences().edit().remove(SyncServiceHelper.LAST_SYNC_NOW)
                .remove("key_is_team_owner").commit();
        AppPreferences2.getInstance().setApiKey(key);
    }

    /** Syncs as the app does and checks that the sync went through. */
    public static void sync() {
        App.getInstance().triggerSync();
        assertEquals("success", syncEnd());
    }

    /** Waits for the sync under way to end; gives how it ended. */
    public static String syncEnd() {
        waitFor(() -> App.getInstance().getSyncStatus().getValue() != null
                && !"processing".equals(App.getInstance().getSyncStatus().getValue()));
        return App.getInstance().getSyncStatus().getValue();
    }
}
