package com.server.auditor.ssh.client.ssh.terminal;

import android.media.Ringtone;
import android.os.Vibrator;
import android.view.View;

import term.emulator.core.bell.BellNotification;

/**
 * One ring of a session's bell, carried out as the bell settings say: the bell sound, a short
 * vibration, a flash of the terminal, and, for a session not on screen, a bell notification.
 */
public final class TerminalBell implements TerminalAlertListener.TerminalAlertEvent {

    private static final long VIBRATION_MILLIS = 200;
    private static final long FLASH_MILLIS = 150;

    private final TerminalAlertViewModel alerts;
    private final View terminalView;
    private final int sessionId;
    private final String title;
    private final boolean shown;

    public TerminalBell(TerminalAlertViewModel alerts, View terminalView, int sessionId, String title, boolean shown) {
        this.alerts = alerts;
        this.terminalView = terminalView;
        this.sessionId = sessionId;
        this.title = title;
        this.shown = shown;
    }

    @Override
    public void trigger() {
        Ringtone ringtone = alerts.getRingtone();
        if (alerts.isSoundOn() && ringtone != null) {
            ringtone.play();
        }
        Vibrator vibrator = alerts.getVibrator();
        if (alerts.isVibrateOn() && vibrator != null) {
            vibrator.vibrate(VIBRATION_MILLIS);
        }
        if (alerts.isFlashOn()) {
            terminalView.setAlpha(0.5f);
            terminalView.postDelayed(() -> terminalView.setAlpha(1f), FLASH_MILLIS);
        }
        if (alerts.isNotificationOn() && !shown) {
            alerts.getNotifications().add(new BellNotification(sessionId, title, System.currentTimeMillis()));
        }
    }
}
