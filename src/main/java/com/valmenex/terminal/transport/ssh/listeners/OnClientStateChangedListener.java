package com.valmenex.terminal.transport.ssh.listeners;

/** State of an SSH client: connected (after authentication, and again when its shell opens), closed, or failed. */
public interface OnClientStateChangedListener {
    void onConnected();

    void onDisconnected();

    void onFailed(Exception e);
}
