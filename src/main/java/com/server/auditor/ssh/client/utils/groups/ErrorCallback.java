/*
 * Callback handed the throwable that made an operation fail.
 */
package com.server.auditor.ssh.client.utils.groups;

public interface ErrorCallback {
    void onError(Throwable throwable);
}
