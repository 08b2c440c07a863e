/*
 * Fixed three-page adapter for the team-creation promo. onCreateViewHolder inflates the same page
 * layout for every position, and onBindViewHolder fills the title, message and main image by
 * position. Images come from theme attributes through ThemeUtils, so each drawable follows the
 * current theme. Only page 2 shows the wide bottom image, and pages 0 and 1 hide it. Every bind
 * must set that visibility because a recycled holder keeps whatever its last bind left.
 */
package com.server.auditor.ssh.client.navigation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;
import com.server.auditor.ssh.client.utils.ThemeUtils;

public final class CreateTeamPromoAdapter extends RecyclerView.Adapter<SimpleViewHolder> {
    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int i) {
        if (i != 0) {
            // Pages 0 and 1 set the bottom image to INVISIBLE rather than GONE, so it still takes
            // its layout space and only page 2 draws it.
            if (i != 1) {
                if (i == 2) {
                    ((AppCompatTextView) holder.itemView.findViewById(ViewIds.title_text)).setText(R.string.create_team_promo_third_panel_title);
                    ((AppCompatTextView) holder.itemView.findViewById(ViewIds.message_text)).setText(R.string.create_team_promo_third_panel_message);
                    ((SimpleDraweeView) holder.itemView.findViewById(ViewIds.promo_image)).setActualImageResource(ThemeUtils.resolveAttrResource(holder.itemView.getContext(), R.attr.create_team_tablet_promo_item_promo_third_image));
                    ((SimpleDraweeView) holder.itemView.findViewById(ViewIds.bottom_wide_promo_image)).setVisibility(View.VISIBLE);
                    ((SimpleDraweeView) holder.itemView.findViewById(ViewIds.bottom_wide_promo_image)).setActualImageResource(ThemeUtils.resolveAttrResource(holder.itemView.getContext(), R.attr.create_team_tablet_promo_item_third_text_image));
                    return;
                }
                // Any position outside 0 to 2 throws IllegalArgumentException. getItemCount
                // returns 3, so only those positions are bound.
                throw new IllegalArgumentException();
            }
            ((AppCompatTextView) holder.itemView.findViewById(ViewIds.title_text)).setText(R.string.create_team_promo_second_panel_title);
            ((AppCompatTextView) holder.itemView.findViewById(ViewIds.message_text)).setText(R.string.create_team_promo_second_panel_message);
            ((SimpleDraweeView) holder.itemView.findViewById(ViewIds.promo_image)).setActualImageResource(ThemeUtils.resolveAttrResource(holder.itemView.getContext(), R.attr.create_team_tablet_promo_item_promo_second_image));
            ((SimpleDraweeView) holder.itemView.findViewById(ViewIds.bottom_wide_promo_image)).setVisibility(View.INVISIBLE);
        } else {
            ((AppCompatTextView) holder.itemView.findViewById(ViewIds.title_text)).setText(R.string.create_team_promo_first_panel_title);
            ((AppCompatTextView) holder.itemView.findViewById(ViewIds.message_text)).setText(R.string.create_team_promo_first_panel_message);
            ((SimpleDraweeView) holder.itemView.findViewById(ViewIds.promo_image)).setActualImageResource(ThemeUtils.resolveAttrResource(holder.itemView.getContext(), R.attr.create_team_tablet_promo_item_promo_first_image));
            ((SimpleDraweeView) holder.itemView.findViewById(ViewIds.bottom_wide_promo_image)).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // The count must match the branches in onBindViewHolder: raising it to 4 would send
        // position 3 to the throw.
        return 3;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds item views itself. The parent is still
        // passed so the root's layout params are resolved against it.
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.create_a_team_tablet_promo_item_layout, viewGroup, false);
        return new SimpleViewHolder(inflate);
    }
}
