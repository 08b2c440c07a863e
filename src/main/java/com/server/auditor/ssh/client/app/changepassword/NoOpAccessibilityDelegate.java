/*
 * Accessibility delegate whose onInitializeAccessibilityEvent does nothing, so the default filling
 * of events from views using it is skipped.
 */
package com.server.auditor.ssh.client.app.changepassword;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

public final class NoOpAccessibilityDelegate extends View.AccessibilityDelegate {
    NoOpAccessibilityDelegate() {
    }

    public void onInitializeAccessibilityEvent( View host, AccessibilityEvent event) {
    }
}
