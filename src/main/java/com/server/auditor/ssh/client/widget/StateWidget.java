package com.server.auditor.ssh.client.widget;

/**
 * A widget that shows an on/off state it is handed (WidgetBooleanObserver passes it each observed
 * value).
 */
public interface StateWidget {
    void update(Boolean state);
}
