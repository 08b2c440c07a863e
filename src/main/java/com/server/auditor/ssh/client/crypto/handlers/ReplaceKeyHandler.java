/*
 * Secret-key handler that passes each key it receives to replaceKey on the AppPreferences2
 * singleton.
 */
package com.server.auditor.ssh.client.crypto.handlers;

import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.crypto.SecretKeyHandler;

import javax.crypto.SecretKey;

public class ReplaceKeyHandler implements SecretKeyHandler {

    @Override
    public void handle(SecretKey key) {
        AppPreferences2.getInstance().replaceKey(key);
    }
}
