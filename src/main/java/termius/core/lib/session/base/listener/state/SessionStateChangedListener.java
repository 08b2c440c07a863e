package termius.core.lib.session.base.listener.state;

/**
 * Hears the state changes of one session: connected, disconnected, failed, paused or resumed,
 * and new metadata.
 */
public interface SessionStateChangedListener {
    void onConnect();

    void onDisconnect();

    void onFailed(Exception exception);

    void onPause();

    void onResume();

    void onMetadataUpdate();
}
