/*
 * Single-method view callback that receives an email string to show.
 */
package com.server.auditor.ssh.client.navigation;

public interface ShowEmailView {
    void showEmail(String str);
}
