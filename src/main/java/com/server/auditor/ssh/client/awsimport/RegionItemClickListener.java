/*
 * Turns a tap on the region list into a view model update; the tapped position indexes the same
 * names array the dialog shows, so position 2 stores the third name.
 */
package com.server.auditor.ssh.client.awsimport;

import android.content.DialogInterface;

import com.server.auditor.ssh.client.aws.bucketimport.AwsCredentialsViewModel;

public final class RegionItemClickListener implements DialogInterface.OnClickListener {

    private final AwsCredentialsViewModel viewModel;
    private final CharSequence[] regionNames;

    public RegionItemClickListener(AwsCredentialsViewModel viewModel, CharSequence[] regionNames) {
        this.viewModel = viewModel;
        this.regionNames = regionNames;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // setValue must run on the main thread, which holds for dialog click callbacks.
        viewModel.getRegion().setValue(regionNames[which].toString());
    }
}
