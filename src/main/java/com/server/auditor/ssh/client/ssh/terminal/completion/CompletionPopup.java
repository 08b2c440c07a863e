package com.server.auditor.ssh.client.ssh.terminal.completion;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * The list of completions shown over the top of the terminal, at most a few rows high.
 */
public class CompletionPopup {

    private static final int MAX_VISIBLE_ITEMS = 4;

    private final PopupWindow mWindow;
    private final ListView mListView;

    public CompletionPopup(Context context, CompletionAdapter adapter) {
        mListView = new ListView(context);
        mListView.setAdapter(adapter);
        mWindow = new PopupWindow(mListView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        mWindow.setFocusable(false);
        mWindow.setOutsideTouchable(true);
    }

    public boolean isShowing() {
        return mWindow.isShowing();
    }

    public void dismiss() {
        mWindow.dismiss();
    }

    public ListView getListView() {
        return mListView;
    }

    /** Shows as many rows as there are completions (up to a few) at the top of the anchor. */
    public void show(int count, View anchor) {
        if (count <= 0) {
            dismiss();
            return;
        }
        int rowHeight = (int) (40 * anchor.getResources().getDisplayMetrics().density);
        mWindow.setHeight(Math.min(count, MAX_VISIBLE_ITEMS) * rowHeight);
        if (mWindow.isShowing()) {
            mWindow.update(anchor, 0, -anchor.getHeight(), anchor.getWidth(), mWindow.getHeight());
        } else {
            mWindow.setWidth(anchor.getWidth());
            mWindow.showAsDropDown(anchor, 0, -anchor.getHeight());
        }
    }
}
