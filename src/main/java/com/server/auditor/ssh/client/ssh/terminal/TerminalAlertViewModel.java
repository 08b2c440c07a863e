/*
 * Holds the terminal bell settings and the objects used to act on them, kept in a ViewModel so
 * they persist across configuration changes. On construction it builds a RingtonePlayer from app
 * preferences, a Ringtone from a packaged resource URI and the system Vibrator. If the player asks
 * for notification audio, the ringtone is tagged as a notification sound. The on/off switches and
 * volume are plain fields set and read by callers. notifyListener just fires the event passed in,
 * and the notification list is shared state handed out by reference.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import androidx.lifecycle.ViewModel;

import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.TermiusApplication;

import java.util.ArrayList;

import term.emulator.core.bell.BellNotification;

public final class TerminalAlertViewModel extends ViewModel implements TerminalAlertListener {

    /**
     * Sound, vibration and flash start off; notifications and the LED start on.
     */
    private boolean soundOn;

    private boolean vibrateOn;

    private boolean flashOn;

    private boolean notificationOn = true;
    private boolean ledOn = true;

    /**
     * Starts at 0.0f until a caller sets it; no range is enforced here.
     */
    private float volume = 0.0f;

    /**
     * The URI is built from the app's package name and a fixed numeric resource id in this
     * package.
     */
    private final Uri ringtoneUri = Uri.parse("android.resource://" + TermiusApplication.getAppContext().getPackageName() + "/2131820546");
    private RingtonePlayer player;

    private Ringtone ringtone;

    private Vibrator vibrator;

    private final ArrayList<BellNotification> notifications = new ArrayList<>();

    public TerminalAlertViewModel() {
        super();

        this.player = new RingtonePlayer(AppPreferences2.getInstance().getPreferences());

        // RingtoneManager.getRingtone may return null, which is why the audio setup and callers
        // must check ringtone.
        this.ringtone = RingtoneManager.getRingtone(TermiusApplication.getAppContext(), this.ringtoneUri);

        Object vibratorObject = TermiusApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        // The vibrator is left null when the system service is missing or is not a Vibrator, so
        // callers must null-check it.
        this.vibrator = (Vibrator) (vibratorObject instanceof Vibrator ? vibratorObject : null);

        applyAudioAttributes();
    }

    private void applyAudioAttributes() {
        // Audio attributes change only when the player chooses notification audio and a ringtone
        // was loaded. Otherwise the ringtone keeps its default attributes.
        if (player.useNotificationAudio()) {
            Ringtone ringtone = this.ringtone;
            if (ringtone != null) {
                ringtone.setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build()
                );
            }
        }
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
    }

    @Override
    public void notifyListener(TerminalAlertListener.TerminalAlertEvent event) {
        // The listener role is satisfied by letting the event run its own trigger; this class adds
        // no handling.
        event.trigger();
    }

    public final void setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;
    }

    public final void setVibrateOn(boolean vibrateOn) {
        this.vibrateOn = vibrateOn;
    }

    public final void setLedOn(boolean ledOn) {
        this.ledOn = ledOn;
    }

    public final boolean isVibrateOn() {
        return vibrateOn;
    }

    public final void setFlashOn(boolean flashOn) {
        this.flashOn = flashOn;
    }

    public final boolean isFlashOn() {
        return flashOn;
    }

    public final void setNotificationOn(boolean notificationOn) {
        this.notificationOn = notificationOn;
    }

    public final boolean isNotificationOn() {
        return notificationOn;
    }

    /**
     * The live list is returned, not a copy; callers that add or clear entries change this model's
     * state.
     */
    public final ArrayList<BellNotification> getNotifications() {
        return notifications;
    }

    public final boolean isSoundOn() {
        return soundOn;
    }

    public final boolean isLedOn() {
        return ledOn;
    }

    public final Ringtone getRingtone() {
        return ringtone;
    }

    public final RingtonePlayer getPlayer() {
        return player;
    }

    public final Vibrator getVibrator() {
        return vibrator;
    }
}
