/*
 * Sends each wizard analytics event at most once per holder: each tracking method checks its flag,
 * sets it, and only then sends the event. The flags start false unless passed to the four-argument
 * constructor. equals, hashCode and toString cover all four flags.
 */
package com.server.auditor.ssh.client.navigation;

import com.server.auditor.ssh.client.utils.analytics.Analytics;

public final class WizardAnalyticsSentFlagHolder {
    private boolean isWizardOpenedSent;

    /**
     * No tracking method here sets this flag; it is only stored, compared and printed.
     */
    private boolean isCreateTeamNameOpenedSent;

    private boolean isInviteMembersOpenedSent;

    private boolean isEmailsSent;

    public final void trackEmailsSent() {
        // The flag is set before the event is sent, so a repeated call does nothing even if the
        // first send threw.
        if (!isEmailsSent) {
            isEmailsSent = true;
            Analytics.getInstance().sendWizardEmailsSentEvent();
        }
    }

    public final void trackInviteMembersOpened() {
        if (!isInviteMembersOpenedSent) {
            isInviteMembersOpenedSent = true;
            Analytics.getInstance().sendWizardInviteMembersOpenedEvent();
        }
    }

    public final void trackWizardOpened() {
        if (!isWizardOpenedSent) {
            isWizardOpenedSent = true;
            Analytics.getInstance().sendWizardOpenedEvent();
        }
    }

    public WizardAnalyticsSentFlagHolder(boolean isWizardOpenedSent, boolean isCreateTeamNameOpenedSent, boolean isInviteMembersOpenedSent, boolean isEmailsSent) {
        this.isWizardOpenedSent = isWizardOpenedSent;
        this.isCreateTeamNameOpenedSent = isCreateTeamNameOpenedSent;
        this.isInviteMembersOpenedSent = isInviteMembersOpenedSent;
        this.isEmailsSent = isEmailsSent;
    }

    public WizardAnalyticsSentFlagHolder(boolean isWizardOpenedSent, boolean isCreateTeamNameOpenedSent, boolean isInviteMembersOpenedSent, boolean isEmailsSent, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // Each set mask bit replaces one argument with false: bit 1 the wizard flag, 2 the team
        // name flag, 4 the invite flag and 8 the emails flag. Mask 5 resets the wizard and invite
        // flags and keeps the other two.
        this((mask & 1) != 0 ? false : isWizardOpenedSent, (mask & 2) != 0 ? false : isCreateTeamNameOpenedSent, (mask & 4) != 0 ? false : isInviteMembersOpenedSent, (mask & 8) != 0 ? false : isEmailsSent);
    }

    public WizardAnalyticsSentFlagHolder() {
        // Mask 15 sets all four bits, so every flag starts false.
        this(false, false, false, false, 15, null);
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof WizardAnalyticsSentFlagHolder) {
                WizardAnalyticsSentFlagHolder other = (WizardAnalyticsSentFlagHolder) obj;
                if (isWizardOpenedSent == other.isWizardOpenedSent && isCreateTeamNameOpenedSent == other.isCreateTeamNameOpenedSent && isInviteMembersOpenedSent == other.isInviteMembersOpenedSent && isEmailsSent == other.isEmailsSent) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Maps each flag to 1 or 0 and folds them in declaration order with multiplier 31, as ((w*31 +
     * c)*31 + i)*31 + e. All true gives 30784 and all false gives 0.
     */
    public int hashCode() {
        boolean wizardOpened = this.isWizardOpenedSent;
        int wizardOpenedHash = 0;
        if (wizardOpened) {
            wizardOpenedHash = 1;
        }
        // emailsHash starts at 1 and is set to 0 below when the emails flag is false.
        int emailsHash = 1;
        int hash = wizardOpenedHash * 31;
        boolean createTeamNameOpened = this.isCreateTeamNameOpenedSent;
        int createTeamNameHash = 0;
        if (createTeamNameOpened) {
            createTeamNameHash = 1;
        }
        hash = (hash + createTeamNameHash) * 31;
        boolean inviteMembersOpened = this.isInviteMembersOpenedSent;
        int inviteMembersHash = 0;
        if (inviteMembersOpened) {
            inviteMembersHash = 1;
        }
        hash = (hash + inviteMembersHash) * 31;
        boolean emailsSent = this.isEmailsSent;
        if (!emailsSent) {
            emailsHash = 0;
        }
        return hash + emailsHash;
    }

    public String toString() {
        return "WizardAnalyticsSentFlagHolder(isWizardOpenedSent=" + this.isWizardOpenedSent + ", isCreateTeamNameOpenedSent=" + this.isCreateTeamNameOpenedSent + ", isInviteMembersOpenedSent=" + this.isInviteMembersOpenedSent + ", isEmailsSent=" + this.isEmailsSent + ")";
    }
}
