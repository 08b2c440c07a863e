/*
 * Error screen of the create-team flow, wired to the activity-scoped CreateTeamPromotionViewModel.
 * onViewCreated first registers the fragment through onUnknownErrorViewCreated and then stores the
 * model. initErrorView binds the retry button to onRetryClicked and the close icon to
 * onCloseClicked. Views come from an id-keyed cache that onDestroyView empties, so nothing
 * outlives the view hierarchy it was found in.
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

public final class CreateTeamOopsErrorFragment extends Fragment implements CreateTeamNavigator.ErrorListener {
    /**
     * Maps a view id to its View, only for the hierarchy that currently exists.
     */
    private HashMap viewCache;
    private CreateTeamNavigator viewModel;

    public static final CreateTeamNavigator getViewModel(CreateTeamOopsErrorFragment fragment) {
        CreateTeamNavigator createTeamNavigator = fragment.viewModel;
        if (createTeamNavigator != null) {
            return createTeamNavigator;
        }
        // Reached only if the model is requested before onViewCreated stores it; this raises a
        // NullPointerException.
        throw null;
    }

    @Override
    public void initErrorView() {
        ((MaterialButton) findCachedView(ViewIds.retry_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // getViewModel is evaluated per click, so the field only has to be set by the time
                // the user taps.
                getViewModel(CreateTeamOopsErrorFragment.this).onRetryClicked();
            }
        });
        ((AppCompatImageView) findCachedView(ViewIds.close_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                getViewModel(CreateTeamOopsErrorFragment.this).onCloseClicked();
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
        // Drops views from the destroyed hierarchy so a new view never receives them.
        clearViewCache();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The activity scope means this is the same model the other create-team fragments use.
        androidx.lifecycle.ViewModel model = new androidx.lifecycle.ViewModelProvider(requireActivity()).get(CreateTeamPromotionViewModel.class);
        ((CreateTeamPromotionViewModel) model).onUnknownErrorViewCreated((CreateTeamNavigator.ErrorListener) this);
        // Assigned after registration, so getViewModel must not be called synchronously during
        // onUnknownErrorViewCreated.
        this.viewModel = (CreateTeamNavigator) model;
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Returns null without a root view. A miss queries findViewById and caches the result, and a
     * cached null is retried on the next call.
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
