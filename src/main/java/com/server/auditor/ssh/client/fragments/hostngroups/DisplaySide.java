package com.server.auditor.ssh.client.fragments.hostngroups;

/** The side a SwivelCheckView shows: its icon (front) or its check mark (back). */
public enum DisplaySide {
    FRONT(0),
    BACK(1);

    public final int viewFlipperChildIndex;

    DisplaySide(int viewFlipperChildIndex) {
        this.viewFlipperChildIndex = viewFlipperChildIndex;
    }

    public int getViewFlipperChildIndex() {
        return viewFlipperChildIndex;
    }
}
