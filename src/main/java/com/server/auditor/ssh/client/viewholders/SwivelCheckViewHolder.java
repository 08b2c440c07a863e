/*
 * Base holder for rows whose selection is shown by a SwivelCheckView. Clicks on the check view,
 * and taps and long presses on the clickable layout, each report the adapter position to the
 * ContextualMenuListener. Each report comes with a callback whose onFlip sets the check view's
 * checked state. A TouchPointTracker on the same layout stores the last press-down point, which
 * the long-press handler passes on. bind fills data through bindData, then sets the check state
 * from flipped.
 */
package com.server.auditor.ssh.client.viewholders;

import android.graphics.Point;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;
import com.server.auditor.ssh.client.fragments.hostngroups.ContextualMenuListener;
import com.server.auditor.ssh.client.fragments.hostngroups.HostItemHolder;
import com.server.auditor.ssh.client.fragments.hostngroups.SwivelCheckView;

public abstract class SwivelCheckViewHolder<T> extends BaseHostViewHolder<T> {

    public SwivelCheckViewHolder(View itemView, final ContextualMenuListener callback) {
        super(itemView);
        ((SwivelCheckView) itemView.findViewById(ViewIds.swivel_check)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = SwivelCheckViewHolder.this.getAdapterPosition();
                callback.onItemCheckClick(position, new HostItemHolder() {
                    @Override
                    public void onFlip(boolean flipped, long duration) {
                        ((SwivelCheckView) itemView.findViewById(ViewIds.swivel_check)).setChecked(flipped);
                    }
                });
            }
        });

        // View to track touch point coordinates
        View clickableLayout = itemView.findViewById(R.id.clickable_layout);
        // One Point is shared by the tracker and the long-press handler; the tracker overwrites it
        // on every press down, before the long press fires.
        final Point point = new Point(0, 0);
        clickableLayout.setOnTouchListener(new TouchPointTracker(point));
        clickableLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = SwivelCheckViewHolder.this.getAdapterPosition();
                if (position >= 0) {
                    callback.onItemClick(position, new HostItemHolder() {
                        @Override
                        public void onFlip(boolean flipped, long duration) {
                            ((SwivelCheckView) itemView.findViewById(ViewIds.swivel_check)).setChecked(flipped);
                        }
                    });
                }
            }
        });
        clickableLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = SwivelCheckViewHolder.this.getAdapterPosition();
                // Returns false for a position of -1 so the press is not consumed.
                return position != -1 &&
                        callback.onItemLongClick(position, point, new HostItemHolder() {
                            @Override
                            public void onFlip(boolean flipped, long duration) {
                                ((SwivelCheckView) itemView.findViewById(ViewIds.swivel_check)).setChecked(flipped);
                            }
                        });

            }
        });
    }

    @Override
    public void bind(T model, boolean flipped) {
        // The data is bound before the check state is restored from flipped.
        bindData(model, flipped);
        ((SwivelCheckView) itemView.findViewById(ViewIds.swivel_check)).setChecked(flipped, false);
    }

    protected abstract void bindData(T model, boolean flipped);

}
