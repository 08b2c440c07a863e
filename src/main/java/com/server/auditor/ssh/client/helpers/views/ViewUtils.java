package com.server.auditor.ssh.client.helpers.views;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/** Helpers for placing views. */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** Makes {@code view} a child of {@code group}, moving it from another parent; null is ignored. */
    public static void attachView(View view, ViewGroup group) {
        if (view == null || view.getParent() == group) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        group.addView(view);
    }
}
