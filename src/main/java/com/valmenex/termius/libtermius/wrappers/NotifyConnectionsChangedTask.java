package com.valmenex.termius.libtermius.wrappers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the screens that list open connections (terminal tabs, notification, connection lists)
 * that a connection was opened or closed. Run on the main thread by SessionHelper.
 */
public class NotifyConnectionsChangedTask {

    public interface OnConnectionsChangedListener {
        void onConnectionsChanged();
    }

    private static final List<OnConnectionsChangedListener> sListeners = new CopyOnWriteArrayList<>();

    public static void addListener(OnConnectionsChangedListener listener) {
        sListeners.add(listener);
    }

    public static void removeListener(OnConnectionsChangedListener listener) {
        sListeners.remove(listener);
    }

    public static void notifyConnectionsChanged() {
        for (OnConnectionsChangedListener listener : sListeners) {
            listener.onConnectionsChanged();
        }
    }
}
