// Stand-in for the maker's native libtermius SshAgentStorage (not obtainable): the key storage of
// the in-app SSH agent, held by the session service for its lifetime. Agent forwarding in
// wrappers.LibTermiusSshClient forwards the keys of the connection being made (JSch's agent).
package com.valmenex.termius.libtermius;

public class SshAgentStorage {
    /** Event type sent to the observer when the storage is created and when it is disposed. */
    public static final int EVENT_CREATED = 0;
    public static final int EVENT_DISPOSED = 1;

    private SshAgentStorageObserver mObserver;

    public SshAgentStorage(SshAgentStorageObserver observer) {
        mObserver = observer;
        if (mObserver != null) {
            mObserver.onStateChanged(EVENT_CREATED);
        }
    }

    public void dispose() {
        if (mObserver != null) {
            mObserver.onStateChanged(EVENT_DISPOSED);
            mObserver = null;
        }
    }
}
