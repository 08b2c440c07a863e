/*
 * RecyclerView adapter for the people about to be invited. It owns a mutable list of MemberItem
 * that callers fill through getMembers. Each row shows the member's email and an icon chosen by
 * isFailed, and the remove icon reports the row's position to the callback given to the
 * constructor. The adapter sends no change notifications itself, so whoever edits the list must
 * notify it.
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

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class InviteMembersAdapter extends RecyclerView.Adapter<InviteMemberViewHolder> {
    private final Function1<Integer, Unit> onRemoveClick;
    private final ArrayList<MemberItem> members = new ArrayList<>();

    public InviteMembersAdapter(Function1<? super Integer, Unit> function1) {
        // Unchecked cast; this class only ever passes Integer positions to the callback.
        this.onRemoveClick = (Function1<Integer, Unit>) function1;
    }

    public static final Function1 access$getOnRemoveClick$p(InviteMembersAdapter inviteMembersAdapter) {
        return inviteMembersAdapter.onRemoveClick;
    }

    @Override
    public void onBindViewHolder(InviteMemberViewHolder holder, int i) {
        MemberItem memberItem = this.members.get(i);
        ((AppCompatTextView) holder.itemView.findViewById(ViewIds.member_email)).setText(memberItem.getEmail());
        // Both branches set the icon, so a recycled row never keeps the previous member's state.
        if (memberItem.isFailed()) {
            ((AppCompatImageView) holder.itemView.findViewById(ViewIds.user_image)).setImageResource(R.drawable.ic_not_invited_team_user_light);
        } else {
            ((AppCompatImageView) holder.itemView.findViewById(ViewIds.user_image)).setImageResource(R.drawable.ic_invite_team_user_light);
        }
    }

    @Override
    public int getItemCount() {
        return this.members.size();
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public final ArrayList<MemberItem> getMembers() {
        return this.members;
    }

    @Override
    public InviteMemberViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The listener is attached once per holder, not on every bind. The position it reports can
        // be RecyclerView.NO_POSITION (-1) if the row has been removed but not yet laid out again,
        // and it is passed on unchanged.
        final InviteMemberViewHolder holder = new InviteMemberViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.invite_member_item_layout, viewGroup, false));
        ((AppCompatImageView) holder.itemView.findViewById(ViewIds.remove_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // holder.getAdapterPosition() is evaluated on each click rather than captured when the holder is
                // made.
                InviteMembersAdapter.access$getOnRemoveClick$p(InviteMembersAdapter.this).invoke(Integer.valueOf(holder.getAdapterPosition()));
            }
        });
        return holder;
    }
}
