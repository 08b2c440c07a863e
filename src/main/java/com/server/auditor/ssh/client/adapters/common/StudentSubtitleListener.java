package com.server.auditor.ssh.client.adapters.common;

import androidx.appcompat.app.AppCompatActivity;

import com.server.auditor.ssh.client.app.passwordstrength.DataProvider;

/**
 * The drawer header's listener on the stored account. The header shows no progress of its own to
 * end when the account changes; the new state reaches it through the provider's LiveData.
 */
public final class StudentSubtitleListener implements DataProvider.Listener {
    public StudentSubtitleListener(AppCompatActivity activity) {
    }

    @Override
    public void onDismiss() {
    }
}
