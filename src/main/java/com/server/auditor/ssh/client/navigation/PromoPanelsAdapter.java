/*
 * Shows three fixed promotional panels, each built from the same layout and filled by position
 * with an image, a title and a message. The count is always 3, so onBindViewHolder only receives
 * positions 0 to 2. It throws IllegalArgumentException for any other position.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;
import com.server.auditor.ssh.client.utils.ThemeUtils;

public final class PromoPanelsAdapter extends RecyclerView.Adapter<PromoPanelViewHolder> {
    @Override
    public int getItemCount() {
        // Adding a panel needs both a higher count here and a new case in onBindViewHolder;
        // otherwise binding the new position throws.
        return 3;
    }

    @Override
    public PromoPanelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is one view type for every panel. The layout is inflated unattached, and the
        // parent attaches it.
        return new PromoPanelViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.promo_first_front_fragment_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(PromoPanelViewHolder holder, int position) {
        // Every case looks up the image, title and message views afresh on the holder's item view,
        // because the holder keeps no references to them.
        switch(position) {
            case 0:
                SimpleDraweeView image = (SimpleDraweeView) holder.itemView.findViewById(ViewIds.image);
                View itemView = holder.itemView;
                Context context = itemView.getContext();
                // The image is not a fixed resource. The panel's attribute and the view's context
                // go to ThemeUtils.resolveAttrResource, and the returned resource is loaded into
                // the SimpleDraweeView.
                image.setActualImageResource(ThemeUtils.resolveAttrResource(context, R.attr.create_team_promo_fist_image));
                ((AppCompatTextView) holder.itemView.findViewById(ViewIds.title)).setText(R.string.create_team_promo_first_panel_title);
                ((AppCompatTextView) holder.itemView.findViewById(ViewIds.message)).setText(R.string.create_team_promo_first_panel_message);
                break;
            case 1:
                image = (SimpleDraweeView) holder.itemView.findViewById(ViewIds.image);
                itemView = holder.itemView;
                context = itemView.getContext();
                image.setActualImageResource(ThemeUtils.resolveAttrResource(context, R.attr.create_team_promo_second_image));
                ((AppCompatTextView) holder.itemView.findViewById(ViewIds.title)).setText(R.string.create_team_promo_second_panel_title);
                ((AppCompatTextView) holder.itemView.findViewById(ViewIds.message)).setText(R.string.create_team_promo_second_panel_message);
                break;
            case 2:
                image = (SimpleDraweeView) holder.itemView.findViewById(ViewIds.image);
                itemView = holder.itemView;
                context = itemView.getContext();
                image.setActualImageResource(ThemeUtils.resolveAttrResource(context, R.attr.create_team_promo_third_image));
                ((AppCompatTextView) holder.itemView.findViewById(ViewIds.title)).setText(R.string.create_team_promo_third_panel_title);
                ((AppCompatTextView) holder.itemView.findViewById(ViewIds.message)).setText(R.string.create_team_promo_third_panel_message);
                break;
            default:
                throw new IllegalArgumentException();
        }

    }
}
