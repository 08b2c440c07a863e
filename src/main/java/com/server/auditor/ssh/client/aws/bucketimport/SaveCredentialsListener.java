/*
 * Forwards changes of the save-credentials switch to the fragment, which stores the checked state
 * in the view model for startImport to read.
 */
package com.server.auditor.ssh.client.aws.bucketimport;

import android.widget.CompoundButton;

public final class SaveCredentialsListener implements CompoundButton.OnCheckedChangeListener {

    private final AwsImportFragment2 fragment;

    public SaveCredentialsListener(AwsImportFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        fragment.onSaveCredentialsChanged(button, checked);
    }
}
