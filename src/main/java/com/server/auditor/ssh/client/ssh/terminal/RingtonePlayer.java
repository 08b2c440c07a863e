package com.server.auditor.ssh.client.ssh.terminal;

import android.content.SharedPreferences;

/**
 * Playback settings of the bell sound. By default the bell plays with notification audio
 * attributes (so it follows the notification volume and do-not-disturb); the preference
 * "bell_notification_audio" set to false leaves the ringtone's own attributes.
 */
public class RingtonePlayer {

    private static final String KEY_NOTIFICATION_AUDIO = "bell_notification_audio";

    private final SharedPreferences preferences;

    public RingtonePlayer(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public boolean useNotificationAudio() {
        return preferences.getBoolean(KEY_NOTIFICATION_AUDIO, true);
    }
}
