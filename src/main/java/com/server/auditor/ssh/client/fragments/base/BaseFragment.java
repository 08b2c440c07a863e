package com.server.auditor.ssh.client.fragments.base;

import android.view.View;

import com.server.auditor.ssh.client.R;

/**
 * The screens' base fragment under the names the editors call: their content goes into the
 * shared outer layout of {@link com.server.auditor.ssh.client.ui.base.BaseFragment}.
 */
public abstract class BaseFragment extends com.server.auditor.ssh.client.ui.base.BaseFragment {

    public View wrapContentView(View content) {
        return wrapInBaseLayout(content, R.layout.base_scroll_fragment_with_bg, R.dimen.layout_util_no_top_margin);
    }

    public View setupView(View content) {
        return wrapContentView(content);
    }

    public View wrapInLayout(View content, int layoutRes, int dimenRes) {
        return wrapInBaseLayout(content, layoutRes, dimenRes);
    }
}
