/*
 * Lets a ViewPager show neighbouring plan pages on tablets by giving pages a negative margin,
 * applied once per width: onMeasure applies it after the base measure, and onSizeChanged re-arms
 * it for the next measure.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.server.auditor.ssh.client.R;

public final class ChoosePlansViewPager extends ViewPager {

    /**
     * True until sizing succeeds for the current width; it starts true so the first measure with
     * children applies it.
     */
    private boolean pendingPageSizing = true;

    public ChoosePlansViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    public ChoosePlansViewPager(Context context) {
        this(context, null);
    }

    // На планшетах страница уже пейджера: отрицательный отступ показывает соседние страницы
    private void applyPageSizing() {
        if (!pendingPageSizing) return;
        if (getChildCount() <= 0) return;

        int measuredWidth = getMeasuredWidth();
        int pageWidth = measuredWidth;
        if (getResources().getBoolean(R.bool.isTablet)) {
            pageWidth =
                getResources().getDimensionPixelSize(R.dimen.common_tablet_maximum_width) + 100;
        }
        // Zero width means the pager is not measured yet; returning before the flag is cleared
        // retries on the next measure.
        if (measuredWidth <= 0) {
            return;
        }

        pendingPageSizing = false;
        // Example: width 1200 and page width 800 give margin -400 and an offscreen limit of
        // ceil(1.5)+1 = 3; on phones the margin is 0 and the limit is 2.
        setPageMargin(-(measuredWidth - pageWidth));
        final int offscreen = (int) Math.ceil((float) measuredWidth / pageWidth) + 1;
        setOffscreenPageLimit(offscreen);

        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        applyPageSizing();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        pendingPageSizing = true;
    }
}
