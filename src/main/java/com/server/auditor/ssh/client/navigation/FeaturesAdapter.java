/*
 * Feeds a RecyclerView from a list of FeatureItem values, where each item's own fields decide its
 * row type and therefore its layout and holder. getItemViewType asks the item for its type,
 * onCreateViewHolder builds the matching holder, and onBindViewHolder passes the item to that
 * holder's bindFeature. Text items become header rows, and items with both a title and a subtitle
 * become premium rows with a checked or gray icon. All other items become regular rows.
 */
package com.server.auditor.ssh.client.navigation;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;

import java.util.List;

public class FeaturesAdapter extends RecyclerView.Adapter<FeaturesAdapter.FeatureViewHolder> {

    private List<FeatureItem> items;

    public FeaturesAdapter(List<FeatureItem> items) {
        this.items = items;

        // Stable ids rest on getItemId, which returns the position itself, so the item at position
        // 3 always reports id 3.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public FeatureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The header layout is inflated on every call. Types 0 and 1 replace it, while any other
        // type, such as -1 from a text item, keeps it and gets a HeaderFeatureViewHolder.
        View view = inflater.inflate(R.layout.header_features, parent, false);

        if (viewType == 0) {
            view = inflater.inflate(R.layout.regular_feature_item_layout, parent, false);
            return new RegularFeatureViewHolder(view);
        } else if (viewType == 1) {
            view = inflater.inflate(R.layout.premium_feature_item_layout, parent, false);
            return new PremiumFeatureViewHolder(view);
        }

        return new HeaderFeatureViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FeatureViewHolder holder, int position) {
        FeatureItem item = items.get(position);
        holder.bindFeature(item);
    }

    @Override
    public int getItemViewType(int position) {
        FeatureItem item = items.get(position);
        return item.getType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Row description built only through the factories below, with no setters afterwards. A text
     * item carries just text; a feature item carries a title, a subtitle and a checked flag.
     */
    public static final class FeatureItem {
        private String text;

        private String title;
        private String subtitle;

        private boolean checked;

        private FeatureItem() {
        }

        /**
         * Order matters: non-empty text wins with -1 even if a title and subtitle are also set,
         * and 1 needs both title and subtitle non-empty. For example, of("Sync", "", true) has an
         * empty subtitle, so it returns 0 and becomes a regular row whose title is never bound.
         */
        public int getType() {
            if (!TextUtils.isEmpty(text)) {
                return -1;
            } else if (!TextUtils.isEmpty(subtitle) && !TextUtils.isEmpty(title)) {
                return 1;
            }

            return 0;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getTitle() {
            return title;
        }

        public String getText() {
            return text;
        }

        public boolean isChecked() {
            return checked;
        }

        public static FeatureItem ofText(String text) {
            FeatureItem item = new FeatureItem();
            item.text = text;

            return item;
        }

        public static FeatureItem of(String title, String subtitle, boolean checked) {
            FeatureItem item = new FeatureItem();
            item.title = title;
            item.subtitle = subtitle;
            item.checked = checked;

            return item;
        }

        /**
         * No field is set, so getType returns 0 and the item becomes a regular row.
         */
        public static FeatureItem empty() {
            return new FeatureItem();
        }
    }


    public static abstract class FeatureViewHolder extends RecyclerView.ViewHolder {
        FeatureViewHolder(View itemView) {
            super(itemView);
        }

        protected abstract void bindFeature(FeatureItem item);
    }

    /**
     * Puts the item's text into the view with id android.R.id.text1 inside the inflated layout.
     */
    public static class HeaderFeatureViewHolder extends FeatureViewHolder {
        TextView textView;

        public HeaderFeatureViewHolder(View itemView) {
            super(itemView);

            textView = itemView.findViewById(android.R.id.text1);
        }

        @Override
        protected void bindFeature(FeatureItem item) {
            textView.setText(item.getText());
        }
    }

    public static class RegularFeatureViewHolder extends FeatureViewHolder {
        public RegularFeatureViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void bindFeature(FeatureItem item) {

        }
    }

    /**
     * Each bind sets the title, the subtitle and one of the two checker drawables, so a recycled
     * holder never keeps the previous item's icon.
     */
    public static class PremiumFeatureViewHolder extends FeatureViewHolder {
        TextView titleView;
        TextView subtitleView;

        ImageView checkerIcon;

        public PremiumFeatureViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title);
            subtitleView = itemView.findViewById(R.id.subtitle);
            checkerIcon = itemView.findViewById(R.id.checker_icon);
        }

        @Override
        protected void bindFeature(FeatureItem item) {
            titleView.setText(item.getTitle());
            subtitleView.setText(item.getSubtitle());
            if (item.isChecked()) {
                checkerIcon.setImageResource(R.drawable.ic_checker_circle);
            } else {
                checkerIcon.setImageResource(R.drawable.ic_checker_circle_gray);
            }
        }
    }
}
