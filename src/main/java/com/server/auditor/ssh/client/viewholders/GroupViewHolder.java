/*
 * Binds a group row: the title with search matches highlighted, a footer built from the nested
 * host count, and a shared or plain group icon. Check-box and click wiring come from
 * SwivelCheckViewHolder. As a group touch target, the row responds to scale changes by animating
 * itself and setting its alpha. bindData reads searchTerms without a default, so setSearchTerms
 * has to be called before the first bind.
 */
package com.server.auditor.ssh.client.viewholders;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.animation.ScaleAnimation;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.hostngroups.ContextualMenuListener;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupContainer;
import com.server.auditor.ssh.client.fragments.hostngroups.touch.GroupTouchTarget;
import com.server.auditor.ssh.client.icons.ItemIcon;
import com.server.auditor.ssh.client.utils.SearchHighlighter;

import java.text.MessageFormat;

public final class GroupViewHolder extends SwivelCheckViewHolder<GroupContainer>
        implements GroupTouchTarget
{

    public String[] searchTerms;

    private final long animationDuration = 200L;
    /**
     * Scale the row was last animated to; animateScale updates it so each new animation starts
     * where the previous one ended.
     */
    private float currentScale = 1.0F;
    private final float normalScale = 1.0F;
    private final float pressedScale = 1.05F;

    public GroupViewHolder(final View itemView, ContextualMenuListener callback) {
        super(itemView, callback);
    }

    /**
     * Scales both axes from "from" to "to" around the row's center, and fill-after keeps the final
     * scale once the 200 ms run ends.
     */
    private final void animateScale(final View view, final float from, final float to) {
        ScaleAnimation scaleAnim = new ScaleAnimation(
                from,
                to,
                from ,
                to,
                ScaleAnimation.RELATIVE_TO_SELF,
                0.5F,
                ScaleAnimation.RELATIVE_TO_SELF,
                0.5F
        );
        scaleAnim.setFillAfter(true);
        scaleAnim.setDuration(animationDuration);
        currentScale = to;
        view.startAnimation(scaleAnim);
    }

    @Override
    public void onScaleChanged(final float scale) {
        // A scale of exactly 1.0 returns the row to rest, shrinking it only if it is still
        // enlarged. Any other value, for example 0.5, grows the row to 1.05 and sets its alpha to
        // 0.5.
        if (scale == 1.0F) {
            if (currentScale != 1.0F)
                animateScale(itemView, currentScale, normalScale);
            itemView.setAlpha(scale);
        } else {
            animateScale(itemView, currentScale, pressedScale);
            itemView.setAlpha(scale);
        }
    }

    @Override
    protected void bindData(GroupContainer model, boolean flipped) {
        final Context context = itemView.getContext();
        final GroupDBModel group = model.getGroup();
        SpannableStringBuilder headerText = new SpannableStringBuilder(group.getTitle());

        if (searchTerms.length != 0) {
            headerText = SearchHighlighter.highlight(searchTerms, headerText);
        }
        ((AppCompatTextView) itemView.findViewById(ViewIds.header_text))
                .setText(headerText);
        // The hosts_plurals string is used as a MessageFormat pattern, with the group's count of
        // all nested hosts as argument zero.
        String footer = MessageFormat.format(
                context
                        .getResources()
                        .getString(R.string.hosts_plurals),
                group.getCountAllNestedHosts()
        );
        ((AppCompatTextView) itemView.findViewById(ViewIds.footer_text))
                .setText(footer);

        if (model.getGroup().isShared()) {
            ((AppCompatImageView) itemView.findViewById(ViewIds.imageView))
                    .setImageDrawable(ItemIcon.SHARED_GROUP.getDrawable(context));
        } else {
            ((AppCompatImageView) itemView.findViewById(ViewIds.imageView))
                    .setImageDrawable(ItemIcon.GROUP.getDrawable(context));
        }
    }

    public final void setSearchTerms(String[] searchTerms) {
        this.searchTerms = searchTerms;
    }
}
