/*
 * Forwards each new access-key value from the shared view model into the fragment's access-key
 * field, casting the value to String.
 */
package com.server.auditor.ssh.client.aws.bucketimport;

import androidx.lifecycle.Observer;

public final class AccessKeyObserver implements Observer {

    private final AwsImportFragment2 fragment2;

    public AccessKeyObserver(AwsImportFragment2 fragment2) {
        this.fragment2 = fragment2;
    }

    @Override
    public void onChanged(Object obj) {
        AwsImportFragment2.setAccessKey(fragment2, (String) obj);
    }
}
