/*
 * Lists groups with their title, a checked or unchecked icon taken from isShared, and a count of
 * all nested hosts. It keeps the list it was constructed with and replaces that list's contents in
 * setGroups. Ids are stable, derived from each group's database id, so RecyclerView can match rows
 * across updates. onCreateViewHolder always builds a GroupViewHolder, which is the only holder
 * type onBindViewHolder accepts.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupContainer;
import com.server.auditor.ssh.client.viewholders.BaseHostViewHolder;
import com.server.auditor.ssh.client.icons.Icons;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SharedGroupsAdapter extends BaseRecyclerAdapter<BaseHostViewHolder<?>> {
    private final ArrayList<GroupContainer> groups;

    public static final class GroupViewHolder extends BaseHostViewHolder<GroupContainer> {
        public GroupViewHolder(View view) {
            super(view);
        }

        @Override
        public void bind(GroupContainer groupContainer, boolean isSelected) {
            Context context = itemView.getContext();
            GroupDBModel group = groupContainer.getGroup();
            ((AppCompatTextView) itemView.findViewById(ViewIds.header_text)).setText(group.getTitle());
            if (groupContainer.getGroup().isShared()) {
                ((AppCompatImageView) itemView.findViewById(ViewIds.swivel_check)).setImageDrawable(Icons.CHECKED.getDrawable(context));
            } else {
                ((AppCompatImageView) itemView.findViewById(ViewIds.swivel_check)).setImageDrawable(Icons.UNCHECKED.getDrawable(context));
            }
            // MessageFormat fills the resource string's numbered placeholders with the nested host
            // count.
            String format = MessageFormat.format(context.getResources().getString(R.string.hosts_plurals), group.getCountAllNestedHosts());
            ((AppCompatTextView) itemView.findViewById(ViewIds.footer_text)).setText(format);
        }
    }

    /**
     * Holds no members; the static block creates one instance and discards it.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    static {
        new Companion(null);
    }

    public SharedGroupsAdapter(ArrayList<GroupContainer> arrayList) {
        this.groups = arrayList;
        // With stable ids, RecyclerView matches rows by getItemId, so an item's id must not change
        // while it is shown.
        setHasStableIds(true);
    }

    /**
     * The key is "group" followed by the database id, hashed exactly like a String. After 'g' the
     * hash is 103, after "gr" it is 103*31 + 114 = 3307, and so on. The int is widened to long
     * with its sign kept.
     */
    private final long hashGroupId(GroupDBModel groupDBModel) {
        // Same value as String.hashCode() of the key
        String key = "group" + groupDBModel.getIdInDatabase();
        int index = 0;
        int length = key.length();
        int hash = 0;
        while (index < length) {
            hash = (hash * 31) + key.charAt(index);
            index++;
        }
        return (long) hash;
    }

    @Override
    public void onBindViewHolder(BaseHostViewHolder<?> baseHostViewHolder, int i) {
        GroupContainer groupContainer = this.groups.get(i);
        if (baseHostViewHolder instanceof GroupViewHolder) {
            ((GroupViewHolder) baseHostViewHolder).bind(groupContainer, isSelected(i));
            return;
        }
        // Only a holder that did not come from onCreateViewHolder can end up here.
        throw new IllegalArgumentException("Incorrect usage of this adapter class.");
    }

    /**
     * Clears and refills the very list passed to the constructor, so the caller's list changes as
     * well. No notify call is made here.
     */
    public final void setGroups(List<GroupContainer> list) {
        this.groups.clear();
        this.groups.addAll(list);
    }

    @Override
    public int getItemCount() {
        return this.groups.size();
    }

    @Override
    public long getItemId(int i) {
        return hashGroupId(this.groups.get(i).getGroup());
    }

    @Override
    public BaseHostViewHolder<?> onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater from = LayoutInflater.from(viewGroup.getContext());
        View inflate = from.inflate(R.layout.shared_group_item_layout, viewGroup, false);
        return new GroupViewHolder(inflate);
    }

    @Override
    public int getItemViewType(int i) {
        // The type comes from the container, but onCreateViewHolder ignores it and always inflates
        // the group row.
        return this.groups.get(i).getType();
    }

    public SharedGroupsAdapter(ArrayList arrayList, int mask, DefaultConstructorMarker marker) {
        // Default-argument constructor: when bit 0 of mask is set, the argument is ignored and a
        // new empty list is used.
        this((mask & 1) != 0 ? new ArrayList() : arrayList);
    }
}
