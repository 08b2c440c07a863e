/*
 * Shows a prompt asking whether to share one group. onCreate fetches the activity-scoped
 * GroupSharingViewModel, and onViewCreated passes this fragment to its deliverGroup. showGroup
 * then fills the title, a message with one word in a bold typeface, an underlined learn-more link
 * and a one-item group list, and it wires the link, share and cancel clicks back to the same view
 * model. Views come from a per-view cache cleared in onDestroyView.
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
import com.server.auditor.ssh.client.fragments.hostngroups.GroupContainer;
import com.server.auditor.ssh.client.fragments.hostngroups.ItemType;
import com.server.auditor.ssh.client.fragments.hostngroups.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;

public final class GroupSharingSimpleFragment extends Fragment
    implements GroupSelectionListener {
    private GroupSharingViewModel viewModel;
    private HashMap _$_findViewCache;

    /**
     * Sets the highlight word in the bold typeface. The search is case-sensitive and starts at
     * index 0, so only the first occurrence is styled: a 5-character word found at 12 spans [12,
     * 17). The message must contain the word; otherwise start is -1 and setSpan throws on the
     * negative range.
     */
    private final SpannableStringBuilder buildMessageText() {
        SpannableStringBuilder spannableString = new SpannableStringBuilder(this.getString(R.string.group_sharing_message_simple));
        String highlightWord = getString(R.string.group_sharing_message_simple_highlight_word);
        int start = kotlin.text.StringsKt.indexOf(spannableString, highlightWord, 0, false);
        int end = highlightWord.length() + start;
        spannableString.setSpan(new CustomTypefaceSpan("circularstd_bold", androidx.core.content.res.ResourcesCompat.getFont(this.requireContext(), R.font.circular_std_bold)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Shows the group as the only item of a vertical list. The team entity spacing dimension,
     * converted to whole pixels, is the decoration's second argument.
     */
    private final void setupGroupList(GroupDBModel group) {
        ArrayList<ItemType> items = new ArrayList<>();
        items.add(new GroupContainer(group));
        int verticalDecorationSpacing = this.getResources().getDimensionPixelSize(R.dimen.team_entities_vertical_spacing);
        HostGroupAdapter adapter = new HostGroupAdapter(items);
        ((RecyclerView)_$_findCachedViewById(ViewIds.group_list_view)).addItemDecoration(new SpacingItemDecoration(0, verticalDecorationSpacing));
        ((RecyclerView)_$_findCachedViewById(ViewIds.group_list_view)).setLayoutManager(new LinearLayoutManager(this.requireActivity()));
        ((RecyclerView)_$_findCachedViewById(ViewIds.group_list_view)).setAdapter(adapter);
    }

    public void _$_clearFindViewByIdCache() {
        HashMap hashMap = this._$_findViewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * The title format string receives the group's title as its single argument.
     */
    public void showGroup(GroupDBModel group) {
        ((AppCompatTextView)_$_findCachedViewById(ViewIds.title_text)).setText((CharSequence)this.getString(R.string.group_sharing_share_question, new Object[]{group.getTitle()}));
        ((AppCompatTextView)_$_findCachedViewById(ViewIds.message_text)).setText((CharSequence)this.buildMessageText(), TextView.BufferType.SPANNABLE);
        AppCompatTextView linkToLearnMore = (AppCompatTextView)_$_findCachedViewById(ViewIds.chain_hosts_learn_more_link);
        int paintFlags = linkToLearnMore.getPaintFlags();
        int U = 8;
        // Adds the underline bit to the link's current paint flags so the learn-more text renders
        // underlined.
        linkToLearnMore.setPaintFlags(paintFlags+U /*Paint.UNDERLINE_TEXT_FLAG*/);
        ((AppCompatTextView)_$_findCachedViewById(ViewIds.chain_hosts_learn_more_link)).setOnClickListener((View.OnClickListener) (it) -> viewModel.onLearnMoreClicked());
        this.setupGroupList(group);
        ((MaterialButton)_$_findCachedViewById(ViewIds.share_group)).setOnClickListener((View.OnClickListener) (it) -> this.viewModel.runSecondaryAction());
        ((MaterialButton)_$_findCachedViewById(ViewIds.cancel_button)).setOnClickListener((View.OnClickListener) (it) -> this.viewModel.onCancelClicked());
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so this fragment shares its view model instance with other
        // fragments of the same activity.
        this.viewModel = new androidx.lifecycle.ViewModelProvider(this.requireActivity()).get(GroupSharingViewModel.class);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.group_sharing_simple_fragment_layout, container, false);
    }

    public void onDestroyView() {
        super.onDestroyView();
        _$_clearFindViewByIdCache();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GroupSharingViewModel groupSharingViewModel = this.viewModel;
        if(groupSharingViewModel==null){
            // throw null raises a NullPointerException if onCreate never set the view model.
            throw null;
        }
        // Runs only after the view exists, because filling in the group writes into views looked
        // up from it.
        groupSharingViewModel.deliverGroup(this);
    }

    /**
     * One findViewById per id, cached until onDestroyView. It returns null while the fragment has
     * no view.
     */
    public View _$_findCachedViewById(int id) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }
        View view = (View)this._$_findViewCache.get(id);
        if (view == null) {
            View rootView = this.getView();
            if (rootView == null) {
                return null;
            }

            view = rootView.findViewById(id);
            this._$_findViewCache.put(id, view);
        }

        return view;
    }
}
