package com.server.auditor.ssh.client.terminal.keepalive;

import android.content.SharedPreferences;

/**
 * The keep-alive settings of new SSH sessions, read from the preferences when made.
 */
public class KeepAliveSettings {

    public static final String KEEP_ALIVE_INTERVAL_KEY = "keep_alive_interval";
    public static final String KEEP_ALIVE_WANT_REPLY_KEY = "keep_alive_want_reply";

    private final int mInterval;
    private final boolean mWantReply;

    public KeepAliveSettings(SharedPreferences preferences) {
        int interval;
        try {
            // the connection settings screen shows 60 seconds until the user picks another interval
            interval = Integer.parseInt(preferences.getString(KEEP_ALIVE_INTERVAL_KEY, "60"));
        } catch (NumberFormatException | ClassCastException e) {
            interval = 0;
        }
        mInterval = interval;
        mWantReply = preferences.getBoolean(KEEP_ALIVE_WANT_REPLY_KEY, false);
    }

    /** Seconds between keep-alive messages, 0 for none. */
    public int getInterval() {
        return mInterval;
    }

    public boolean getWantReply() {
        return mWantReply;
    }

    public boolean isWantReply() {
        return getWantReply();
    }
}
