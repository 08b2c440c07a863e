package com.server.auditor.ssh.client.ui.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Base fragment that puts a screen's content into a shared outer layout.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Inflates layoutRes and adds content into it, with the top margin given by dimenRes.
     */
    public View wrapInBaseLayout(View content, int layoutRes, int dimenRes) {
        ViewGroup base = (ViewGroup) LayoutInflater.from(content.getContext()).inflate(layoutRes, null, false);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.topMargin = getResources().getDimensionPixelSize(dimenRes);
        base.addView(content, params);
        return base;
    }
}
