/*
 * Shows the team-trial-expired screen, with a shared groups list and a team members list.
 * onViewCreated takes a TermiusTrialExpiredViewModel from the activity's ViewModelProvider, so
 * fragments of the same activity share one instance, and attaches this fragment as its ListView.
 * The show and hide methods of that interface toggle visibility of views found through a
 * per-fragment id cache. setupRecyclerViews creates both adapters, so it has to run before
 * showSharedGroups or showTeamMembers.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupContainer;
import com.server.auditor.ssh.client.fragments.hostngroups.SpacingItemDecoration;

import java.util.HashMap;
import java.util.List;

public final class TeamTrialExpiredFragment extends Fragment implements UpdateInfoView.ListView {

    /**
     * Maps view ids, as boxed Integer keys, to views found under the fragment's root.
     * findCachedViewById fills it lazily, and onDestroyView empties it.
     */
    private HashMap viewCache;

    /**
     * Declared as UpdateInfoView, but assigned the activity-scoped TermiusTrialExpiredViewModel in
     * onViewCreated.
     */
    private UpdateInfoView viewModel;

    private SharedGroupsAdapter sharedGroupsAdapter;

    private ExpiredMembersAdapter teamMembersAdapter;

    @Override
    public void hideThankYouText() {
        AppCompatTextView thankYouForTrying = (AppCompatTextView) findCachedViewById(ViewIds.thank_you_for_trying_team);
        // This method, like every show and hide method here, must only be called while the
        // fragment's view exists, because findCachedViewById returns null otherwise.
        thankYouForTrying.setVisibility(View.GONE);
    }

    @Override
    public void hideSharedGroupsSubtitle() {
        AppCompatTextView shareGroupsSubtitle = (AppCompatTextView) findCachedViewById(ViewIds.shared_groups_subtitle);
        shareGroupsSubtitle.setVisibility(View.GONE);
    }

    @Override
    public void hideSharedGroupsList() {
        RecyclerView sharedGroupsList = (RecyclerView) findCachedViewById(ViewIds.shared_groups_list);
        sharedGroupsList.setVisibility(View.GONE);
    }

    @Override
    public void showSharedGroupsProgress() {
        ProgressWheel progress = (ProgressWheel) findCachedViewById(ViewIds.shared_groups_fetching_progress);
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void showSharedGroupsError() {
        AppCompatTextView error = (AppCompatTextView) findCachedViewById(ViewIds.shared_groups_error);
        error.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSharedGroupsProgress() {
        ProgressWheel progress = (ProgressWheel) findCachedViewById(ViewIds.shared_groups_fetching_progress);
        progress.setVisibility(View.GONE);
    }

    @Override
    public void showTeamMembersProgress() {
        ProgressWheel progress = (ProgressWheel) findCachedViewById(ViewIds.team_members_fetching_progress);
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void showTeamMembersError() {
        AppCompatTextView error = (AppCompatTextView) findCachedViewById(ViewIds.team_members_error);
        error.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideTeamMembersList() {
        RecyclerView teamMembersList = (RecyclerView) findCachedViewById(ViewIds.team_members_list);
        teamMembersList.setVisibility(View.GONE);
    }

    @Override
    public void hideTeamMembersSubtitle() {
        AppCompatTextView teamMembersInTeamSubtitle = (AppCompatTextView) findCachedViewById(ViewIds.team_members_subtitle);
        teamMembersInTeamSubtitle.setVisibility(View.GONE);
    }

    @Override
    public void hideTeamMembersProgress() {
        ProgressWheel progress = (ProgressWheel) findCachedViewById(ViewIds.team_members_fetching_progress);
        progress.setVisibility(View.GONE);
    }

    @Override
    public void setupRecyclerViews() {
        // One spacing dimension is read once and given to the decorations of both lists.
        int spacing = getResources().getDimensionPixelSize(R.dimen.team_entities_vertical_spacing);
        sharedGroupsAdapter = new SharedGroupsAdapter(null, 1, null);
        teamMembersAdapter = new ExpiredMembersAdapter();
        ((RecyclerView) findCachedViewById(ViewIds.shared_groups_list)).addItemDecoration(new SpacingItemDecoration(0, spacing));
        ((RecyclerView) findCachedViewById(ViewIds.shared_groups_list)).setLayoutManager(new LinearLayoutManager(requireContext()));
        RecyclerView sharedGroupsList = (RecyclerView) findCachedViewById(ViewIds.shared_groups_list);
        sharedGroupsList.setAdapter(sharedGroupsAdapter);
        ((RecyclerView) findCachedViewById(ViewIds.team_members_list)).setLayoutManager(new LinearLayoutManager(requireContext()));
        ((RecyclerView) findCachedViewById(ViewIds.team_members_list)).addItemDecoration(new SpacingItemDecoration(0, spacing));
        RecyclerView teamMembersList = (RecyclerView) findCachedViewById(ViewIds.team_members_list);
        teamMembersList.setAdapter(teamMembersAdapter);
    }

    @Override
    public void showTeamMembers(List<MemberItem> members) {
        // The adapter's own member list is cleared and refilled in place, then a full refresh
        // redraws every row. Passing that same list in as members would empty it before the copy.
        teamMembersAdapter.getMembers().clear();
        teamMembersAdapter.getMembers().addAll(members);
        teamMembersAdapter.notifyDataSetChanged();
    }

    @Override
    public void showSharedGroups(List<GroupContainer> groups) {
        sharedGroupsAdapter.setGroups(groups);
        sharedGroupsAdapter.notifyDataSetChanged();
    }

    @Override
    public void showBackgroundFragment() {
        // The transaction runs on the child fragment manager, so the new PremiumPlanFragment lives
        // in this fragment's R.id.background container and goes away with it. The fade animations
        // play on the swap, and commit schedules the transaction rather than running it at once.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fade_enter, R.anim.fragment_fade_exit);
        transaction.replace(R.id.background, new PremiumPlanFragment());
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is inflated with attachToRoot false, because a fragment returns its view
        // unattached for the framework to add.
        return inflater.inflate(R.layout.team_trial_expired_plan_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached views belong to the old hierarchy. Clearing them makes lookups after the next
        // onCreateView search the new root instead of reusing destroyed views.
        clearFindViewByIdCache();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewModelProvider viewModelProvider = new ViewModelProvider(this.requireActivity());
        viewModel = viewModelProvider.get(TermiusTrialExpiredViewModel.class);
        viewModel.attachView(this);
    }

    public void clearFindViewByIdCache() {
        HashMap cache = viewCache;
        if (cache != null) {
            cache.clear();
        }

    }

    public View findCachedViewById(int viewId) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }

        // A miss triggers a search from the root, and the result is stored even when it is null.
        // Because a stored null reads as a miss, an id absent from the layout is searched again on
        // every call.
        View cachedView = (View) viewCache.get(viewId);
        if (cachedView == null) {
            View root = this.getView();
            // Before onCreateView or after onDestroyView there is no root, so null is returned and
            // nothing is cached.
            if (root == null) {
                return null;
            }

            cachedView = root.findViewById(viewId);
            viewCache.put(viewId, cachedView);
        }

        return cachedView;
    }
}
