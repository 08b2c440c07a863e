/*
 * Click listener that hands taps on the import button to the fragment's onImportClick, which
 * starts the import.
 */
package com.server.auditor.ssh.client.aws.bucketimport;

import android.view.View;

public final class ImportButtonListener implements View.OnClickListener {

    private final AwsImportFragment2 fragment;

    public ImportButtonListener(AwsImportFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onImportClick(view);
    }
}
