/*
 * Binds a host row: the header text with search matches highlighted, an icon chosen by the host's
 * OS model type, and a footer from HostFooterFormatter that is hidden when empty. Unless
 * hideActive is set, it then scans the session manager's active terminal connections for this
 * host. That scan shows a live icon and an "active" footer, a progress bar while a matching
 * session is not yet connected, and a clickable session count. The view mode only affects that
 * count, which SFTP mode never shows.
 */
package com.server.auditor.ssh.client.viewholders;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;
import com.server.auditor.ssh.client.fragments.hostngroups.ContextualMenuListener;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupsFragment;
import com.server.auditor.ssh.client.fragments.hostngroups.HostContainer;
import com.server.auditor.ssh.client.fragments.hostngroups.HostMenuOnClickListener;
import com.server.auditor.ssh.client.fragments.hostngroups.touch.HostTouchTarget;
import com.server.auditor.ssh.client.icons.ItemIcon;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.session.terminal.TerminalConnectionHolder;
import com.server.auditor.ssh.client.utils.SearchHighlighter;
import com.server.auditor.ssh.client.utils.groups.HostFooterFormatter;

import java.util.Arrays;
import java.util.List;

public final class HostViewHolder extends SwivelCheckViewHolder<HostContainer>
        implements HostTouchTarget {
    private String[] searchTerms;
    private HostFooterFormatter summaryFormatter;
    private boolean hideActive;
    private GroupsFragment.ViewMode mode;

    public HostViewHolder(final View itemView, ContextualMenuListener listener, GroupsFragment.ViewMode mMode, boolean hideActive) {
        super(itemView, listener);
        mode = mMode;
        this.hideActive = hideActive;
        this.summaryFormatter = new HostFooterFormatter();
        // Starts empty so bindData can run before setSearchTerms is called; an empty array skips
        // highlighting.
        this.searchTerms = new String[0];
    }

    /**
     * Resets the progress bar and sets the inactive icon first, so a recycled row keeps no state
     * from another host before the scan decides again.
     */
    private final void updateActiveState(Host host) {
        Context context = itemView.getContext();
        ((ProgressBar) itemView.findViewById(ViewIds.gridProgressView)).setVisibility(View.GONE);
        ((AppCompatImageView) itemView.findViewById(ViewIds.imageView))
                .setImageDrawable(ItemIcon.fromOsModelType(host.getOsModelType()).getInactiveDrawable(context));
        List connections = SessionManager.getInstance().getActiveTerminalConnection();
        int activeCount = 0;

        // Counts connections whose host id equals this host's id; connections without a host id
        // are skipped.
        for (Object item : connections) {
            ActiveConnection connection = (ActiveConnection) item;
            if (connection.getHostId() != null) {
                Long connectionHostId = connection.getHostId();
                long hostId = host.getId();
                if (connectionHostId != null && connectionHostId.longValue() == hostId) {
                    ++activeCount;
                    // The connection holder is looked up by the connection id narrowed to int. A
                    // holder with no connection, or with a disconnected one, turns the progress
                    // bar on, and nothing turns it off again during this scan.
                    TerminalConnectionHolder connectionHolder = SessionManager.getInstance().getTerminalConnectionHolder((int) connection.getId());
                    if (connectionHolder != null && (connectionHolder.getConnection() == null || !connectionHolder.getConnection().isConnected())) {
                        ((ProgressBar) itemView.findViewById(ViewIds.gridProgressView)).setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // Overwrites the footer that bindData set from the formatter, which is why bindData calls
        // this method last.
        if (activeCount > 0) {
            ((AppCompatImageView) itemView.findViewById(ViewIds.imageView))
                    .setImageDrawable(ItemIcon.fromOsModelType(host.getOsModelType()).getDrawable(context));
            ((AppCompatTextView) itemView.findViewById(ViewIds.footer_text))
                    .setText(R.string.active);
            ((AppCompatTextView) itemView.findViewById(ViewIds.footer_text))
                    .setVisibility(View.VISIBLE);
        }
        // Zero sessions or SFTP mode hide the count but keep its space, since INVISIBLE is used
        // rather than GONE.
        if (activeCount == 0 || mode == GroupsFragment.ViewMode.SFTP) {
            ((AppCompatTextView) itemView.findViewById(ViewIds.additional_clickable_info))
                    .setVisibility(View.INVISIBLE);
        } else {
            // For two sessions the text is "2a" and the arrow span covers indexes 1 to 2.
            String text = String.valueOf(activeCount);
            // the trailing character is replaced by the drop-down arrow image
            SpannableString countText = new SpannableString(text + "a");
            Drawable drawable = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_arrow_drop_down_black_24dp);
            if (drawable == null) {
                throw null;
            }
            // With the top bound at 10 and the bottom at the intrinsic height, the arrow is drawn
            // starting 10 pixels down and 10 pixels shorter than its natural height.
            drawable.setBounds(0, 10, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan arrowSpan = new ImageSpan(drawable);
            countText.setSpan(arrowSpan, text.length(), text.length() + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ((AppCompatTextView) itemView.findViewById(ViewIds.additional_clickable_info))
                    .setText(countText);
            ((AppCompatTextView) itemView.findViewById(ViewIds.additional_clickable_info))
                    .setVisibility(View.VISIBLE);
            ((AppCompatTextView) itemView.findViewById(ViewIds.additional_clickable_info))
                    .setOnClickListener(new HostMenuOnClickListener(host));
        }
    }

    @Override
    protected void bindData(HostContainer model, boolean flipped) {
        Context ctx = itemView.getContext();
        Host host = model.getHost();
        SpannableStringBuilder headerText = new SpannableStringBuilder(host.getHeaderText());
        if (this.searchTerms.length != 0) {
            headerText = SearchHighlighter.highlight(this.searchTerms, headerText);
        }
        ((AppCompatTextView) itemView.findViewById(ViewIds.header_text))
                .setText(headerText);
        ((AppCompatImageView) itemView.findViewById(ViewIds.imageView)).setImageDrawable(ItemIcon.fromOsModelType(host.getOsModelType()).getDrawable(ctx));
        // The formatter receives a copy of the search terms, so nothing it does to that array
        // reaches this holder's array.
        SpannableStringBuilder
                footer = this.summaryFormatter
                .format(host, Arrays.copyOf(this.searchTerms, this.searchTerms.length));
        ((AppCompatTextView) itemView.findViewById(ViewIds.footer_text))
                .setText(footer);

        // An empty footer is removed with GONE rather than left as a blank line.
        if (TextUtils.isEmpty(footer)) {
            ((AppCompatTextView) itemView.findViewById(ViewIds.footer_text))
                    .setVisibility(View.GONE);
        } else {
            ((AppCompatTextView) itemView.findViewById(ViewIds.footer_text))
                    .setVisibility(View.VISIBLE);
        }

        // With hideActive set, the icon stays the one set above and the footer keeps the
        // formatter's text.
        if (!this.hideActive) {
            updateActiveState(host);
        }
    }

    public final void setSearchTerms(String[] searchTerms) {
        this.searchTerms = searchTerms;
    }
}
