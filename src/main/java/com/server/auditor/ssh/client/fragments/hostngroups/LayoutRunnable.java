/*
 * Runnable that attaches its GroupPathView to the captured container, so the attach can be posted
 * and run later.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.view.ViewGroup;

public final class LayoutRunnable implements Runnable {
    private final GroupPathView groupPathView;
    private final ViewGroup container;

    @Override
    public final void run() {
        this.groupPathView.attachTo(this.container);
    }

    public LayoutRunnable(GroupPathView groupPathView, ViewGroup container) {
        this.groupPathView = groupPathView;
        this.container = container;
    }
}
