package com.server.auditor.ssh.client.ssh.terminal;

/** Takes the terminal's alerts (the bell) and the volume they play at. */
public interface TerminalAlertListener {

    /** One alert; it carries out its own sound, vibration, flash or notification. */
    interface TerminalAlertEvent {
        void trigger();
    }

    float getVolume();

    void setVolume(float volume);

    void notifyListener(TerminalAlertEvent event);
}
