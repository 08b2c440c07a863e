/*
 * Shows the group that was just shared as a one-item list, along with a done button that reports
 * back to the activity-scoped GroupSharingViewModel. The view model is fetched in onCreate.
 * onViewCreated then asks it to deliverGroupTo(this), which calls showSharedGroup with the stored
 * group, so the list and the button are set up during view creation. Found views are cached by id
 * until onDestroyView clears them.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupContainer;
import com.server.auditor.ssh.client.fragments.hostngroups.ItemType;
import com.server.auditor.ssh.client.fragments.hostngroups.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;

public final class GroupSharingSuccessFragment extends Fragment implements GroupSharingActionListener {
    private GroupSharingViewModel viewModel;
    private HashMap viewCache;

    /**
     * Throws NullPointerException if called before onCreate has assigned viewModel.
     */
    public static final GroupSharingViewModel getViewModel(GroupSharingSuccessFragment fragment) {
        GroupSharingViewModel groupSharingViewModel = fragment.viewModel;
        if (groupSharingViewModel == null) {
            throw null;
        }
        return groupSharingViewModel;
    }

    private final void displayGroup(GroupDBModel groupDBModel) {
        ArrayList<ItemType> arrayList = new ArrayList<>();
        // deliverGroupTo passes the view model's own group object, so this flag change is also
        // visible to anything else that reads that view model's group.
        groupDBModel.setShared(true);
        arrayList.add(new GroupContainer(groupDBModel));
        // The dimension resource is converted to whole pixels and used as the spacing for the
        // list's decoration.
        int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.team_entities_vertical_spacing);
        HostGroupAdapter hostGroupAdapter = new HostGroupAdapter(arrayList);
        ((RecyclerView) getCachedView(ViewIds.group_list_view)).addItemDecoration(new SpacingItemDecoration(0, dimensionPixelSize));
        ((RecyclerView) getCachedView(ViewIds.group_list_view)).setLayoutManager(new LinearLayoutManager(requireActivity()));
        ((RecyclerView) getCachedView(ViewIds.group_list_view)).setAdapter(hostGroupAdapter);
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override // com.server.auditor.ssh.client.navigation.GroupSharingActionListener
    public void showSharedGroup(GroupDBModel groupDBModel) {
        // The list is filled before the done handler is attached. Both need the inflated view, so
        // showSharedGroup may only be called once onCreateView has returned one.
        displayGroup(groupDBModel);
        ((MaterialButton) getCachedView(ViewIds.done_button)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                GroupSharingSuccessFragment.getViewModel(GroupSharingSuccessFragment.this).onDoneClicked();
            }
        });
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Scoping to the activity returns the GroupSharingViewModel instance shared by that
        // activity's fragments, so the group set through its init methods is available here.
        this.viewModel = new ViewModelProvider(requireActivity()).get(GroupSharingViewModel.class);
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.group_sharing_success_fragment_layout, viewGroup, false);
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        GroupSharingViewModel groupSharingViewModel = this.viewModel;
        if (groupSharingViewModel != null) {
            // deliverGroupTo throws NullPointerException when the view model has no group, so one
            // of its init methods must have run before this view is created.
            groupSharingViewModel.deliverGroupTo(this);
        } else {
            throw null;
        }
    }

    public View getCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view != null) {
            return view;
        }
        View view2 = getView();
        if (view2 == null) {
            return null;
        }
        View findViewById = view2.findViewById(id);
        this.viewCache.put(Integer.valueOf(id), findViewById);
        return findViewById;
    }
}
