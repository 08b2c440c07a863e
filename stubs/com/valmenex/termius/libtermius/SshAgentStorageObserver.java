// Stand-in for the maker's native libtermius SshAgentStorageObserver (not obtainable): told when
// the in-app SSH agent's key storage changes.
package com.valmenex.termius.libtermius;

public abstract class SshAgentStorageObserver {
    public abstract void onStateChanged(int eventType);
}
