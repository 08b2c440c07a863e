/*
 * Passes each new region value from the view model to setRegionText, which updates the label and
 * the region used for loading.
 */
package com.server.auditor.ssh.client.aws.bucketimport;

import androidx.lifecycle.Observer;

public final class RegionObserver implements Observer {

    private final AwsImportFragment2 fragment;

    public RegionObserver(AwsImportFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Object obj) {
        fragment.setRegionText((String) obj);
    }
}
