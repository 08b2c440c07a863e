/*
 * Both helpers go through the activity's InputMethodManager and quietly do nothing when the
 * activity is null, or the view is null for hiding.
 */
package com.server.auditor.ssh.client.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** Shows and hides the soft keyboard. */
public final class KeyboardUtils {
    private KeyboardUtils() {
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token picks the window whose keyboard closes; flag 0 hides it however
        // it was shown.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // This toggles, so a keyboard that is already open gets hidden instead.
        manager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }
}
