package com.server.auditor.ssh.client.navigation;

/**
 * The screen of the group-sharing flow (GroupSharingActivity), as GroupSharingViewModel drives it.
 */
public interface GroupSharingListener {
    /** Ends the flow as cancelled. */
    void onCancel();

    /** Ends the flow as done. */
    void onDone();

    void openLearnMore(String link);

    void showError(String message);

    /** The group is shared. */
    void showSuccess();

    /** Asks to share the group. */
    void showGroupSelection();

    /** Asks to move the hosts of chains into the group before sharing it. */
    void showMoveChains();

    /** Asks to move hosts from other groups that the group's chains use, then share. */
    void showMoveHosts();

    /** The hosts were moved into the group. */
    void showSharingFragment();
}
