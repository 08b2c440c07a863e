/*
 * Shows a list of members with edit and back buttons, driven by the activity-scoped
 * CreateTeamPromotionViewModel. onViewCreated registers the fragment through
 * onInvitesErrorViewCreated and keeps the model as a CreateTeamNavigator. onMembersReady then
 * creates the adapter and wires the list and both buttons, and onMembersLoaded replaces the
 * adapter's items. The two callbacks must arrive in that order, because onMembersLoaded throws a
 * NullPointerException while no adapter exists. View lookups go through an id cache that
 * onDestroyView clears.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;
import com.server.auditor.ssh.client.fragments.hostngroups.SpacingItemDecoration;

import java.util.HashMap;
import java.util.List;

public final class InvitesNotSentFragment extends Fragment implements CreateTeamNavigator.MembersListener {
    private HashMap _$_findViewCache;
    /**
     * Assigned only in onMembersReady and null until then. Every access in onMembersLoaded depends
     * on it.
     */
    private InvitedMembersAdapter adapter;
    private CreateTeamNavigator viewModel;

    /**
     * Throws a NullPointerException if onViewCreated has not yet set the view model. The click
     * listeners call it lazily, at click time.
     */
    public static final CreateTeamNavigator getViewModel(InvitesNotSentFragment invitesNotSentFragment) {
        CreateTeamNavigator createTeamNavigator = invitesNotSentFragment.viewModel;
        if (createTeamNavigator != null) {
            return createTeamNavigator;
        }
        throw null;
    }

    /**
     * Returns null before the view exists. An id that is not found caches null and is searched
     * again on the next call.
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
     * Call this once per view: each call creates a new adapter, which drops any loaded items, and
     * adds one more spacing decoration to the list.
     */
    @Override
    public void onMembersReady() {
        // The dimension is resolved to whole pixels once and passed as the second argument of the
        // spacing decoration below.
        int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.team_entities_vertical_spacing);
        this.adapter = new InvitedMembersAdapter();
        RecyclerView recyclerView = (RecyclerView) _$_findCachedViewById(ViewIds.entered_members_emails);
        InvitedMembersAdapter invitedMembersAdapter = this.adapter;
        if (invitedMembersAdapter != null) {
            recyclerView.setAdapter(invitedMembersAdapter);
            ((RecyclerView) _$_findCachedViewById(ViewIds.entered_members_emails)).setItemAnimator(new DefaultItemAnimator());
            ((RecyclerView) _$_findCachedViewById(ViewIds.entered_members_emails)).addItemDecoration(new SpacingItemDecoration(0, dimensionPixelSize));
            ((RecyclerView) _$_findCachedViewById(ViewIds.entered_members_emails)).setLayoutManager(new LinearLayoutManager(requireContext()));
            ((MaterialButton) _$_findCachedViewById(ViewIds.edit_emails_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Both listeners fetch the view model when the click happens, so they work as
                    // long as onViewCreated ran before the click.
                    InvitesNotSentFragment.getViewModel(InvitesNotSentFragment.this).onEditInvitesClicked();
                }
            });
            ((AppCompatImageView) _$_findCachedViewById(ViewIds.back_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    InvitesNotSentFragment.getViewModel(InvitesNotSentFragment.this).onBackClicked();
                }
            });
            return;
        }
        throw null;
    }

    @Override
    public void onMembersLoaded(List<MemberItem> list) {
        // Replaces every item: it clears the list, adds the new list, then redraws. An empty list
        // leaves the screen empty, and a null list makes addAll throw.
        InvitedMembersAdapter invitedMembersAdapter = this.adapter;
        if (invitedMembersAdapter != null) {
            // Clearing first stops earlier loads from piling up. For example, loading [a, b] and
            // then [c] shows only c.
            invitedMembersAdapter.getItems().clear();
            invitedMembersAdapter = this.adapter;
            if (invitedMembersAdapter != null) {
                invitedMembersAdapter.getItems().addAll(list);
                invitedMembersAdapter = this.adapter;
                if (invitedMembersAdapter != null) {
                    // notifyDataSetChanged rebinds every row because no finer change information
                    // is tracked.
                    invitedMembersAdapter.notifyDataSetChanged();
                    return;
                }
                throw null;
            }
            throw null;
        }
        throw null;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.invites_not_sent_fragment_layout, viewGroup, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the cached views here stops them from outliving the destroyed view hierarchy.
        _$_clearFindViewByIdCache();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // This is the same view model instance the other fragments of this activity get, and the
        // fragment registers with it before keeping it.
        ViewModel model = new ViewModelProvider(requireActivity()).get(CreateTeamPromotionViewModel.class);
        ((CreateTeamPromotionViewModel) model).onInvitesErrorViewCreated(this);
        // This cast assumes CreateTeamPromotionViewModel implements CreateTeamNavigator; otherwise
        // it throws ClassCastException.
        this.viewModel = (CreateTeamNavigator) model;
    }
}
