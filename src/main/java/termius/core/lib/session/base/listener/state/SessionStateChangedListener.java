package termius.core.lib.session.base.listener.state;

/**
 * Hears the state changes of a session.
 */
public interface SessionStateChangedListener {

    void onConnect();

    void onDisconnect();

    void onFailed(Exception e);

    void onPause();

    void onResume();

    void onMetadataUpdate();
}
