/*
 * Shows the result of moving hosts into a group. onCreate fetches the activity-scoped
 * GroupSharingViewModel, and onViewCreated passes this fragment to deliverHostsOrEmpty.
 * showSuccess then writes a subtitle with the group name in bold, lists every moved host and sends
 * Done clicks back to the view model. Views are looked up through an id cache that onDestroyView
 * clears.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valmenex.terminal.utils.CustomTypefaceSpan;
import com.google.android.material.button.MaterialButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.hostngroups.HostContainer;
import com.server.auditor.ssh.client.fragments.hostngroups.ItemType;
import com.server.auditor.ssh.client.fragments.hostngroups.SpacingItemDecoration;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class MoveChainHostsSuccessFragment extends Fragment
    implements MoveHostsSuccessView {
    private GroupSharingViewModel viewModel;
    private HashMap _$_findViewCache;

    public void _$_clearFindViewByIdCache() {
        HashMap hashMap = this._$_findViewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }
    public void showSuccess(GroupDBModel group, List<? extends Host> movedHosts) {
        int size;
        int length;
        SpannableStringBuilder spn = new SpannableStringBuilder();
        // More than one host picks the plural wording; one host and an empty list both get the
        // singular wording.
        if (movedHosts.size() > 1) {
            spn.append((CharSequence)getString(R.string.group_sharing_host_moving_done_subtitle_many));
        } else {
            spn.append((CharSequence)getString(R.string.group_sharing_host_moving_done_subtitle_one));
        }
        spn.append(" ");
        // Records where the title begins so only the title is bolded. An 18-character subtitle
        // plus a space puts a 7-character title at [19, 26).
        length = spn.length();
        spn.append(group.getTitle());
        size = spn.length();
        spn.setSpan(new CustomTypefaceSpan("circularstd_bold", androidx.core.content.res.ResourcesCompat.getFont(requireContext(), R.font.circular_std_bold)), length, size, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The space and the second message part are appended after the span is set. With
        // exclusive-exclusive flags, text added at the span's end is not bolded.
        spn.append(" ");
        spn.append((CharSequence)getString(R.string.group_sharing_message_part2));
        ((AppCompatTextView)_$_findCachedViewById(ViewIds.subtitle_text)).setText((CharSequence)spn, TextView.BufferType.SPANNABLE);
        ArrayList<ItemType> items = new ArrayList<>();
        // One HostContainer per moved host, in the list's order.
        Iterator<? extends Host> hostIterator = movedHosts.iterator();
        while (hostIterator.hasNext()) {
            items.add(new HostContainer(hostIterator.next()));
        }
        HostGroupAdapter adapter = new HostGroupAdapter(items);
        int spacingResId = R.dimen.team_entities_vertical_spacing;
        // The spacing dimension in whole pixels, passed as the decoration's second argument.
        int verticalDecorationSpacing = this.getResources().getDimensionPixelSize(spacingResId);
        ((RecyclerView)_$_findCachedViewById(ViewIds.group_list_view)).addItemDecoration(new SpacingItemDecoration(0, verticalDecorationSpacing));
        ((RecyclerView)_$_findCachedViewById(ViewIds.group_list_view)).setLayoutManager(new LinearLayoutManager(requireActivity()));
        ((RecyclerView)_$_findCachedViewById(ViewIds.group_list_view)).setAdapter(adapter);
        ((MaterialButton)_$_findCachedViewById(ViewIds.done_button)).setOnClickListener((View.OnClickListener) (v) -> viewModel.onDoneClicked());
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so fragments of the same activity that ask for this class get
        // the same instance.
        this.viewModel = new androidx.lifecycle.ViewModelProvider(requireActivity()).get(GroupSharingViewModel.class);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.move_chain_hosts_success_fragment_layout, container, false);
    }

    public void onDestroyView() {
        super.onDestroyView();
        this._$_clearFindViewByIdCache();
    }

   
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GroupSharingViewModel groupSharingViewModel = this.viewModel;
        if(groupSharingViewModel==null){
            // throw null raises a NullPointerException if onCreate did not assign the view model.
            throw null;
        }
        // The fragment is handed over only after its view exists, so showSuccess can fill views
        // found through the cache.
        groupSharingViewModel.deliverHostsOrEmpty(this);
    }

    /**
     * Looks up each id once in the current root view and caches it. It returns null while the
     * fragment has no view.
     */
    public View _$_findCachedViewById(int id) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }
        View view = (View)this._$_findViewCache.get(Integer.valueOf(id));
        if (view == null) {
            View rootView = this.getView();
            if (rootView == null) {
                return null;
            }

            view = rootView.findViewById(id);
            this._$_findViewCache.put(Integer.valueOf(id), view);
        }

        return view;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    static {
        new MoveChainHostsSuccessFragment.Companion(null);
    }
}
