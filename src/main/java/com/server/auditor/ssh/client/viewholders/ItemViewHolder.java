/*
 * Base holder for rows that switch between an icon and a checker image with a flip animation. The
 * constructor looks up the header, footer, icon, checker and progress views. Only when the layout
 * has a flip check area does it wire that area to check clicks and the clickable layout to taps
 * and long presses. Each handler gives the ContextualMenuListener the adapter position and a
 * FlipAnimationCallback over the icon and checker, through which the listener can call
 * animateFlip. bind lets the subclass fill data through bindData, then chooses which of the two
 * views is shown.
 */
package com.server.auditor.ssh.client.viewholders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostngroups.ContextualMenuListener;
import com.server.auditor.ssh.client.fragments.hostngroups.HostItemHolder;
import com.server.auditor.ssh.client.utils.animation.FlipAnimation;

public abstract class ItemViewHolder<T> extends BaseHostViewHolder<T> {

    private TextView footerText;
    private TextView headerText;
    private ImageView iconImage;
    private View checkerImage;
    private View progressView;
    private FlipAnimation flipAnimator;

    public ItemViewHolder(View itemView, ContextualMenuListener listener) {
        super(itemView);

        setHeaderText((TextView) itemView.findViewById(R.id.header_text));
        setFooterText((TextView) itemView.findViewById(R.id.footer_text));
        setIconImage((ImageView) itemView.findViewById(R.id.icon_image));
        setCheckerImage(itemView.findViewById(R.id.checkerImage));
        progressView = itemView.findViewById(R.id.gridProgressView);
        // Layouts without the flip check area get no listeners from this constructor, so their
        // rows do not reach the handlers below.
        if (itemView.findViewById(R.id.checkLayoutFlipAnimation) != null) {
            itemView.findViewById(R.id.checkLayoutFlipAnimation).setOnClickListener(new ItemClickListener(this, listener));
            View clickableLayout = itemView.findViewById(R.id.clickable_layout);
            clickableLayout.setOnClickListener(new ItemTapListener(this, listener));
            clickableLayout.setOnLongClickListener(new ItemLongClickListener(this, listener));
        }
    }

    public View getCheckerImage() {
        return checkerImage;
    }


    public TextView getFooterText() {
        return footerText;
    }

    public TextView getHeaderText() {
        return headerText;
    }

    public ImageView getIconImage() {
        return iconImage;
    }

    public View getProgressView() {
        return this.progressView;
    }

    /**
     * Create callback for animation between two views.
     *
     * @param fromView - first view for animation.
     * @param toView   - second view for animation.
     * @return - {@link HostItemHolder} container.
     */
    HostItemHolder createAnimationCallback(View fromView, View toView) {
        return new FlipAnimationCallback(this, fromView, toView);
    }

    public void setCheckerImage(View checkerImage) {
        this.checkerImage = checkerImage;
    }

    /**
     * Builds a new FlipAnimation on every call and starts it on the parent of view, not on view
     * itself.
     */
    public void animateFlip(View view, View flippedView, boolean show, long duration) {
        flipAnimator = new FlipAnimation(view, flippedView);
        flipAnimator.setDuration(duration);
        cancelFlipAnimation(show);
        ((ViewGroup) view.getParent()).startAnimation(flipAnimator);
    }

    public void setIconImage(ImageView iconImage) {
        this.iconImage = iconImage;
    }

    public void setFooterText(TextView footerText) {
        this.footerText = footerText;
    }

    /**
     * A missing callback or a position of -1 drops the click.
     */
    public void handleClick(ContextualMenuListener callback, View v) {
        int position = getAdapterPosition();
        if (callback != null && position != -1) {
            callback.onItemCheckClick(position, createAnimationCallback(getIconImage(), getCheckerImage()));
        }
    }

    /**
     * Final, so subclasses fill only bindData; the visibility step after it makes a flipped row
     * show the checker and a plain row show the icon, whatever the last animation left.
     */
    @Override
    public final void bind(T model, boolean flipped) {
        bindData(model, flipped);
        cancelFlipAnimation(flipped);
        if (flipped) {
            getIconImage().setVisibility(View.GONE);
            getCheckerImage().setVisibility(View.VISIBLE);
        } else {
            getIconImage().setVisibility(View.VISIBLE);
            getCheckerImage().setVisibility(View.GONE);
        }
    }

    public void setHeaderText(TextView headerText) {
        this.headerText = headerText;
    }

    public void handleTap(ContextualMenuListener callback, View v) {
        int position = getAdapterPosition();
        // Unlike handleClick, this tests position >= 0, which rejects -1 as well as any other
        // negative value.
        if (callback != null && position >= 0) {
            callback.onItemClick(getAdapterPosition(), createAnimationCallback(getIconImage(), getCheckerImage()));
        }
    }

    protected abstract void bindData(T model, boolean flipped);

    /**
     * Stops the current animator only when the row is not flipped; a flipped row's animation is
     * left running.
     */
    public void cancelFlipAnimation(boolean isFlipped) {
        if (!isFlipped && flipAnimator != null) {
            flipAnimator.stopFlip();
        }
    }

    /**
     * Returns false, leaving the long press unconsumed, when there is no callback or the position
     * is -1; otherwise the callback's answer decides. Unlike the swivel holder, it passes no touch
     * point.
     */
    public boolean handleLongClick(ContextualMenuListener callback, View v) {
        int position = getAdapterPosition();
        return callback != null && position != -1 &&
                callback.onItemLongClick(position, null, createAnimationCallback(getIconImage(), getCheckerImage()));
    }
}
