package com.server.auditor.ssh.client.sftp.adapters;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** A recycler adapter that keeps which positions are selected (checked). */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final SparseBooleanArray selectedItems = new SparseBooleanArray();
    private boolean selectionEnabled;

    public void enableSelection(boolean enabled) {
        selectionEnabled = enabled;
        if (!enabled) {
            selectedItems.clear();
        }
    }

    public boolean isSelected(int position) {
        return isItemSelected(position);
    }

    public boolean isItemSelected(int position) {
        return selectedItems.get(position, false);
    }

    /** Checks an unchecked position and unchecks a checked one. */
    public void toggleSelection(int position) {
        if (!selectionEnabled) {
            return;
        }
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
    }

    public void clearSelections() {
        selectedItems.clear();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }
}
