/*
 * Keeps a set of checked row positions for a RecyclerView adapter and refreshes the affected rows
 * when the set changes. Selection is by position, so a subclass that replaces its data must clear
 * it, or the old positions would mark new rows.
 */
package com.server.auditor.ssh.client.sftp.adapters;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** A list adapter whose rows can be selected (checked) by position. */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Only checked positions are stored, because unchecking deletes the key, so size() is the
     * number of checked rows.
     */
    private final SparseBooleanArray mSelectedItems = new SparseBooleanArray();
    private boolean mSelectionEnabled = true;

    public void enableSelection(boolean enabled) {
        mSelectionEnabled = enabled;
        if (!enabled) {
            clearSelection();
        }
    }

    public boolean isSelected(int position) {
        return mSelectedItems.get(position, false);
    }

    public boolean isItemSelected(int position) {
        return isSelected(position);
    }

    public void toggleSelection(int position) {
        // While selection is disabled, taps change nothing; disabling also clears whatever was
        // checked.
        if (!mSelectionEnabled) {
            return;
        }
        if (mSelectedItems.get(position, false)) {
            mSelectedItems.delete(position);
        } else {
            mSelectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public void clearSelection() {
        mSelectedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return mSelectedItems.size();
    }

    public List<Integer> getSelectedItems() {
        // Positions come out in ascending order, since SparseBooleanArray keeps its keys sorted.
        List<Integer> items = new ArrayList<>(mSelectedItems.size());
        for (int i = 0; i < mSelectedItems.size(); i++) {
            items.add(mSelectedItems.keyAt(i));
        }
        return items;
    }
}
