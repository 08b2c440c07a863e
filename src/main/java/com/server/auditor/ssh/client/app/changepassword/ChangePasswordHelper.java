package com.server.auditor.ssh.client.app.changepassword;

import android.content.Context;
import android.content.Intent;

/**
 * Opens the change-password screen.
 */
public final class ChangePasswordHelper {
    private ChangePasswordHelper() {
    }

    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context, "com.server.auditor.ssh.client.app.changepassword.ChangePasswordActivity");
        context.startActivity(intent);
    }
}
