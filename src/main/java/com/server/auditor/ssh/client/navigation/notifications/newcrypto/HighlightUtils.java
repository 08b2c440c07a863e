/*
 * Applies styling spans to the first occurrence of a given substring inside a
 * SpannableStringBuilder and returns the same builder.
 */
package com.server.auditor.ssh.client.navigation.notifications.newcrypto;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import kotlin.text.StringsKt;

public final class HighlightUtils {
    // Sets every span over the first occurrence of text inside the builder, if present.
    public static final SpannableStringBuilder applySpans(SpannableStringBuilder builder, String text, Object... spans) {
        // The search is case-sensitive and starts at index 0. For "Tap here now" and "here" it
        // finds 4, so each span covers 4 to 8. The exclusive ends mean text typed at either edge
        // is not styled. When the substring is absent, the builder comes back unchanged.
        int startIndex = StringsKt.indexOf((CharSequence)builder, text, 0, false);
        if (startIndex > -1) {
            Object[] spanArray = spans;
            int count = spans.length;


            for(int index = 0; index < count; ++index) {
                Object span = spanArray[index];
                builder.setSpan(span, startIndex, text.length() + startIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return builder;
    }

}
