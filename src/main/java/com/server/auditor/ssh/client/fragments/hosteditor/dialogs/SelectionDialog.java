/*
 * Subclasses supply the values, the text of each value and the dialog title. Callers call setup,
 * and optionally setDefaultValue, before show. onCreateDialog builds the row texts, ticks the row
 * equal to currentValue, and on a tap passes that row's value to the listener and dismisses.
 */
package com.server.auditor.ssh.client.fragments.hosteditor.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

/**
 * A one-choice list dialog: the current value is ticked, a tap hands the picked value on and
 * closes the dialog.
 */
public abstract class SelectionDialog<T> extends DialogFragment {

    public interface OnValueSelectedListener<T> {
        void onValueSelected(T value);
    }

    protected T currentValue;
    protected T defaultValue;
    /**
     * A plain field that is not kept in the arguments, so a dialog recreated by the system has no
     * listener and a tap only dismisses it.
     */
    private OnValueSelectedListener<T> listener;

    public void setup(T currentValue, OnValueSelectedListener<T> listener) {
        this.currentValue = currentValue;
        this.listener = listener;
    }

    public void setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void show(FragmentManager fragmentManager) {
        // Uses the subclass's simple name as the fragment tag.
        show(fragmentManager, getClass().getSimpleName());
    }

    /** The values offered, in order. */
    protected abstract List<T> getValues();

    /** The text of one value in the list. */
    protected abstract String getTitle(T value);

    protected abstract int getTitleResId();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<T> values = getValues();
        String[] titles = new String[values.size()];
        // -1 makes the dialog show no ticked row when no value equals currentValue, including when
        // currentValue is null.
        int checked = -1;
        for (int i = 0; i < values.size(); i++) {
            titles[i] = getTitle(values.get(i));
            // If several values are equal, the last one is ticked. For example, currentValue "" in
            // CharsetSelectionDialog ticks row 0.
            if (values.get(i).equals(currentValue)) {
                checked = i;
            }
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(getTitleResId())
                .setSingleChoiceItems(titles, checked, (dialog, which) -> {
                    if (listener != null) {
                        // which indexes the same values list that produced titles, so the value
                        // handed on matches the tapped text.
                        listener.onValueSelected(values.get(which));
                    }
                    dialog.dismiss();
                })
                .create();
    }
}
