package com.server.auditor.ssh.client.icons;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.server.auditor.ssh.client.R;

/** The check mark of a list row: checked (a shared group) or not. */
public enum Icons {
    CHECKED(R.drawable.ic_checker_circle),
    UNCHECKED(R.drawable.ic_checker_circle_gray);

    private final int drawableRes;

    Icons(int drawableRes) {
        this.drawableRes = drawableRes;
    }

    public Drawable getDrawable(Context context) {
        return ContextCompat.getDrawable(context, drawableRes);
    }
}
