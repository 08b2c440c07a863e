/*
 * Shows members as RecyclerView rows, one inflated row per member, filling in only the member's
 * email. The backing list starts empty, and callers fill it through getMembers.
 */
package com.server.auditor.ssh.client.navigation;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;

import java.util.ArrayList;

public final class ExpiredMembersAdapter extends RecyclerView.Adapter<ExpiredMemberViewHolder> {
    private final ArrayList<MemberItem> members = new ArrayList<>();

    @Override
    public void onBindViewHolder(ExpiredMemberViewHolder expiredMemberViewHolder, int i) {
        // Position i indexes straight into members, so the list must still hold at least as many
        // items as the adapter last reported.
        MemberItem memberItem = this.members.get(i);
        ((AppCompatTextView) expiredMemberViewHolder.itemView.findViewById(ViewIds.member_email)).setText(memberItem.getEmail());
    }

    @Override
    public int getItemCount() {
        return this.members.size();
    }

    @Override
    public ExpiredMemberViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ExpiredMemberViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.expired_member_item_layout, viewGroup, false));
    }

    /**
     * Returns the live backing list, not a copy; RecyclerView shows edits only after the caller
     * sends a notify call to this adapter.
     */
    public final ArrayList<MemberItem> getMembers() {
        return this.members;
    }
}
