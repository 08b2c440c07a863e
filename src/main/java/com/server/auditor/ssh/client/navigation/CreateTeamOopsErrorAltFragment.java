/*
 * Error screen with retry and close buttons that reports to the activity-scoped
 * DowngradeToPersonalViewModel rather than to the create-team flow. In onViewCreated it first
 * registers itself as the OnRetryCallback and then stores the model as a DowngradeContract.
 * initRetryView binds retry to onRetryClicked and the close icon to onCancelClicked. Views are
 * looked up through an id-keyed cache that is emptied in onDestroyView.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;

import java.util.HashMap;

public final class CreateTeamOopsErrorAltFragment extends Fragment implements DowngradeContract.OnRetryCallback {
    /**
     * Maps a view id to its View. It is created on first lookup and is valid only for the current
     * view hierarchy.
     */
    private HashMap viewCache;
    private DowngradeContract viewModel;

    public static final DowngradeContract getViewModel(CreateTeamOopsErrorAltFragment fragment) {
        DowngradeContract downgradeContract = fragment.viewModel;
        if (downgradeContract != null) {
            return downgradeContract;
        }
        // This is reached only before onViewCreated has stored the model; throw null raises a
        // NullPointerException.
        throw null;
    }

    @Override
    public void initRetryView() {
        ((MaterialButton) findCachedView(ViewIds.retry_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The model is resolved when the click happens, so this works even if
                // initRetryView runs inside onOptionTwoSelected, before viewModel is assigned.
                getViewModel(CreateTeamOopsErrorAltFragment.this).onRetryClicked();
            }
        });
        ((AppCompatImageView) findCachedView(ViewIds.close_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                getViewModel(CreateTeamOopsErrorAltFragment.this).onCancelClicked();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        return inflater.inflate(R.layout.create_team_oops_error_fragment_layout, viewGroup, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this, a recreated view would be served stale views from the destroyed hierarchy.
        clearViewCache();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The provider is scoped to the activity, so every fragment of that activity gets the same
        // model instance.
        androidx.lifecycle.ViewModel model = new androidx.lifecycle.ViewModelProvider(requireActivity()).get(DowngradeToPersonalViewModel.class);
        ((DowngradeToPersonalViewModel) model).onOptionTwoSelected((DowngradeContract.OnRetryCallback) this);
        this.viewModel = (DowngradeContract) model;
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Returns null while there is no root view, that is before onCreateView or after
     * onDestroyView. A null lookup result is stored, but a null entry reads as a miss, so it is
     * looked up again on the next call.
     */
    public View findCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view == null) {
            View rootView = getView();
            if (rootView == null) {
                return null;
            }
            view = rootView.findViewById(i);
            this.viewCache.put(Integer.valueOf(i), view);
        }
        return view;
    }
}
