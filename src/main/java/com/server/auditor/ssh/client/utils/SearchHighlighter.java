/*
 * Matching runs on a lowercased copy of the text, while the bold spans go onto the passed builder,
 * which is changed in place and returned.
 */
package com.server.auditor.ssh.client.utils;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import java.util.Locale;

/** Marks in bold every place of a text where a search term occurs (ignoring case). */
public final class SearchHighlighter {
    private SearchHighlighter() {
    }

    public static SpannableStringBuilder highlight(String[] terms, SpannableStringBuilder text) {
        String lower = text.toString().toLowerCase(Locale.ROOT);
        for (String term : terms) {
            // An empty term would match again at the same index and never leave the loop.
            if (term == null || term.isEmpty()) {
                continue;
            }
            String needle = term.toLowerCase(Locale.ROOT);
            int start = lower.indexOf(needle);
            while (start >= 0) {
                text.setSpan(new StyleSpan(Typeface.BOLD), start, start + needle.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes after the whole match, so overlapping matches are skipped:
                // "aa" in "aaa" bolds only the first two characters.
                start = lower.indexOf(needle, start + needle.length());
            }
        }
        return text;
    }
}
