/*
 * SwipeRefreshLayout whose pull-to-refresh check looks at several chosen descendants instead of
 * one child. setSwipeableChildren resolves view ids inside this layout. canChildScrollUp then
 * checks the shown ones, letting the refresh gesture start when any of them sits at its top.
 * Touch-intercept requests from children go straight to the parent.
 */
package com.server.auditor.ssh.client.fragments.containers;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * Entries are null when an id was not found, and canChildScrollUp skips those as well as
     * hidden views.
     */
    private View[] swipeableViews;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        // Returning true blocks the refresh gesture, so with no children set, or none shown,
        // refresh never starts. For example, with list A shown and scrolled down and list B shown
        // at its top, A gives true and B gives false. The loop stops there, and false lets the
        // pull start.
        if (swipeableViews != null && swipeableViews.length > 0) {
            boolean canScrollUp = true;
            for (View view : swipeableViews) {
                if (view != null && view.isShown()) {
                    canScrollUp = canScrollUp(view);
                    if (!canScrollUp) {
                        break;
                    }
                }
            }

            return canScrollUp;
        } else {
            return true;
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // super is not called, so SwipeRefreshLayout's own handling of the request is bypassed and
        // the request only reaches the ancestors.
        getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    /**
     * Set children on which the swipe action will be handled in case of scroll all children above
     * should not be scrolled up.
     *
     * @param childrenRes variable list of children resources
     */
    public void setSwipeableChildren(int... childrenRes) {
        // The array is rebuilt on every call, replacing earlier children. Ids are looked up among
        // this layout's descendants, so this must be called after they are inflated.
        swipeableViews = new View[childrenRes.length];
        for (int i = 0; i < childrenRes.length; i++) {
            swipeableViews[i] = findViewById(childrenRes[i]);
        }
    }

    private static boolean canScrollUp(View view) {
        final boolean canScrollUp;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // -1 asks whether the view can still scroll toward its top.
            return view.canScrollVertically(-1);
        } else {
            if (view instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) view;
                // For lists on older levels, a list counts as scrolled when the first visible row
                // is past index 0 or the first child's top sits above the top padding. An empty
                // list counts as at the top.
                canScrollUp = absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0
                        || absListView.getChildAt(0)
                        .getTop() < absListView.getPaddingTop());
            } else {
                // Other views count as scrolled when their vertical scroll offset is above 0.
                canScrollUp = view.getScrollY() > 0;
            }
        }

        return canScrollUp;
    }
}
