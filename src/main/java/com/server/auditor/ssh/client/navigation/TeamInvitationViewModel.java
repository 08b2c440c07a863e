/*
 * Holds the invitee email that the screens of one activity share; it is an empty string until
 * setEmail is called.
 */
package com.server.auditor.ssh.client.navigation;

import androidx.lifecycle.ViewModel;

public final class TeamInvitationViewModel extends ViewModel {
    private String email = "";

    public final void setEmail(String str) {
        this.email = str;
    }

    public final String getEmail() {
        return this.email;
    }
}
