/*
 * Single-method callback interface; implementers react when onAccessGranted is invoked.
 */
package com.server.auditor.ssh.client.helpers.access.callbacks;

public interface AccessGrantedListener {
    void onAccessGranted();
}
