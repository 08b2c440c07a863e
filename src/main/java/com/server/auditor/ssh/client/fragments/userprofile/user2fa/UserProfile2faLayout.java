package com.server.auditor.ssh.client.fragments.userprofile.user2fa;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.app.AppPreferences2;

/**
 * The account screen's two-factor row; it is offered only to a signed-in account.
 */
public class UserProfile2faLayout extends LinearLayout {

    public UserProfile2faLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void refresh() {
        setVisibility(AppPreferences2.getInstance().isLoggedIn() ? View.VISIBLE : View.GONE);
    }
}
