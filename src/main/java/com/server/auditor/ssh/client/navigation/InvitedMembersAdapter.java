/*
 * Read-only list of member emails. Callers change the list returned by getItems and then notify
 * the adapter. Each bind shows the email with one of two icons, chosen by MemberItem.isFailed.
 */
package com.server.auditor.ssh.client.navigation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;

import java.util.ArrayList;

public final class InvitedMembersAdapter extends RecyclerView.Adapter<SimpleViewHolder> {
    /**
     * The adapter owns this list but exposes it directly. Changes made through getItems appear on
     * screen only after a notify call.
     */
    private final ArrayList<MemberItem> items = new ArrayList<>();

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int i) {
        // The list must not change size without a notify call, or get can be asked for a position
        // that no longer exists and throw IndexOutOfBoundsException.
        MemberItem memberItem = this.items.get(i);
        ((AppCompatTextView) holder.itemView.findViewById(ViewIds.member_email)).setText(memberItem.getEmail());
        // The icon is set in both branches so a recycled row never keeps the previous member's
        // icon.
        if (memberItem.isFailed()) {
            ((AppCompatImageView) holder.itemView.findViewById(ViewIds.user_image)).setImageResource(R.drawable.ic_not_invited_team_user_light);
        } else {
            ((AppCompatImageView) holder.itemView.findViewById(ViewIds.user_image)).setImageResource(R.drawable.ic_invite_team_user_light);
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches rows itself.
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.invite_member_item_layout, viewGroup, false);
        SimpleViewHolder holder = new SimpleViewHolder(inflate);
        // The summary list is read-only, so members cannot be removed here
        ((AppCompatImageView) inflate.findViewById(ViewIds.remove_button)).setVisibility(View.GONE);
        return holder;
    }

    public final ArrayList<MemberItem> getItems() {
        return this.items;
    }
}
