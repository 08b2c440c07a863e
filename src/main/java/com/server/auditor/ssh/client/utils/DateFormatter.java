package com.server.auditor.ssh.client.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the server's ISO-8601 times ("2020-01-31T10:20:30Z", with or without fractions or an
 * offset) and shows them in the user's locale.
 */
public final class DateFormatter {

    private static final String[] PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSSSS", "yyyy-MM-dd'T'HH:mm:ss"};

    private DateFormatter() {
    }

    /**
     * Milliseconds since the epoch; 0 when the text is null or not a date.
     */
    public static long toMillis(String isoDate) {
        Date date = parse(isoDate);
        return date != null ? date.getTime() : 0L;
    }

    public static String formatDateTime(String isoDate) {
        Date date = parse(isoDate);
        if (date == null) {
            return isoDate;
        }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    private static Date parse(String isoDate) {
        if (isoDate == null) {
            return null;
        }
        String text = isoDate.trim();
        // Fractions longer than milliseconds are cut to three digits.
        text = text.replaceAll("(\\.\\d{3})\\d+", "$1");
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(text);
            } catch (ParseException ignored) {
                // next pattern
            }
        }
        return null;
    }
}
