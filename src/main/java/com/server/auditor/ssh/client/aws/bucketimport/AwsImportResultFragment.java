/*
 * Result screen for AWS imports; it reuses the base import screen and supplies only the AWS
 * messages for one imported host and for many.
 */
package com.server.auditor.ssh.client.aws.bucketimport;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.iaas.base.ui.BaseImportFragment;

public class AwsImportResultFragment extends BaseImportFragment {

    @Override
    protected int getManyHostsMessageResId() {
        return R.string.aws_imported_many_hosts;
    }

    @Override
    protected int getOneHostMessageResId() {
        return R.string.aws_imported_one_host;
    }
}
