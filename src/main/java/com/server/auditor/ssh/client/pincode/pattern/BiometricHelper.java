/*
 * Wraps the androidx BiometricPrompt in a single static call that builds the prompt info and
 * starts authentication.
 */
package com.server.auditor.ssh.client.pincode.pattern;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

/**
 * Shows the system biometric prompt over the given screen; the result goes to the callback.
 */
public final class BiometricHelper {
    private BiometricHelper() {
    }

    public static void authenticate(FragmentActivity activity, String title, Executor executor,
                                    BiometricPrompt.AuthenticationCallback callback) {
        // The negative button uses the platform cancel label; androidx requires negative text when
        // device credentials are not allowed, and build() throws without it.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setNegativeButtonText(activity.getString(android.R.string.cancel))
                .build();
        // A new prompt is made on each call, and the callback runs on the given executor.
        new BiometricPrompt(activity, executor, callback).authenticate(promptInfo);
    }
}
