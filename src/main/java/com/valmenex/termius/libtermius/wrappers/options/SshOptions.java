package com.valmenex.termius.libtermius.wrappers.options;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapterAbstract;
import com.valmenex.termius.libtermius.ProxyOptions;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.valmenex.termius.libtermius.wrappers.LibTermiusInfoActivityController;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;
import com.valmenex.termius.libtermius.wrappers.LibTermiusInfoActivityController.InfoActivityRequest;

/**
 * What one SSH connection attempt needs: the connection, proxy and keep-alive settings for the
 * client, and the way back to the user (prompts and results go to the info controller, the user's
 * answers come back through the result listener).
 */
public class SshOptions {

    public interface LibTermiusResultListener {
        void onConnectionTypeSelected(ConnectionType connectionType, boolean isAutomatically);

        void onRetry(Integer chainSessionId);

        void onSetPassphrase(String passphrase);

        void onCancel();

        void onChainConnected(Integer chainSessionId, int localPort);

        void onSetIdentity(Identity identity);
    }

    private final Connection mConnection;
    private final LibTermiusResultListener mResultListener;
    private final LibTermiusInfoActivityController mInfoActivityController;
    private final int mId;
    private final boolean mIsBackground;
    private final boolean mIsSnippet;
    private ProxyOptions mProxyOptions;
    private int mKeepAliveInterval;
    private boolean mKeepAliveWantReply;
    private volatile boolean mLocked = true;

    public SshOptions(Connection connection, LibTermiusResultListener resultListener,
                      LibTermiusInfoActivityController infoActivityController, int id,
                      boolean isBackground, boolean isSnippet) {
        mConnection = connection;
        mResultListener = resultListener;
        mInfoActivityController = infoActivityController;
        mId = id;
        mIsBackground = isBackground;
        mIsSnippet = isSnippet;
    }

    public Connection getConnection() {
        return mConnection;
    }

    public ProxyOptions getProxyOptions() {
        return mProxyOptions;
    }

    public void setProxyOptions(ProxyOptions proxyOptions) {
        mProxyOptions = proxyOptions;
    }

    public int getKeepAliveInterval() {
        return mKeepAliveInterval;
    }

    public void setKeepAliveInterval(int keepAliveInterval) {
        mKeepAliveInterval = keepAliveInterval;
    }

    public boolean getKeepAliveWantReply() {
        return mKeepAliveWantReply;
    }

    public void setKeepAliveWantReply(boolean keepAliveWantReply) {
        mKeepAliveWantReply = keepAliveWantReply;
    }

    /** False once the attempt has ended (connected, failed or closed). */
    public boolean isLocked() {
        return mLocked;
    }

    public void onSuccess() {
        mLocked = false;
        post(InfoActivityRequest.Type.SUCCESS, null);
    }

    public void unlock() {
        mLocked = false;
    }

    public void onFailed(String message) {
        mLocked = false;
        post(InfoActivityRequest.Type.FAILED, message);
    }

    public void onPromptUsername() {
        post(InfoActivityRequest.Type.PROMPT_USERNAME, null);
    }

    /** The host has both SSH and Telnet: the user picks one (onConnectionTypeSelected). */
    public void onPromptConnectionType() {
        post(InfoActivityRequest.Type.PROMPT_CONNECTION_TYPE, null);
    }

    public void onPromptPassphrase(String prompt) {
        post(InfoActivityRequest.Type.PROMPT_PASSPHRASE, prompt);
    }

    /**
     * The connection goes through a chain of jump hosts: the chain is opened first, and the
     * result listener hears the local port of its end (onChainConnected).
     */
    public void onPromptHostChain(ChainingHost hostChain) {
        InfoActivityRequest request = new InfoActivityRequest(mId, hostChain, mConnection, mResultListener);
        if (mInfoActivityController != null) {
            mInfoActivityController.post(request);
        }
        SessionStorageService storage = SessionManager.getInstance().mSessionStorageService;
        if (storage != null) {
            storage.createHostChainSession(hostChain.getHostList(), request);
        }
    }

    /** The server showed its host key: a key not yet known for the host name is kept as a known_host row, to sync. */
    public void onHostKey(String hostname, String publicKey) {
        if (App.getDatabase().getKnownHostAdapter().getItems(hostname, publicKey).isEmpty()) {
            KnownHostsDBModel knownHost = new KnownHostsDBModel();
            knownHost.setHostname(hostname);
            knownHost.setPublicKey(publicKey);
            new ApiAdapterAbstract<KnownHostsDBModel>(App.getDatabase().getKnownHostAdapter()) {
            }.putItem(knownHost);
            App.getInstance().scheduleSync();
        }
    }

    private void post(InfoActivityRequest.Type type, String message) {
        if (mInfoActivityController != null) {
            mInfoActivityController.post(new InfoActivityRequest(mId, type, message, mResultListener));
        }
    }
}
