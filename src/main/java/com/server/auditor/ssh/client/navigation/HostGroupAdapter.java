/*
 * Shows a flat list of hosts and groups in a RecyclerView, each row inflated from one shared
 * layout and filled by a holder picked from the entry's type code. getItemViewType reads that code
 * from the list entry, onCreateViewHolder turns 0 into a host holder and 1 into a group holder,
 * and onBindViewHolder checks that holder and entry kinds agree before binding them with the
 * selection state kept by the base adapter. Stable ids are hashes of a kind prefix plus the
 * model's id, so a host and a group with the same numeric id still get different source strings.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupContainer;
import com.server.auditor.ssh.client.fragments.hostngroups.HostContainer;
import com.server.auditor.ssh.client.fragments.hostngroups.ItemType;
import com.server.auditor.ssh.client.viewholders.BaseHostViewHolder;
import com.server.auditor.ssh.client.icons.ItemIcon;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;
import com.server.auditor.ssh.client.utils.groups.HostFooterFormatter;

import java.text.MessageFormat;
import java.util.ArrayList;

public final class HostGroupAdapter extends BaseRecyclerAdapter<BaseHostViewHolder<?>> {

    static {
        new Companion(null);
    }

    /**
     * Stored by reference from the constructor, so edits made through the caller's list appear
     * here and the caller has to notify the adapter of them.
     */
    private final ArrayList<ItemType> items;

    public static final class Companion {

        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Group row: the title goes in the header, a shared or plain group icon in the image, and the
     * nested host count in the footer.
     */
    public static final class GroupViewHolder extends BaseHostViewHolder<GroupContainer> {
        @Override
        public void bind(GroupContainer baseContainer, boolean z) {
            Context context = this.itemView.getContext();
            GroupDBModel group = baseContainer.getGroup();
            ((AppCompatTextView) this.itemView.findViewById(ViewIds.header_text)).setText(group.getTitle());
            // Both branches set the same image view, so a recycled row never keeps the icon of the
            // group it showed before.
            if (baseContainer.getGroup().isShared()) {
                ((AppCompatImageView) this.itemView.findViewById(ViewIds.swivel_check)).setImageDrawable(ItemIcon.SHARED_GROUP.getDrawable(context));
            } else {
                ((AppCompatImageView) this.itemView.findViewById(ViewIds.swivel_check)).setImageDrawable(ItemIcon.GROUP.getDrawable(context));
            }
            // MessageFormat fills the pattern's placeholders with the count of all nested hosts,
            // so a group whose subgroups hold 3 hosts passes 3 as the only argument.
            String str = MessageFormat.format(context.getResources().getString(R.string.hosts_plurals), new Object[]{Integer.valueOf(group.getCountAllNestedHosts())});
            ((AppCompatTextView) this.itemView.findViewById(ViewIds.footer_text)).setText(str);
        }

        public GroupViewHolder(View view) {
            super(view);
        }
    }

    public static final class HostViewHolder extends BaseHostViewHolder<HostContainer> {
        /**
         * Each holder creates one formatter and reuses it for every host bound into it.
         */
        private HostFooterFormatter footerFormatter = new HostFooterFormatter();

        @Override
        public void bind(HostContainer baseContainer, boolean z) {
            Context context = this.itemView.getContext();
            Host host = baseContainer.getHost();
            ((AppCompatTextView) this.itemView.findViewById(ViewIds.header_text)).setText(host.getHeaderText());
            ((AppCompatImageView) this.itemView.findViewById(ViewIds.swivel_check)).setImageDrawable(ItemIcon.fromOsModelType(host.getOsModelType()).getDrawable(context));
            SpannableStringBuilder footer = this.footerFormatter.format(host, "");
            ((AppCompatTextView) this.itemView.findViewById(ViewIds.footer_text)).setText(footer);
            // Empty footer text hides the footer so the row shows only the header; the else branch
            // makes it visible again for a recycled row that was hidden before.
            if (TextUtils.isEmpty(footer)) {
                ((AppCompatTextView) this.itemView.findViewById(ViewIds.footer_text)).setVisibility(View.GONE);
            } else {
                ((AppCompatTextView) this.itemView.findViewById(ViewIds.footer_text)).setVisibility(View.VISIBLE);
            }
        }

        public HostViewHolder(View view) {
            super(view);
        }
    }

    /**
     * The id is the hash of "group" plus the database id: id 5 hashes "group5", which differs from
     * the host string "host5"; the 32-bit String hash is then widened to long.
     */
    private final long stableIdForGroup(GroupDBModel groupDBModel) {
        return ("group" + groupDBModel.getIdInDatabase()).hashCode();
    }

    /**
     * Same scheme as for groups, using the "host" prefix and the host's id.
     */
    private final long stableIdForHost(Host host) {
        return ("host" + host.getId()).hashCode();
    }

    public HostGroupAdapter(ArrayList<ItemType> arrayList) {
        this.items = arrayList;
        // Stable ids let RecyclerView keep row identity across data changes, which relies on
        // getItemId returning the same value for the same item every time.
        setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(BaseHostViewHolder<?> baseHostViewHolder, int i) {
        ItemType itemType = this.items.get(i);
        // Holder class and entry class must both match; a mismatch means the type code disagrees
        // with the container's class, and the adapter throws rather than binding wrong data.
        if ((baseHostViewHolder instanceof HostViewHolder) && (itemType instanceof HostContainer)) {
            HostViewHolder hostViewHolder = (HostViewHolder) baseHostViewHolder;
            HostContainer hostContainer = (HostContainer) itemType;
            // Selection is looked up by position in the base adapter and handed to bind.
            boolean selected = isSelected(i);
            hostViewHolder.bind(hostContainer, selected);
        } else if ((baseHostViewHolder instanceof GroupViewHolder) && (itemType instanceof GroupContainer)) {
            GroupViewHolder groupViewHolder = (GroupViewHolder) baseHostViewHolder;
            GroupContainer groupContainer = (GroupContainer) itemType;
            boolean selected = isSelected(i);
            groupViewHolder.bind(groupContainer, selected);
        } else {
            throw new IllegalArgumentException("Incorrect usage of this adapter class.");
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int i) {
        ItemType itemType = this.items.get(i);
        // Hosts and groups get their hashed ids; any other kind of entry gets -1, the value
        // RecyclerView uses for no id.
        return itemType instanceof HostContainer ? stableIdForHost(((HostContainer) itemType).getHost()) : itemType instanceof GroupContainer ? stableIdForGroup(((GroupContainer) itemType).getGroup()) : -1L;
    }

    @Override
    public BaseHostViewHolder<?> onCreateViewHolder(ViewGroup viewGroup, int i) {
        // One layout serves both row kinds; attachToRoot is false because RecyclerView attaches
        // the view itself.
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.simple_host_item_layout, viewGroup, false);
        // Codes 0 and 1 have to match what the host and group containers return from getType,
        // otherwise creation throws.
        if (i == 0) {
            return new HostViewHolder(inflate);
        } else if (i == 1) {
            return new GroupViewHolder(inflate);
        } else {
            throw new IllegalArgumentException("Incorrect usage of this adapter class.");
        }
    }

    @Override
    public int getItemViewType(int i) {
        // The entry's own type code is passed on unchanged to onCreateViewHolder.
        return this.items.get(i).getType();
    }
}
