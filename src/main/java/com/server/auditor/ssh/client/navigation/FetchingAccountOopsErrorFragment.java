/*
 * Shows the generic-error screen for account fetching, with a retry button. onViewCreated takes
 * the activity-scoped presenter, hands itself to handleOopsError, and then stores the presenter.
 * When that presenter calls onRetry, taps on the retry button go to the presenter's retry. A cache
 * of views found by id speeds up lookups and is cleared when the view is destroyed.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;

import java.util.HashMap;

public final class FetchingAccountOopsErrorFragment extends Fragment implements FetchingAccountPresenter.OopsErrorListener {
    private FetchingAccountPresenter viewModel;
    private HashMap viewCache;

    /**
     * Used by the click handler to read viewModel; throws NullPointerException if onViewCreated
     * has not yet assigned it.
     */
    public static final FetchingAccountPresenter getViewModel(FetchingAccountOopsErrorFragment fetchingAccountOopsErrorFragment) {
        FetchingAccountPresenter fetchingAccountPresenter = fetchingAccountOopsErrorFragment.viewModel;
        if (fetchingAccountPresenter != null) {
            return fetchingAccountPresenter;
        }
        throw null;
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void onRetry() {
        ((MaterialButton) findCachedViewById(ViewIds.retry_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The presenter is fetched at tap time, after onViewCreated has finished and
                // assigned it, even though the listener may be set during handleOopsError.
                getViewModel(FetchingAccountOopsErrorFragment.this).retry();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fetching_account_oops_error_fragment_layout, viewGroup, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Activity scope means this fragment and its fetching-account siblings all receive one
        // shared presenter instance.
        ViewModel presenter = new ViewModelProvider(requireActivity()).get(ExpiredScreenPresenter.class);
        ((ExpiredScreenPresenter) presenter).handleOopsError(this);
        this.viewModel = (FetchingAccountPresenter) presenter;
    }

    /**
     * Caches each id's view after the first search of the current hierarchy and returns null when
     * no view exists. A stored null is treated as a miss, so a view that was missing is searched
     * for again on the next call.
     */
    public View findCachedViewById(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view == null) {
            View view2 = getView();
            if (view2 == null) {
                return null;
            }
            View findViewById = view2.findViewById(i);
            this.viewCache.put(Integer.valueOf(i), findViewById);
            view = findViewById;
        }
        return view;
    }
}
