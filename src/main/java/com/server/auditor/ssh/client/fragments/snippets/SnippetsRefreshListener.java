/*
 * One shared instance turns a swipe-to-refresh gesture into a call to the fragment's static
 * requestSync, so it holds no reference to any fragment.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class SnippetsRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public static final SnippetsRefreshListener INSTANCE = new SnippetsRefreshListener();

    private SnippetsRefreshListener() {
    }

    @Override
    public final void onRefresh() {
        SnippetsListFragment.requestSync();
    }
}
