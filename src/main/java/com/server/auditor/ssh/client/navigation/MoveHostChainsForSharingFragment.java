/*
 * Shows the prompt that asks to move chained hosts into a group before sharing it, and forwards
 * the user's choice to the activity-scoped GroupSharingViewModel. The view model is fetched in
 * onCreate. onViewCreated then calls deliverHostLists with this fragment as the HostsMoveListener,
 * and showSharingPrompt receives the group and two host lists, then fills the title, two styled
 * messages, both lists and the subtitle, and wires the buttons. The move-and-share button, the
 * cancel button and the learn-more link each call back into the view model at tap time. View
 * lookups go through a cache that onDestroyView empties.
 */
package com.server.auditor.ssh.client.navigation;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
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
import com.server.auditor.ssh.client.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MoveHostChainsForSharingFragment extends Fragment implements HostsMoveListener {
    static {
        new Companion(null);
    }

    private GroupSharingViewModel viewModel;
    private HashMap viewCache;

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Static accessor used by the click handlers; throws NullPointerException if viewModel is
     * unset, but onCreate assigns it before any view exists.
     */
    public static final GroupSharingViewModel getViewModel(MoveHostChainsForSharingFragment moveHostChainsForSharingFragment) {
        GroupSharingViewModel groupSharingViewModel = moveHostChainsForSharingFragment.viewModel;
        if (groupSharingViewModel != null) {
            return groupSharingViewModel;
        }
        throw null;
    }

    /**
     * Wraps each Host in a HostContainer item and shows the items in the hosts RecyclerView, using
     * a vertical linear layout and a spacing decoration built from a dimension resource in pixels.
     * An empty list gives an empty adapter.
     */
    private final void setupHostsList(List<? extends Host> list) {
        ArrayList<ItemType> arrayList = new ArrayList<>();
        for (Host hostContainer : list) {
            arrayList.add(new HostContainer(hostContainer));
        }
        HostGroupAdapter hostGroupAdapter = new HostGroupAdapter(arrayList);
        int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.team_entities_vertical_spacing);
        ((RecyclerView) findCachedViewById(ViewIds.hosts_list_view)).addItemDecoration(new SpacingItemDecoration(0, dimensionPixelSize));
        ((RecyclerView) findCachedViewById(ViewIds.hosts_list_view)).setLayoutManager(new LinearLayoutManager(requireActivity()));
        ((RecyclerView) findCachedViewById(ViewIds.hosts_list_view)).setAdapter(hostGroupAdapter);
    }

    /**
     * Builds the same kind of adapter as setupHostsList but targets the group list view; it
     * receives the first host list from showSharingPrompt, also wrapped as HostContainer items.
     */
    private final void setupGroupsList(List<? extends Host> list) {
        ArrayList<ItemType> arrayList = new ArrayList<>();
        for (Host hostContainer : list) {
            arrayList.add(new HostContainer(hostContainer));
        }
        int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.team_entities_vertical_spacing);
        HostGroupAdapter hostGroupAdapter = new HostGroupAdapter(arrayList);
        ((RecyclerView) findCachedViewById(ViewIds.group_list_view)).addItemDecoration(new SpacingItemDecoration(0, dimensionPixelSize));
        ((RecyclerView) findCachedViewById(ViewIds.group_list_view)).setLayoutManager(new LinearLayoutManager(requireActivity()));
        ((RecyclerView) findCachedViewById(ViewIds.group_list_view)).setAdapter(hostGroupAdapter);
    }

    /**
     * Called from onDestroyView, so that once the view is recreated, lookups search the new
     * hierarchy rather than returning views from the old one.
     */
    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * The view model calls this with the group and two host lists: list fills the group list view
     * and picks the subtitle, and list2 fills the hosts list.
     */
    @Override
    public void showSharingPrompt(GroupDBModel groupDBModel, List<? extends Host> list, List<? extends Host> list2) {
        ((AppCompatTextView) findCachedViewById(ViewIds.title_text)).setText(getString(R.string.group_sharing_move_chain_hosts_title, groupDBModel.getTitle()));
        // Builds "part1 title part2" with only the title in bold. For example, if part1 has 4
        // characters, the space brings the length to 5, a 6-character title ends at 11, and the
        // bold span covers [5, 11).
        SpannableStringBuilder append = new SpannableStringBuilder(getString(R.string.group_sharing_host_moving_message_part1)).append((CharSequence) " ");
        int length = append.length();
        append.append((CharSequence) groupDBModel.getTitle());
        int length2 = append.length();
        append.append((CharSequence) " ").append((CharSequence) getString(R.string.group_sharing_host_moving_message_part2));
        // The span uses the offsets captured just before and after the title, so the spaces and
        // part2 around it keep the regular font.
        append.setSpan(new CustomTypefaceSpan("circularstd_bold", ResourcesCompat.getFont(requireContext(), R.font.circular_std_bold)), length, length2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((AppCompatTextView) findCachedViewById(ViewIds.move_chain_hosts_message_view)).setText(append, TextView.BufferType.SPANNABLE);
        // Second message: "cta1 title cta2 " with the title in bold, followed by part3 styled as a
        // link.
        SpannableStringBuilder append2 = new SpannableStringBuilder(getString(R.string.group_sharing_host_moving_cta_part1)).append((CharSequence) " ");
        int length3 = append2.length();
        append2.append((CharSequence) groupDBModel.getTitle());
        int length4 = append2.length();
        append2.append((CharSequence) " ").append((CharSequence) getString(R.string.group_sharing_host_moving_cta_part2)).append((CharSequence) " ");
        append2.setSpan(new CustomTypefaceSpan("circularstd_bold", ResourcesCompat.getFont(requireContext(), R.font.circular_std_bold)), length3, length4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // length5 is taken after the trailing space, so the color, underline, bold and click spans
        // cover exactly the part3 text and not the space before it.
        int length5 = append2.length();
        append2.append((CharSequence) getString(R.string.group_sharing_cta_part3));
        int length6 = append2.length();
        // colorAccent is first resolved from the current theme to a color resource, then turned
        // into a color int.
        int accentColor = ContextCompat.getColor(requireContext(), ThemeUtils.resolveAttrResource(requireContext(), R.attr.colorAccent));
        append2.setSpan(new ForegroundColorSpan(accentColor), length5, length6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        append2.setSpan(new UnderlineSpan(), length5, length6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        append2.setSpan(new StyleSpan(Typeface.BOLD), length5, length6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A tap on the part3 text notifies the view model, which is fetched at the moment of the
        // tap.
        append2.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                getViewModel(MoveHostChainsForSharingFragment.this).onLearnMoreClicked();
            }
        }, length5, length6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((AppCompatTextView) findCachedViewById(ViewIds.share_message_view)).setText(append2, TextView.BufferType.SPANNABLE);
        ((AppCompatTextView) findCachedViewById(ViewIds.share_message_view)).setMovementMethod(new LinkMovementMethod());
        setupGroupsList(list);
        setupHostsList(list2);
        // The count of the first list chooses the subtitle: more than one entry gets the plural
        // text, while one entry or zero entries get the singular text.
        if (list.size() > 1) {
            ((AppCompatTextView) findCachedViewById(ViewIds.subtitle_text)).setText(getString(R.string.group_sharing_host_moving_subtitle_many));
        } else {
            ((AppCompatTextView) findCachedViewById(ViewIds.subtitle_text)).setText(getString(R.string.group_sharing_host_moving_subtitle_one));
        }
        ((MaterialButton) findCachedViewById(ViewIds.move_and_share_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                getViewModel(MoveHostChainsForSharingFragment.this).runPendingAction();
            }
        });
        ((MaterialButton) findCachedViewById(ViewIds.cancel_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                getViewModel(MoveHostChainsForSharingFragment.this).onCancelClicked();
            }
        });
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Because the view model is scoped to the activity, this is the instance the activity's
        // other fragments also get, and it outlives this fragment's view.
        this.viewModel = new ViewModelProvider(requireActivity()).get(GroupSharingViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.move_host_chains_for_sharing_layout, viewGroup, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // viewModel is assigned in onCreate, which runs before onViewCreated, so the throw branch
        // is not reached in normal order; the view exists by now, which the lookups in
        // showSharingPrompt need.
        GroupSharingViewModel groupSharingViewModel = this.viewModel;
        if (groupSharingViewModel != null) {
            groupSharingViewModel.deliverHostLists(this);
        } else {
            throw null;
        }
    }

    /**
     * Returns the view with id i, searching the current view once per id and caching it; returns
     * null when the fragment has no view, and a cached null is looked up again.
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
