/*
 * Shows a confirmation screen for moving hosts into a group and sharing that group, backed by a
 * GroupSharingViewModel scoped to the host activity. onCreate fetches the view model, and
 * onViewCreated passes the fragment to deliverHosts as its GroupSharingView. showGroupSharing then
 * fills in the title, two styled messages, a one-row group list and a host list, and wires the
 * buttons. The move-and-share button, the cancel button and the learn-more link each forward to
 * the view model. Views are found through an id cache that is emptied when the view is destroyed.
 */
package com.server.auditor.ssh.client.navigation;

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
import com.server.auditor.ssh.client.fragments.hostngroups.GroupContainer;
import com.server.auditor.ssh.client.fragments.hostngroups.HostContainer;
import com.server.auditor.ssh.client.fragments.hostngroups.SpacingItemDecoration;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class GroupSharingMoveHostsFragment extends Fragment implements GroupSharingView {
    /**
     * Maps boxed view ids to views found under getView(). It is created lazily and cleared in
     * onDestroyView, so lookups never return views from a destroyed hierarchy.
     */
    private HashMap findViewCache;
    /**
     * Set in onCreate. Both readers, getViewModel and onViewCreated, throw NullPointerException
     * while it is still null.
     */
    private GroupSharingViewModel viewModel;

    static {
        new Companion(null);
    }

    final class MoveAndShareClickListener implements View.OnClickListener {
        MoveAndShareClickListener() {
        }

        @Override
        public final void onClick(View view) {
            GroupSharingMoveHostsFragment.getViewModel(GroupSharingMoveHostsFragment.this).runPendingAction();
        }
    }

    final class CancelClickListener implements View.OnClickListener {
        CancelClickListener() {
        }

        @Override
        public final void onClick(View view) {
            GroupSharingMoveHostsFragment.getViewModel(GroupSharingMoveHostsFragment.this).onCancelClicked();
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }
    }

    /**
     * Tap target for the last part of the share message. It only receives clicks because
     * showGroupSharing installs a LinkMovementMethod on that text view.
     */
    public final class LearnMoreClickableSpan extends ClickableSpan {

        public LearnMoreClickableSpan() {
        }

        @Override
        public void onClick(View view) {
            GroupSharingMoveHostsFragment.getViewModel(GroupSharingMoveHostsFragment.this).onLearnMoreClicked();
        }
    }

    /**
     * Static accessor used by the inner listeners. throw null raises NullPointerException, so a
     * click that arrives before onCreate fails at once.
     */
    public static final GroupSharingViewModel getViewModel(GroupSharingMoveHostsFragment fragment) {
        GroupSharingViewModel groupSharingViewModel = fragment.viewModel;
        if (groupSharingViewModel == null) {
            throw null;
        }
        return groupSharingViewModel;
    }

    /**
     * Wraps the single group in a GroupContainer so the same HostGroupAdapter that renders hosts
     * can render it. Each call stacks another SpacingItemDecoration onto the list.
     */
    private final void setupGroupList(GroupDBModel group) {
        ArrayList items = new ArrayList();
        items.add(new GroupContainer(group));
        int offsetSize = getResources().getDimensionPixelSize(R.dimen.team_entities_vertical_spacing);
        HostGroupAdapter adapter = new HostGroupAdapter(items);
        ((RecyclerView) findCachedViewById(ViewIds.group_list_view))
                .addItemDecoration(new SpacingItemDecoration(0, offsetSize));
        ((RecyclerView) findCachedViewById(ViewIds.group_list_view))
                .setLayoutManager(new LinearLayoutManager(requireActivity()));
        ((RecyclerView) findCachedViewById(ViewIds.group_list_view))
                .setAdapter(adapter);
    }

    /**
     * Builds one HostContainer per host, in list order. An empty list gives an empty adapter, and
     * a null list throws from the for-each loop.
     */
    private final void setupHostList(List<? extends Host> hosts) {
        ArrayList items = new ArrayList();
        for (Host host :
                hosts) {
            items.add(new HostContainer(host));
        }
        int offsetSize = getResources().getDimensionPixelSize(R.dimen.team_entities_vertical_spacing);
        HostGroupAdapter adapter = new HostGroupAdapter(items);
        ((RecyclerView) findCachedViewById(ViewIds.hosts_list_view))
                .addItemDecoration(new SpacingItemDecoration(0, offsetSize));
        ((RecyclerView) findCachedViewById(ViewIds.hosts_list_view))
                .setLayoutManager(new LinearLayoutManager(requireActivity()));
        ((RecyclerView) findCachedViewById(ViewIds.hosts_list_view))
                .setAdapter(adapter);
    }

    /**
     * Builds "part1 title part2 part3" with single spaces between the pieces. The title gets the
     * bold custom font, and part3 becomes an accent-coloured, underlined, bold, clickable link.
     * For example, if part1 has 5 characters and the title has 4, the title covers indices 6 to
     * 10.
     */
    private final SpannableStringBuilder buildShareMessage(String groupTitle) {
        int indexTitleEnter;
        SpannableStringBuilder spannableMessageBuilder = new SpannableStringBuilder(getString(R.string.group_sharing_cta_part1)).append(" ");
        String str = groupTitle;
        int indexTitleStart = spannableMessageBuilder.length();
        spannableMessageBuilder.append(str);
        // Captured before " part2 " is appended, so at first it marks the title's end. After the
        // font span is set, it is reused to mark where part3 begins.
        int indexMoveAndShareAction = spannableMessageBuilder.length();
        spannableMessageBuilder.append(" ").append(getString(R.string.group_sharing_cta_part2))
                .append(" ");
        CustomTypefaceSpan customLinkTypefaceSpan = new CustomTypefaceSpan("circularstd_bold", ResourcesCompat.getFont(requireContext(), R.font.circular_std_bold));
        // Must run before the index is reassigned below; otherwise the font span would also cover
        // " part2 ".
        spannableMessageBuilder.setSpan(customLinkTypefaceSpan, indexTitleStart, indexMoveAndShareAction, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        indexMoveAndShareAction = spannableMessageBuilder.length();
        spannableMessageBuilder.append(getString(R.string.group_sharing_cta_part3));
        indexTitleEnter = spannableMessageBuilder.length();

        // Resolves the theme's colorAccent attribute to a colour resource and then to a colour, so
        // the link follows the current theme.
        spannableMessageBuilder.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(requireContext(), ThemeUtils.resolveAttrResource(requireContext(), R.attr.colorAccent))),
                indexMoveAndShareAction,
                indexTitleEnter,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableMessageBuilder.setSpan(new UnderlineSpan(), indexMoveAndShareAction, indexTitleEnter, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableMessageBuilder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), indexMoveAndShareAction, indexTitleEnter, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableMessageBuilder.setSpan(new LearnMoreClickableSpan(),
                indexMoveAndShareAction,
                indexTitleEnter,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableMessageBuilder;
    }

    /**
     * Builds "part1 title part2" with only the title in the bold custom font. Unlike the share
     * message, it has no clickable part and no trailing space.
     */
    private final SpannableStringBuilder buildMoveMessage(String groupTitle) {
        int indexTitle;
        SpannableStringBuilder spannable = new SpannableStringBuilder(getString(R.string.group_sharing_message_part1)).append(" ");
        int indexTitleStart = spannable.length();
        String str = groupTitle;
        spannable.append(str);
        indexTitle = spannable.length();
        spannable.append(" ").append(getString(R.string.group_sharing_message_part2));
        spannable.setSpan(new CustomTypefaceSpan("circularstd_bold", ResourcesCompat.getFont(requireContext(), R.font.circular_std_bold)), indexTitleStart, indexTitle, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public void clearFindViewByIdCache() {
        HashMap hashMap = this.findViewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Fills every text, list and button for the given group and hosts; the group title is used in
     * three places. The share message needs its movement method for the clickable span to react.
     */
    @Override
    public void showGroupSharing(GroupDBModel group, List<? extends Host> hosts) {
        ((AppCompatTextView) findCachedViewById(ViewIds.title_text))
                .setText(getString(R.string.group_sharing_subtitle_text, group.getTitle()));
        ((AppCompatTextView) findCachedViewById(ViewIds.move_chain_hosts_message_view)).setText(
                buildMoveMessage(group.getTitle()), TextView.BufferType.SPANNABLE);
        ((AppCompatTextView) findCachedViewById(ViewIds.share_message_view)).setText(
                buildShareMessage(group.getTitle()), TextView.BufferType.SPANNABLE);
        ((AppCompatTextView) findCachedViewById(ViewIds.share_message_view))
                .setMovementMethod(new LinkMovementMethod());
        setupGroupList(group);
        setupHostList(hosts);


        ((MaterialButton) findCachedViewById(ViewIds.move_and_share_button)).setOnClickListener(new MoveAndShareClickListener());
        ((MaterialButton) findCachedViewById(ViewIds.cancel_button)).setOnClickListener(new CancelClickListener());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so other fragments of the same activity that ask for
        // GroupSharingViewModel get this same instance and its state.
        this.viewModel = new ViewModelProvider(requireActivity()).get(GroupSharingViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.group_sharing_move_hosts_fragment_layout, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing here stops findCachedViewById from handing out views of the old hierarchy once
        // the fragment builds a new view.
        clearFindViewByIdCache();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passed to deliverHosts only after the view exists, so showGroupSharing, if it is called
        // from there, can find its views.
        GroupSharingViewModel groupSharingViewModel = this.viewModel;
        if (groupSharingViewModel != null) {
            groupSharingViewModel.deliverHosts(this);
        } else {
            throw null;
        }
    }

    // Looks up views once and caches them by id until the view is destroyed.
    public View findCachedViewById(int i) {
        if (this.findViewCache == null) {
            this.findViewCache = new HashMap();
        }
        View view = (View) this.findViewCache.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        // getView() is null before onCreateView returns and after the view is destroyed; in that
        // case null is returned and nothing is cached.
        View view2 = getView();
        if (view2 == null) {
            return null;
        }
        view = view2.findViewById(i);
        this.findViewCache.put(Integer.valueOf(i), view);
        return view;
    }
}
