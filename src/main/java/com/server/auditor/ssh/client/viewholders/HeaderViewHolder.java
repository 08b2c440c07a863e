/*
 * Holder for a section header row that only sets the header text from the container; this holder
 * ignores the flipped flag.
 */
package com.server.auditor.ssh.client.viewholders;

import android.view.View;
import android.widget.TextView;

import com.server.auditor.ssh.client.ViewIds;
import com.server.auditor.ssh.client.fragments.hostngroups.HeaderContainer;

public final class HeaderViewHolder extends BaseHostViewHolder<HeaderContainer> {

    public HeaderViewHolder(final View v) {
        super(v);
    }

    @Override
    public void bind(HeaderContainer model, boolean flipped) {
        ((TextView) itemView.findViewById(ViewIds.header_text))
                .setText(model.getHeader());
    }
}
