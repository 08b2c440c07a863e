package core.terminal.engine.session.api.state.listeners;

/** What happens to a session: connected, metadata arrived, disconnected, failed, paused, resumed. */
public interface OnSessionStateChangedListener {
    void onMetadataUpdate();

    void onConnect();

    void onDisconnect();

    void onFailed(Exception e);

    void onPause();

    void onResume();
}
