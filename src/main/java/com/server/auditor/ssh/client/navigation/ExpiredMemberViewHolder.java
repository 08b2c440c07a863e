package com.server.auditor.ssh.client.navigation;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A row of ExpiredMembersAdapter: one team member's email. */
public final class ExpiredMemberViewHolder extends RecyclerView.ViewHolder {
    public ExpiredMemberViewHolder(View itemView) {
        super(itemView);
    }
}
