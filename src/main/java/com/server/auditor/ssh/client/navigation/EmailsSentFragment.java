/*
 * Screen in the team-creation flow that inflates its layout and then, in onViewCreated, fetches
 * the activity-scoped CreateTeamPromotionViewModel. It registers itself through
 * onSuccessViewCreated and keeps the model as a CreateTeamNavigator. When onDismiss is called, it
 * wires the done button to the navigator's onDoneClicked. View lookups go through a per-fragment
 * id cache that onDestroyView empties.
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

public final class EmailsSentFragment extends Fragment implements CreateTeamNavigator.DismissListener {
    /**
     * Maps view ids to found views so repeated lookups skip findViewById. It is created lazily and
     * emptied in onDestroyView so views from a destroyed hierarchy are not returned.
     */
    private HashMap _$_findViewCache;
    private CreateTeamNavigator viewModel;

    /**
     * Static accessor used by the click listener; it throws a NullPointerException if called
     * before onViewCreated has set the field.
     */
    public static final CreateTeamNavigator getViewModel(EmailsSentFragment emailsSentFragment) {
        CreateTeamNavigator createTeamNavigator = emailsSentFragment.viewModel;
        if (createTeamNavigator != null) {
            return createTeamNavigator;
        }
        throw null;
    }

    /**
     * Returns null while the fragment has no view. An id that is not found is stored as null, so
     * it is searched again on the next call.
     */
    public View _$_findCachedViewById(int i) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }
        View view = (View) this._$_findViewCache.get(Integer.valueOf(i));
        if (view == null) {
            View view2 = getView();
            if (view2 == null) {
                return null;
            }
            view = view2.findViewById(i);
            this._$_findViewCache.put(Integer.valueOf(i), view);
        }
        return view;
    }

    public void _$_clearFindViewByIdCache() {
        HashMap hashMap = this._$_findViewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * The done button gets its listener only here, so it does nothing until onDismiss runs. The
     * view model is read when the click happens.
     */
    @Override
    public void onDismiss() {
        ((MaterialButton) _$_findCachedViewById(ViewIds.done_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                EmailsSentFragment.getViewModel(EmailsSentFragment.this).onDoneClicked();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.emails_sent_fragment_layout, viewGroup, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _$_clearFindViewByIdCache();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Scoping the provider to requireActivity gives every fragment of this activity the same
        // view model instance. Registration happens before the field is assigned.
        ViewModel model = new ViewModelProvider(requireActivity()).get(CreateTeamPromotionViewModel.class);
        ((CreateTeamPromotionViewModel) model).onSuccessViewCreated(this);
        // This cast assumes CreateTeamPromotionViewModel implements CreateTeamNavigator; otherwise
        // it throws ClassCastException.
        this.viewModel = (CreateTeamNavigator) model;
    }
}
