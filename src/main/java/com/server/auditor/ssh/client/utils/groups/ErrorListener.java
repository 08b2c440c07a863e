/*
 * Listener handed the error that ended an operation.
 */
package com.server.auditor.ssh.client.utils.groups;

public interface ErrorListener {
    void onError(Throwable error);
}
