/*
 * Turns each completion in the given list into one monospace, single-line text row for a list
 * view. The list is kept as passed, so whoever owns it changes its contents and then calls
 * refresh() to redraw. setQueryLength decides how many leading characters of each word row are
 * drawn in bold. The click handler of each row reads the listener field when the tap happens.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import terminal.emulator.core.completion.CompletionItem;

/**
 * The rows of the completion popup: the proposals held by the terminal screen, the typed part of
 * each shown in bold. A tap reports the row's position.
 */
public class CompletionAdapter extends BaseAdapter {

    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    private final List<CompletionItem> items;
    private OnItemSelectedListener onItemSelectedListener;
    /**
     * Count of leading characters to draw in bold; 0, the starting value, draws no bold.
     */
    private int queryLength;

    public CompletionAdapter(List<CompletionItem> items) {
        // The reference is stored as is, so later changes to the caller's list show up here once
        // refresh() runs.
        this.items = items;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    public void setQueryLength(int queryLength) {
        this.queryLength = queryLength;
    }

    /** Redraws the rows after the held list changed. */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CompletionItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a different item after the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is a TextView; any other view is replaced by a
        // new one.
        TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        // 8 dp converted to pixels, e.g. 16 px at density 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                parent.getResources().getDisplayMetrics());
        textView.setPadding(padding, padding, padding, padding);
        textView.setTypeface(Typeface.MONOSPACE);
        textView.setSingleLine(true);
        String text = String.valueOf(getItem(position));
        SpannableString label = new SpannableString(text);
        // Only word rows get bold; snippet rows do not. The length check keeps setSpan inside the
        // text: query "gi" (2) on "git status" bolds "gi", while a length of 12 on that
        // 10-character text adds no span.
        if (!getItem(position).isSnippet() && queryLength > 0 && queryLength <= text.length()) {
            label.setSpan(new StyleSpan(Typeface.BOLD), 0, queryLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(label);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is looked up at tap time, so one set after the row was built still
                // gets the captured position.
                if (onItemSelectedListener != null) {
                    onItemSelectedListener.onItemSelected(position);
                }
            }
        });
        return textView;
    }
}
