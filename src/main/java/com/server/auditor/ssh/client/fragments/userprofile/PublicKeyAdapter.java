/*
 * Shows one row per team member public key in a RecyclerView and reads the same members list for
 * the item count and for each bind. Each bind sets the member's user text, hides the
 * send-notification icon and clears the row's click listener. It then picks a status text from the
 * member's key state. Only rows whose member has a public key but no team key get a click
 * listener, and that listener passes the member to confirmListener. getMembers returns the
 * adapter's own list, so changes made through it need the usual adapter notify calls before they
 * reach the screen.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;
import com.server.auditor.ssh.client.synchronization.retrofit.TeamMemberPublicKey;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PublicKeyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This is the backing list for size and binding; the first constructor stores the caller's
     * list itself, not a copy.
     */
    private final ArrayList<TeamMemberPublicKey> members;
    /**
     * Null until setConfirmListener is called; it is read when a confirmable row is tapped, not
     * when the row is bound.
     */
    private Function1<TeamMemberPublicKey, Unit> confirmListener;

    public PublicKeyAdapter(ArrayList<TeamMemberPublicKey> arrayList) {
        this.members = arrayList;
    }

    // Default-argument constructor: an empty list.
    public PublicKeyAdapter() {
        this(new ArrayList());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates without attaching to the parent because RecyclerView attaches the row itself;
        // viewType is ignored, so every row uses the same layout.
        return new MemberKeyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.member_public_key_layout, parent, false));
    }

    @Override
    public int getItemCount() {
        return this.members.size();
    }

    public final ArrayList<TeamMemberPublicKey> getMembers() {
        return this.members;
    }

    /** Told the member whose row the user taps while it waits for confirmation. */
    public final void setConfirmListener(Function1<TeamMemberPublicKey, Unit> listener) {
        this.confirmListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String text;
        ((AppCompatTextView) holder.itemView.findViewById(ViewIds.member_email)).setText(this.members.get(position).getUser());
        ((ImageView) holder.itemView.findViewById(ViewIds.send_notification_email)).setVisibility(View.GONE);
        TextView statusView = (AppCompatTextView) holder.itemView.findViewById(ViewIds.status_text);
        // Rows are recycled, so the icon hidden above and the listener cleared here undo what the
        // row kept from its previous member; the branches below set them again only where they
        // apply.
        holder.itemView.setOnClickListener(null);
        // A missing public key is checked before the team-key flag and shows the resend button
        // again.
        if (this.members.get(position).getPublicKey() == null) {
            ((ImageView) holder.itemView.findViewById(ViewIds.send_notification_email)).setVisibility(View.VISIBLE);
            text = "Waiting for a public key";
        } else if (this.members.get(position).getHasTeamKey()) {
            text = "Approved";
        } else if (!this.members.get(position).getHasTeamKey()) {
            text = "Confirm public key";
            TeamMemberPublicKey member = this.members.get(position);
            // The member is captured at bind time, so a later tap confirms the member that was
            // bound; confirmListener itself is read only at tap time.
            holder.itemView.setOnClickListener(v -> confirmListener.invoke(member));
        } else {
            ((ImageView) holder.itemView.findViewById(ViewIds.send_notification_email)).setVisibility(View.VISIBLE);
            text = "Not initialized properly";
        }
        statusView.setText(text);
    }
}
