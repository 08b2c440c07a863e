/*
 * Click listener that forwards taps on the region row to the fragment, which then opens the region
 * picker dialog.
 */
package com.server.auditor.ssh.client.aws.bucketimport;

import android.view.View;

public final class RegionClickListener implements View.OnClickListener {

    private final AwsImportFragment2 fragment;

    public RegionClickListener(AwsImportFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onRegionClick(view);
    }
}
