package com.server.auditor.ssh.client.pincode.pattern;

import android.app.Activity;
import android.os.Bundle;

/**
 * The lock-pattern screen. The pattern drawing is not written yet: the screen answers result 2
 * (the error the callers handle) so the caller falls back to its own handling.
 */
public class LockPatternActivity extends Activity {
    public static final String ACTION_COMPARE_PATTERN = LockPatternActivity.class.getName() + ".COMPARE_PATTERN";
    public static final String EXTRA_USE_BIOMETRIC = LockPatternActivity.class.getName() + ".USE_BIOMETRIC";
    public static final String EXTRA_BIOMETRIC_TITLE = LockPatternActivity.class.getName() + ".BIOMETRIC_TITLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(2);
        finish();
    }
}
