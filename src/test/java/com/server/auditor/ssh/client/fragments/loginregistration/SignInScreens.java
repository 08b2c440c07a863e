package com.server.auditor.ssh.client.fragments.loginregistration;

import android.app.Activity;
import android.view.View;

import com.rengwuxian.materialedittext.MaterialEditText;

/** What the sign-in tests do on a screen: type and tap. */
final class SignInScreens {
    private SignInScreens() {
    }

    static void type(Activity activity, int id, String text) {
        MaterialEditText field = activity.findViewById(id);
        field.setText(text);
    }

    static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }
}
