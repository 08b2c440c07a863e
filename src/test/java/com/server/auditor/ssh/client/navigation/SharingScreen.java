package com.server.auditor.ssh.client.navigation;

import static testsupport.MainLooper.waitFor;

import java.util.ArrayList;
import java.util.List;

/** Stands for the group-sharing screen: records what GroupSharingViewModel asks it to show, in order. */
public class SharingScreen implements GroupSharingListener {
    public final List<String> shown = new ArrayList<>();

    @Override public void onCancel() { shown.add("cancel"); }
    @Override public void onDone() { shown.add("done"); }
    @Override public void openLearnMore(String link) { shown.add("learn more"); }
    @Override public void showError(String message) { shown.add("error " + message); }
    @Override public void showSuccess() { shown.add("shared"); }
    @Override public void showGroupSelection() { shown.add("confirm sharing"); }
    @Override public void showMoveChains() { shown.add("confirm moving"); }
    @Override public void showMoveHosts() { shown.add("confirm moving hosts"); }
    @Override public void showSharingFragment() { shown.add("moved"); }

    /** Shares the group from the screen: it asks to confirm, the Share button runs the pending action. */
    public void share(long groupId) {
        GroupSharingViewModel viewModel = new GroupSharingViewModel();
        viewModel.init(this, groupId);
        waitFor(() -> shown.contains("confirm sharing"));
        viewModel.runSecondaryAction();
        waitFor(() -> shown.contains("shared"));
    }
}
