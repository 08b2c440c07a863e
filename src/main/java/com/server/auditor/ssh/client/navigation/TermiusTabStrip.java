/*
 * Shows a row of text tabs as a decor child of a ViewPager and slides them sideways as the pager
 * scrolls, so the tab of the current page sits in the middle. When the strip is attached, one
 * PagerObserver is registered with the pager for page changes and adapter changes, and with the
 * adapter for data-set changes. Its callbacks pass position and offset into layoutTabs and refresh
 * tab text and colours through updateTabText. The tab views and a bottom shadow view are created
 * once, using the adapter count seen at first attach. While bindAdapter and onPageScrolled rewrite
 * tab text they set notifyingAdapter, and the overridden requestLayout ignores requests made
 * during that time.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.server.auditor.ssh.client.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This widget is intended to be used as a child of ViewPager
 * It provides a very lightweight interactive graphical
 * indication of the current page title, or partial title, and its neighbors.
 */
@ViewPager.DecorView
public class TermiusTabStrip extends ViewGroup {
    /**
     * Attributes requested from the layout XML; the constructor reads only index 0, the text
     * appearance.
     */
    private final static int[] TAB_ATTRS = new int[]{
            android.R.attr.textAppearance,
            android.R.attr.textSize,
            android.R.attr.textColor,
            android.R.attr.gravity
    };

    private final PagerObserver pagerObserver = new PagerObserver();
    /**
     * Holds the adapter that pagerObserver is registered with, so a later adapter change or detach
     * can unregister from it without the strip keeping the adapter alive.
     */
    private WeakReference<PagerAdapter> adapterRef;
    ViewPager viewPager;
    private ArrayList<AppCompatTextView> tabViews = new ArrayList<>();
    private List<TrialExpiredPageModel> tabModels = new ArrayList<>();
    private View shadowView;
    private int currentIdx = 0;
    /**
     * Stays -1 until createTabViews loads the dimension. layoutTabs uses it as the whole travel
     * span, so neighbouring tabs sit maxTabWidth / tab count pixels apart.
     */
    private int maxTabWidth = -1;
    private int tabTextAppearance;
    private int shadowElevation = 0;
    private int lastPosition;
    /**
     * Set while layoutTabs runs so that bindAdapter, if reached during a layout pass, does not
     * start a nested layoutTabs.
     */
    private boolean updatingLayout;
    private boolean notifyingAdapter;
    /**
     * The initializer also sets lastPosition to currentIdx (0), so both stored values start at
     * position 0, offset 0.
     */
    float positionOffset = (float) (lastPosition = currentIdx);

    public TermiusTabStrip(Context context) {
        this(context, null);
    }

    public TermiusTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadowView = new View(context);

        // Read styles
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, TAB_ATTRS);
        // Returns 0 when no text appearance is given; createTabViews then skips all tab text
        // styling.
        tabTextAppearance = styledAttributes.getResourceId(0, 0);
        styledAttributes.recycle();

        shadowElevation = getResources().getDimensionPixelSize(R.dimen.choose_purchase_plans_tabs_elevation);
    }

    /**
     * Each tab gets a click listener that carries its own index. The shadow view is added after
     * the tabs, so it is the last child. onAttachedToWindow calls this only while the shadow view
     * has no parent, which keeps tabs from being created twice.
     */
    private void createTabViews(int tabCount) {
        Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.circularstd_medium);
        maxTabWidth = getResources().getDimensionPixelSize(R.dimen.choose_purchase_plans_tabs_maximum_width);
        for (int i = 0; i < tabCount; i++) {
            AppCompatTextView textView = new AppCompatTextView(getContext());
            textView.setCompoundDrawablePadding(getContext().getResources()
                    .getDimensionPixelSize(R.dimen.choose_purchase_plans_tabs_drawable_padding));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            tabViews.add(textView);
            addView(textView);
            textView.setOnClickListener(new TabClickListener(this, i));
        }

        ViewGroup.LayoutParams shadowLps = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, shadowElevation);
        addView(shadowView, shadowLps);

        // The 20sp size and the font are set after the appearance, so they override any size or
        // typeface it defines.
        if (tabTextAppearance != 0) {
            for (AppCompatTextView view : tabViews) {
                TextViewCompat.setTextAppearance(view, tabTextAppearance);

                view.setSingleLine();
                view.setEllipsize(TextUtils.TruncateAt.END);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
                view.setTypeface(typeface);
            }
        }
    }

    /**
     * Pages without a tab view are skipped. A page with a model shows the model text
     * and colour instead of the adapter title. Pages beyond the model list keep the adapter title.
     */
    private void updateTabText(PagerAdapter adapter, int tabCount) {
        // Both bounds are needed because the adapter count can grow past the number of tab views
        // created at first attach.
        for (int i = 0; i < tabCount && i < tabViews.size(); i++) {
            TextView textView = tabViews.get(i);
            CharSequence text = adapter.getPageTitle(i);
            if (tabModels.size() > i) {
                TrialExpiredPageModel model = tabModels.get(i);
                text = model.getText();
                int textColor = model.getTextColor();
                textView.setTextColor(ContextCompat.getColor(textView.getContext(), textColor));

                if (model.getIcon() != 0) {
                    Drawable drawable = ContextCompat.getDrawable(textView.getContext(), model.getIcon());
                    // Icons on tabs that are not current are tinted primary_light. mutate() gives
                    // this drawable its own state, so the tint does not reach other drawables
                    // loaded from the same resource.
                    if (i != currentIdx && drawable != null) {
                        drawable = drawable.mutate();
                        drawable.setColorFilter(ContextCompat.getColor(textView.getContext(), R.color.primary_light), PorterDuff.Mode.SRC_IN);
                    }
                    textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }
                // Replaces the model colour on tabs that are not current. A model with icon 0
                // leaves the tab's existing compound drawable unchanged.
                if (i != currentIdx) {
                    textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.primary_light));
                }
            }
            textView.setText(text);
        }
    }

    /**
     * Places tab i at the centre, minus half its width, plus i steps, minus tabPosition steps,
     * where one step is maxTabWidth / count. Example: width 1000, maxTabWidth 600, 3 tabs (step
     * 200), each 100 wide, tabPosition 1.0: tab 0 left = 500-50+0-200 = 250, tab 1 = 450
     * (centred), tab 2 = 650. At 1.5 every tab moves 100 further left.
     */
    void layoutTabs(int position, float offset, boolean triggerOnPageChanged) {
        float tabPosition = position + offset;
        // Only the offset is compared with the stored one, so a call with a new position but an
        // equal offset also returns here unless triggerOnPageChanged is true.
        if (!triggerOnPageChanged && offset == positionOffset) {
            // No update
            return;
        }

        updatingLayout = true;

        int width = getWidth();
        int height = getHeight();
        int centralWidth = width / 2;

        for (int i = 0; i < tabViews.size(); i++) {
            TextView textView = tabViews.get(i);
            final int childLeft = centralWidth - textView.getMeasuredWidth() / 2
                    + i * (maxTabWidth / tabViews.size()) - (int) ((maxTabWidth / tabViews.size()) * tabPosition);
            final int childTop = height / 2 - textView.getMeasuredHeight() / 2;
            tabViews.get(i).layout(childLeft, childTop, childLeft + textView.getMeasuredWidth(),
                    childTop + textView.getMeasuredHeight());
        }
        int shadowViewHeight = shadowView.getMeasuredHeight();
        int shadowViewWidth = shadowView.getMeasuredWidth();
        // Pins the shadow to the bottom edge at its measured height, which comes from
        // shadowElevation in onMeasure.
        shadowView.layout(0, height - shadowViewHeight, shadowViewWidth, height);
        this.lastPosition = position;
        this.positionOffset = offset;

        updatingLayout = false;
    }

    /**
     * Uses viewPager, which is set only between onAttachedToWindow and onDetachedFromWindow. The
     * clicked view is not used.
     */
    public void onTabClicked(int item, View v) {
        viewPager.setCurrentItem(item);
    }

    /**
     * A null adapter gives tabCount 0, so no text changes and no tab is measured. Tabs are
     * measured up to 80% of the inner width. Example: width 500 with no padding allows at most
     * 400.
     */
    void bindAdapter(PagerAdapter adapter) {
        int tabCount = 0;
        if (adapter != null) {
            tabCount = adapter.getCount();
        }
        notifyingAdapter = true;
        updateTabText(adapter, tabCount);

        int widthSpec = MeasureSpec.makeMeasureSpec(
                Math.max(0, (int) ((getWidth() - getPaddingLeft() - getPaddingRight()) * 0.8f)),
                MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(
                Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom()), MeasureSpec.AT_MOST);
        for (int i = 0; i < tabCount && i < tabViews.size(); i++) {
            TextView child = tabViews.get(i);
            child.measure(widthSpec, heightSpec);
        }

        // Skipped when bindAdapter is reached from inside layoutTabs.
        if (!updatingLayout) {
            layoutTabs(lastPosition, positionOffset, false);
        }
        notifyingAdapter = false;
    }

    /**
     * Moves pagerObserver's data-set registration from the old adapter to the new one and keeps
     * only a weak reference to the new one.
     */
    void onAdapterChanged(PagerAdapter oldAdapter, PagerAdapter newAdapter) {
        if (oldAdapter != null) {
            oldAdapter.unregisterDataSetObserver(pagerObserver);
            adapterRef = null;
        }

        if (newAdapter != null) {
            newAdapter.registerDataSetObserver(pagerObserver);
            adapterRef = new WeakReference<>(newAdapter);
        }

        // The reset and rebind happen only while attached to a pager. When detached, only the
        // registration is changed.
        if (viewPager != null) {
            // The stored position is reset to currentIdx and the stored offset to 0 before
            // rebinding.
            lastPosition = currentIdx;
            positionOffset = 0f;
            bindAdapter(newAdapter);
            requestLayout();
        }
    }

    public int getCurrentIdx() {
        return currentIdx;
    }

    /**
     * Returns 0 without a background; onMeasure takes the larger of this and the current tab's
     * height.
     */
    int getMinHeight() {
        int height = 0;
        Drawable bg = getBackground();
        if (bg != null) {
            height = bg.getIntrinsicHeight();
        }
        return height;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        ViewParent parent = getParent();
        // Finding the pager by parent is what makes this work, so any other parent fails right
        // away.
        if (!(parent instanceof ViewPager)) {
            throw new IllegalStateException("PagerTitleStrip must be a direct child of a ViewPager.");
        }

        final ViewPager pager = (ViewPager) parent;
        final PagerAdapter adapter = pager.getAdapter();

        pager.addOnPageChangeListener(pagerObserver);
        pager.addOnAdapterChangeListener(pagerObserver);
        viewPager = pager;

        if (adapter != null) {
            // A shadow view that has no parent means tabs have not been created yet. On a later
            // attach the existing tabs are reused, and their count stays at the first adapter's
            // count.
            if (shadowView.getParent() == null) {
                createTabViews(adapter.getCount());
            }
            // Passes the adapter registered before, if it is still reachable, so its observer
            // registration is removed before the current adapter is bound.
            onAdapterChanged(adapterRef != null ? adapterRef.get() : null, adapter);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Removes pagerObserver from all three roles it was given at attach.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pagerObserver);
            viewPager.removeOnAdapterChangeListener(pagerObserver);
            viewPager = null;
        }
        if (adapterRef != null) {
            PagerAdapter oldAdapter = adapterRef.get();
            if (oldAdapter != null) {
                oldAdapter.unregisterDataSetObserver(pagerObserver);
            }
            adapterRef = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (viewPager != null) {
            // A negative stored offset is treated as 0, and the layout is forced even when the
            // offset has not changed.
            float offset = positionOffset >= 0 ? positionOffset : 0;
            layoutTabs(lastPosition, offset, true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is needed because tab positions are computed from the strip's full width.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("Must measure with an exact width");
        }

        // The shadow is measured to the full width and, where the spec allows, to a height of
        // shadowElevation.
        final int shadowLpWidth = ViewGroup.getChildMeasureSpec(widthMeasureSpec, 0, ViewGroup.LayoutParams.MATCH_PARENT);
        final int shadowLpHeight = ViewGroup.getChildMeasureSpec(heightMeasureSpec, 0, shadowElevation);

        shadowView.measure(shadowLpWidth, shadowLpHeight);

        final int childHeightSize = ViewGroup.getChildMeasureSpec(heightMeasureSpec, 0, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int width = MeasureSpec.getSize(widthMeasureSpec);

        final int childWidthSize = ViewGroup.getChildMeasureSpec(widthMeasureSpec, 0,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        for (TextView textView : tabViews) {
            textView.measure(childWidthSize, childHeightSize);
        }

        final int heightSize;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            heightSize = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            // Uses the tab at currentIdx, or only the minimum height if no tabs were created.
            heightSize = Math.max(getMinHeight(), tabViews.isEmpty() ? 0 : tabViews.get(currentIdx).getMeasuredHeight());
        }
        // Needs currentIdx to be a valid tab index when tabs exist. The child's state bits are
        // shifted into the height position for resolveSizeAndState.
        final int childState = tabViews.isEmpty() ? 0 : tabViews.get(currentIdx).getMeasuredState();
        setMeasuredDimension(width, resolveSizeAndState(heightSize, heightMeasureSpec,
                childState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    @Override
    public void requestLayout() {
        // While tab text is being rewritten, layout requests from the child TextViews reach this
        // method and are dropped, so rewriting text does not trigger a relayout of the strip.
        if (!notifyingAdapter) {
            super.requestLayout();
        }
    }

    /**
     * Only stores the index. Tab colours follow it at the next updateTabText call.
     */
    public void setCurrentIdx(int currentIdx) {
        this.currentIdx = currentIdx;
    }

    public void setShadowColor(int color) {
        if (shadowView != null) {
            shadowView.setBackgroundColor(color);
        }
    }

    /**
     * Copies the entries into the strip's own list. They take effect the next time tab text is
     * updated.
     */
    public void setTabModelList(List<TrialExpiredPageModel> tabModelList) {
        tabModels.clear();
        tabModels.addAll(tabModelList);
    }

    private class PagerObserver extends DataSetObserver implements ViewPager.OnPageChangeListener, ViewPager.OnAdapterChangeListener {
        private int scrollState;

        PagerObserver() {
        }

        @Override
        public void onChanged() {
            // Rebinds text and measurement, then forces a layout at the pager's current item using
            // the stored offset, clamped to at least 0.
            bindAdapter(viewPager.getAdapter());
            float offset = positionOffset >= 0 ? positionOffset : 0;
            layoutTabs(viewPager.getCurrentItem(), offset, true);
        }

        @Override
        public void onAdapterChanged(ViewPager vp, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
            TermiusTabStrip.this.onAdapterChanged(oldAdapter, newAdapter);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Rounds to the nearest page, so the highlighted tab switches halfway through a swipe.
            // Example: position 1 with offset 0.6 gives (int) 2.1 = 2, and offset 0.4 gives (int)
            // 1.9 = 1.
            currentIdx = (int) (position + positionOffset + 0.5);
            layoutTabs(position, positionOffset, false);
            int tabCount = 0;
            // With no adapter tabCount stays 0, so updateTabText changes nothing even though it is
            // given null.
            if (TermiusTabStrip.this.viewPager.getAdapter() != null) {
                tabCount = TermiusTabStrip.this.viewPager.getAdapter().getCount();
            }
            // The flag is set only while the tab text is updated.
            notifyingAdapter = true;
            updateTabText(viewPager.getAdapter(), tabCount);
            notifyingAdapter = false;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // State 0 is ViewPager's idle state. While a drag or settle is in progress,
            // onPageScrolled updates the index instead.
            if (scrollState == 0) {
                currentIdx = position;
                bindAdapter(TermiusTabStrip.this.viewPager.getAdapter());
                float offset = TermiusTabStrip.this.positionOffset >= 0 ? TermiusTabStrip.this.positionOffset : 0;
                layoutTabs(viewPager.getCurrentItem(), offset, true);
            }

        }
    }

}
