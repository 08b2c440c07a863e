package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Colours and contents of key views. A theme is named; names containing "Dark" draw light keys
 * on dark, the others (such as "Non Terminal Light") dark keys on light.
 */
public final class KeyViewStyler {

    private KeyViewStyler() {
    }

    private static boolean isDark(String theme) {
        return theme != null && theme.contains("Dark");
    }

    public static void applyTheme(String theme, TextView view) {
        boolean dark = isDark(theme);
        view.setTextColor(dark ? Color.rgb(0xee, 0xee, 0xee) : Color.rgb(0x21, 0x21, 0x21));
        GradientDrawable background = new GradientDrawable();
        background.setColor(dark ? Color.rgb(0x3a, 0x3a, 0x3c) : Color.rgb(0xf2, 0xf2, 0xf2));
        background.setCornerRadius(6 * view.getResources().getDisplayMetrics().density);
        view.setBackground(background);
        view.setCompoundDrawables(null, null, null, null);
    }

    /**
     * Shows {@code key} (an empty key clears the view) at {@code position}; {@code selected}
     * marks it chosen.
     */
    public static void bindKey(String theme, KeyTextView view, String key, int position, boolean selected) {
        view.setText(key);
        view.setContentDescription(key);
        view.setTag(position);
        view.setState(selected ? KeyTextView.State.Selected : KeyTextView.State.Initial);
        if (view.getBackground() instanceof GradientDrawable) {
            boolean dark = isDark(theme);
            ((GradientDrawable) view.getBackground()).setColor(selected
                    ? (dark ? Color.rgb(0x0a, 0x84, 0xff) : Color.rgb(0xc8, 0xdc, 0xff))
                    : (dark ? Color.rgb(0x3a, 0x3a, 0x3c) : Color.rgb(0xf2, 0xf2, 0xf2)));
        }
    }

    /** Shows an icon in place of a label. */
    public static void setKeyIcon(TextView view, int drawableRes) {
        Drawable icon = ContextCompat.getDrawable(view.getContext(), drawableRes);
        view.setText("");
        if (icon != null) {
            icon.setBounds(0, 0, Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()));
        }
        view.setCompoundDrawables(icon, null, null, null);
    }
}
