package com.server.auditor.ssh.client.fragments.hostngroups;

import android.view.View;

/** One group header of the breadcrumb row, with the id of its group (-1 for the root). */
public class PathItem {
    public static final int STATE_NORMAL = 0;
    public static final int STATE_HIGHLIGHTED = 1;

    private final View view;
    private final long groupId;

    public PathItem(View view, long groupId) {
        this.view = view;
        this.groupId = groupId;
    }

    public View getView() {
        return view;
    }

    public long getGroupId() {
        return groupId;
    }

    /** A highlighted header (a drag hovers over it) is drawn half transparent. */
    public void setState(int state) {
        view.setAlpha(state == STATE_HIGHLIGHTED ? 0.5f : 1f);
    }
}
