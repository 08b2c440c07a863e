/*
 * Callbacks through which an invite screen reports user choices, edits to the email list, and
 * retry or error events.
 */
package com.server.auditor.ssh.client.navigation;

public interface InviteActionsListener {
    void onAccepted();
    void onRejected();
    void onCleared();
    void onEmailAdded(String email);
    void onEmailRemoved(String email);
    void onDone();
    void onRetry();
    void onHide();
    void onError();
}
