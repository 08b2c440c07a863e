/*
 * Builds a list dialog of every region name known to the AWS SDK. Tapping a name stores it as the
 * region in the activity-scoped credentials view model, and observers of that LiveData pick it up.
 * Cancel and outside taps close the dialog without changing anything.
 */
package com.server.auditor.ssh.client.awsimport;

import android.app.AlertDialog;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.aws.bucketimport.AwsCredentialsViewModel;

import java.util.List;

public class AwsRegionDialog {

    private AlertDialog dialog;

    public AwsRegionDialog(FragmentActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        List<Region> regions = RegionUtils.getRegions();
        // Names are copied into an array in the SDK's order, so a list position maps directly to a
        // name for the click listener.
        final CharSequence[] regionsNamesSequence = new CharSequence[regions.size()];

        for (int i = 0; i < regions.size(); i++) {
            regionsNamesSequence[i] = regions.get(i).getName();
        }
        ViewModelProvider provider = new ViewModelProvider(activity);
        AwsCredentialsViewModel viewModel = provider.get(AwsCredentialsViewModel.class);
        RegionItemClickListener onItemClickListener = new RegionItemClickListener(viewModel, regionsNamesSequence);
        dialog = builder
                .setTitle(R.string.regions)
                .setCancelable(true)
                .setItems(regionsNamesSequence, onItemClickListener)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }
}
