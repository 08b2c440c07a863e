/*
 * A plain RecyclerView holder for one member public-key row; PublicKeyAdapter looks up the row's
 * child views through itemView on each bind.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class MemberKeyViewHolder extends RecyclerView.ViewHolder {
    public MemberKeyViewHolder(View itemView) {
        super(itemView);
    }
}
