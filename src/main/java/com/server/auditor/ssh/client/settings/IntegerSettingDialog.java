/*
 * Shows an alert with a numeric field prefilled from the default preferences string under the
 * row's key, or defaultValue when no value is stored. On OK the entry is trimmed and parsed. A
 * non-number or an out-of-range value returns quietly, and the dialog closes with nothing saved. A
 * valid value is stored in canonical form, so "007" is saved as "7", and that same string goes to
 * the listener.
 */
package com.server.auditor.ssh.client.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

/**
 * Asks for a whole number for one row. OK with a number in min..max stores it (as text, under the
 * row's key) and tells the listener; any other entry is refused and nothing changes.
 */
public class IntegerSettingDialog {

    private final Context context;
    private final Preference preference;
    private final int titleRes;
    private final int min;
    private final int max;
    private final int defaultValue;
    /**
     * This is optional and may stay null. It must be set before OK is pressed to be told of the
     * change.
     */
    private Preference.OnPreferenceChangeListener listener;

    public IntegerSettingDialog(Context context, Preference preference, int titleRes, int min, int max, int defaultValue) {
        this.context = context;
        this.preference = preference;
        this.titleRes = titleRes;
        this.min = min;
        this.max = max;
        this.defaultValue = defaultValue;
    }

    public void setListener(Preference.OnPreferenceChangeListener listener) {
        this.listener = listener;
    }

    public void show() {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The value is read as a string, which is how OK writes it.
        input.setText(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(preference.getKey(), String.valueOf(defaultValue)));
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> {
                    int value;
                    try {
                        value = Integer.parseInt(input.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // Both bounds are inclusive: with 1..60, 60 is kept and 61 is dropped.
                    if (value < min || value > max) {
                        return;
                    }
                    String text = String.valueOf(value);
                    // apply updates the in-memory preferences at once, so a listener that reads
                    // the key back already sees the new text.
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString(preference.getKey(), text).apply();
                    if (listener != null) {
                        listener.onPreferenceChange(preference, text);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
