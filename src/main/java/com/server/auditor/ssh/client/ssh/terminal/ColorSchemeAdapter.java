/*
 * Supplies the rows of a color scheme picker, one row per entry in ColorSchemes.names, with the
 * index as item id. Each row shows the scheme's id in that scheme's own foreground and background
 * colors and in the user's terminal font, so it previews itself. Only the row at selectedIndex
 * shows its selection marker.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;

import terminal.engine.core.render.ColorScheme;
import terminal.engine.core.render.ColorSchemes;

public class ColorSchemeAdapter extends BaseAdapter {

    /**
     * Index into ColorSchemes.names of the marked row; an index outside the list marks no row.
     */
    private int selectedIndex;
    private Typeface typeface;

    public ColorSchemeAdapter(Context context, int selectedIndex) {
        this.selectedIndex = selectedIndex;
        AppPreferences2 appPreferences = AppPreferences2.getInstance();
        SharedPreferences sharedPreferences = appPreferences.getPreferences();
        // The font path stored under "fontTerminal" is read from app preferences, falling back to
        // the bundled font path. It is loaded from the app's assets once, not per row.
        String fontPath = sharedPreferences.getString("fontTerminal", "fonts/SourceCodePro-Medium.ttf");
        this.typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
    }

    /**
     * Only the field changes; rows show the new mark after the list redraws them, for example
     * after notifyDataSetChanged.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return ColorSchemes.names.size();
    }

    @Override
    public Object getItem(int i) {
        return ColorSchemes.names.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // The scheme is looked up by the name at position i, so it follows the same order as
        // getItem.
        ColorScheme colorScheme = ColorSchemes.getScheme(ColorSchemes.names.get(i));
        // Recycled row views are reused; every field below is set again each time, because a
        // recycled row still carries the previous scheme's colors and marker.
        if (convertView == null) {
            convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.color_scheme_dialog_item, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.text);
        textView.setText(colorScheme.getId());
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
        View selectedLayout = convertView.findViewById(R.id.selected_layout);
        // Both branches set visibility, so a recycled row that was selected loses its marker.
        if (selectedIndex == i) {
            selectedLayout.setVisibility(View.VISIBLE);
        } else {
            selectedLayout.setVisibility(View.GONE);
        }
        // The text and row background take the scheme's own colors, giving a live preview of the
        // scheme.
        textView.setTextColor(colorScheme.getForegroundColor(-1, false));
        textView.setBackgroundColor(colorScheme.getBackgroundColor(-1));
        return convertView;
    }
}
