package syncserver;

import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;

import org.junit.rules.ExternalResource;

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
}
