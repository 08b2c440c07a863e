/*
 * Breadcrumb row for browsing nested groups: a horizontal scroller of group headers separated by
 * arrow views, placed at the top of a container. setCurrentGroup drives it by walking parent ids
 * from the database into ancestorIds. It then rebuilds one header per ancestor after a leading
 * root header, recording each header with its group id in pathItems. Those records back the
 * touch-point hit tests in getItemIdAt, highlightAt and clearHighlight, and navigateUp clicks the
 * parent's header to go one level up. attachTo installs the show and hide animations on a root
 * layout.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.hostngroups.PathItem;
import com.server.auditor.ssh.client.models.tags.DefaultItemTag;
import com.server.auditor.ssh.client.models.tags.ItemTag;
import com.server.auditor.ssh.client.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GroupPathView {
    private final Context context;
    private final ViewGroup container;
    private final LinearLayout itemsLayout;
    private final GroupDBAdapter groupAdapter;
    /**
     * Ids from the outermost group down to the current one, so the first entry is the top
     * ancestor.
     */
    private final LinkedList<Long> ancestorIds = new LinkedList<>();
    private final View scrollView;
    private View.OnClickListener clickListener;
    /**
     * When false, the root header reads R.string.all_hosts and clearing the group detaches the
     * row. When true, the root header reads R.string.root_groups and the row stays. It starts
     * false.
     */
    private boolean showRoot = false;
    /**
     * One entry per header view in display order, with arrows excluded and -1 for the root header;
     * the hit tests walk this list.
     */
    private ArrayList<PathItem> pathItems = new ArrayList<>();

    public GroupPathView(Context context, final ViewGroup container, View.OnClickListener onClickListener) {
        this.context = context;
        this.container = container;
        // Inflating with container as the root attaches the path layout at once, so the scroll
        // view starts out as a child of container.
        View pathView = View.inflate(context, R.layout.path_view, container);
        itemsLayout = (LinearLayout) pathView.findViewById(R.id.path_items_lin_lay);
        scrollView = pathView.findViewById(R.id.host_group_path_horizontal_ScrollView);
        scrollView.setVisibility(View.VISIBLE);
        clickListener = onClickListener;
        groupAdapter = App.getInstance().getGroupDBAdapter();
        // post queues LayoutRunnable to run later on the main thread rather than during
        // construction.
        scrollView.post(new LayoutRunnable(this, container));
    }

    /**
     * Returns 0 when container holds exactly two children; otherwise it returns the scroll row's
     * height, which stays 0 until the row has been laid out.
     */
    public int getPathHeight() {
        if (container.getChildCount() == 2) {
            return 0;
        }
        return scrollView.getHeight();
    }

    private View createHeader(GroupDBModel item, boolean isLast) {
        View view = View.inflate(context, R.layout.item_header_groups_path, null);
        TextView groupName;
        // A null item is the root header, and its text depends on showRoot.
        if (item == null) {
            if (showRoot == false) {
                groupName = (TextView) view.findViewById(R.id.header_text);
                groupName.setText(R.string.all_hosts);
                groupName.setTextColor(ThemeUtils.getColorFromAttr(context, R.attr.accentUIColor));
            } else {
                groupName = (TextView) view.findViewById(R.id.header_text);
                groupName.setText(R.string.root_groups);
                groupName.setTextColor(ThemeUtils.getColorFromAttr(context, R.attr.accentUIColor));
            }
        } else if (TextUtils.isEmpty(item.getTitle())) {
            groupName = (TextView) view.findViewById(R.id.header_text);
            groupName.setText(R.string.default_string);
        } else {
            groupName = (TextView) view.findViewById(R.id.header_text);
            groupName.setText(item.getTitle());
            groupName.setTypeface(null, Typeface.NORMAL);
            groupName.setTextColor(ThemeUtils.getColorFromAttr(context, R.attr.accentUIColor));
        }
        ItemTag tag = new DefaultItemTag();
        view.setOnClickListener(clickListener);

        // The root header's tag keeps whatever id DefaultItemTag starts with; group headers carry
        // their database id for the click listener.
        if (item != null) {
            tag.id = item.getIdInDatabase();
        }
        view.setTag(tag);
        return view;
    }

    private void addPathItem(View view, long id) {
        PathItem item = new PathItem(view, id);
        pathItems.add(item);
    }

    public void attachTo(ViewGroup root) {
        setupTransitions(root);
    }

    /**
     * Both animations target the scroll view, run 300 ms and start with no delay. Appearing fades
     * alpha from 0.5 to 1 while scaling height up from 0, and disappearing reverses both.
     */
    private void setupTransitions(ViewGroup root) {
        LayoutTransition transition = new LayoutTransition();
        //show
        Animator animator1 = ObjectAnimator.ofFloat(scrollView, "alpha", 0.5f, 1f);
        Animator animator2 = ObjectAnimator.ofFloat(scrollView, "scaleY", 0, 1);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300).playTogether(animator1, animator2);
        transition.setAnimator(LayoutTransition.APPEARING, animatorSet);
        //hide
        Animator anim3 = ObjectAnimator.ofFloat(scrollView, "alpha", 1f, 0.5f);
        Animator anim4 = ObjectAnimator.ofFloat(scrollView, "scaleY", 1, 0);
        AnimatorSet animSet2 = new AnimatorSet();
        animSet2.setDuration(300).playTogether(anim3, anim4);
        animSet2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The items are cleared only after the hide animation ends, so the old path stays
                // visible while it shrinks.
                if (itemsLayout != null) {
                    itemsLayout.removeAllViews();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        transition.setAnimator(LayoutTransition.DISAPPEARING, animSet2);
        transition.setStartDelay(LayoutTransition.APPEARING, 0);
        transition.setStartDelay(LayoutTransition.DISAPPEARING, 0);
        root.setLayoutTransition(transition);
    }

    public void setCurrentGroup(Long groupId) {
        // Both null and -1 mean no group is open. With showRoot false, the row is detached from
        // container and the method stops before rebuilding.
        if (groupId == null || groupId == -1L) {
            if (itemsLayout != null && scrollView.getParent() != null && showRoot == false) {
                container.removeView(scrollView);
            }
            ancestorIds.clear();
            if (showRoot == false) {
                return;
            }
        }

        // Reached for a real id, or with no group when showRoot is true; for null, loadPath leaves
        // the list empty and the row shows only the root header.
        loadPath(groupId);
        rebuildPath();
    }

    /**
     * Fill {@linkplain GroupPathView#ancestorIds} by ids of path items.
     */
    private void loadPath(Long groupId) {
        ancestorIds.clear();
        if (groupId == null) {
            return;
        }

        // Walks upward and prepends each id, so the list ends up outermost first. For example,
        // group 7 with parent 3, whose parent is null, gives [3, 7].
        Long ancestorId = groupId;
        while (ancestorId != null) {
            GroupDBModel ancestorGroup = groupAdapter.getItemByLocalId(ancestorId);
            // A group missing from the database ends the walk; its id is left out of the list.
            if (ancestorGroup != null) {
                ancestorIds.add(0, ancestorId);
                ancestorId = ancestorGroup.getParentGroupId();
            } else {
                ancestorId = null;
            }
        }
    }

    /**
     * Rebuilds from scratch: the row's children and pathItems are cleared, the root header (id -1)
     * goes first, and each group adds an arrow and then its header. For a path [3, 7], the row
     * becomes root, arrow, 3, arrow, 7, and pathItems holds -1, 3, 7.
     */
    private void rebuildPath() {
        List<GroupDBModel> pathGroups = getPathModels();
        Context context = this.context;

        if (context == null) {
            return;
        }
        if (itemsLayout != null) {
            itemsLayout.removeAllViews();
            pathItems.clear();

            View current = createHeader(null, pathGroups.size() < 1);
            itemsLayout.addView(current);
            addPathItem(current, -1);

            int last = pathGroups.size() - 1;

            for (int i = 0; i <= last; i++) {
                GroupDBModel group = pathGroups.get(i);
                current = createHeader(group, i == last);

                itemsLayout.addView(createArrowView());
                itemsLayout.addView(current);
                addPathItem(current, group.getIdInDatabase());

                // Animates scrollX to the row's current width on each pass, pushing the view
                // toward its right end, where the deepest group sits.
                int endWidth = itemsLayout.getWidth();
                ObjectAnimator scroll = ObjectAnimator.ofInt(scrollView, "scrollX", endWidth);
                scroll.start();
            }
            // Re-adds the scroll row at index 0 when an earlier clear detached it, so it again
            // leads the container.
            if (scrollView.getParent() == null) {
                container.addView(scrollView, 0);
            }
        }
    }

    /**
     * Separator placed between headers; it uses the header layout but is not clickable, so it
     * never opens a group.
     */
    private View createArrowView() {
        View view = View.inflate(context, R.layout.item_header_groups_path, null);
        view.setClickable(false);
        TextView arrow = (TextView) view.findViewById(R.id.header_text);

        arrow.setText("\u276f");
        arrow.setTypeface(null, Typeface.NORMAL);
        arrow.setTextColor(ThemeUtils.getColorFromAttr(context, R.attr.accentUIColor));
        // context must be an Activity because of the cast below. The padding is 10
        // density-independent pixels, for example 30 px at density 3.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int pad = (int) (metrics.density * 10);
        arrow.setPadding(0, pad, 0, pad);
        return view;
    }

    /**
     * Looks up each ancestor again by local id, keeping the order of ancestorIds.
     */
    private List<GroupDBModel> getPathModels() {
        List<GroupDBModel> result = new ArrayList<>();
        for (Long id : ancestorIds) {
            result.add(App.getInstance().getGroupDBAdapter().getItemByLocalId(id));
        }
        return result;
    }

    /**
     * Returns the id of the group whose path item contains the given point (x on the screen, y within
     * the path row), or 0 if none does.
     */
    public long getItemIdAt(float x, float y) {
        for (PathItem item : pathItems) {
            View itemView = item.getView();
            int[] location = new int[2];
            itemView.getLocationOnScreen(location);

            // For example, a header at screen x 120 with width 80 matches x from 120 to 199, since
            // Rect.contains excludes the right edge.
            Rect bounds = new Rect(location[0], 0, location[0] + itemView.getWidth(), itemsLayout.getHeight());
            if (bounds.contains((int) x, (int) y)) {
                return item.getGroupId();
            }
        }
        return 0L;
    }

    public void highlightAt(float rawX, float rawY) {
        for (PathItem item : pathItems) {
            View itemView = item.getView();
            int[] location = new int[2];
            itemView.getLocationOnScreen(location);

            // Every item is set on each call, so a highlighted header returns to normal as soon as
            // the point leaves it.
            Rect bounds = new Rect(location[0], 0, location[0] + itemView.getWidth(), itemsLayout.getHeight());
            if (bounds.contains((int) rawX, (int) rawY)) {
                item.setState(PathItem.STATE_HIGHLIGHTED);
            } else {
                item.setState(PathItem.STATE_NORMAL);
            }
        }
    }

    /**
     * Returns true when there is nothing to go up to, and false after clicking the parent's
     * header. Children run root, arrow, g1, arrow, g2, so the parent is third from the end: with
     * five children that is index 2 (g1), and with three it is index 0 (root).
     */
    public boolean navigateUp() {
        if (ancestorIds.size() == 0) {
            return true;
        }

        if (itemsLayout.getChildCount() >= 3) {
            View parentItem = itemsLayout.getChildAt(itemsLayout.getChildCount() - 3);
            parentItem.performClick();
            return false;
        } else {
            return true;
        }
    }

    public void clearHighlight() {
        for (PathItem item : pathItems) {
            item.setState(PathItem.STATE_NORMAL);
        }
    }
}
