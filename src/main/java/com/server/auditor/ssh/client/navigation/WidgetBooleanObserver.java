/*
 * LiveData observer that casts each emitted value to Boolean and passes it to the held widget's
 * update method.
 */
package com.server.auditor.ssh.client.navigation;

import androidx.lifecycle.Observer;

import com.server.auditor.ssh.client.widget.StateWidget;

public final class WidgetBooleanObserver implements Observer {
    private final StateWidget widget;

    @Override
    public final void onChanged(Object obj) {
        this.widget.update((Boolean) obj);
    }

    public WidgetBooleanObserver(StateWidget widget) {
        this.widget = widget;
    }
}
