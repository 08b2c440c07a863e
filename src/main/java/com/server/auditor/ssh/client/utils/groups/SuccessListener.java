/*
 * Listener told, with no data, that an operation succeeded.
 */
package com.server.auditor.ssh.client.utils.groups;

public interface SuccessListener {
    void onSuccess();
}
