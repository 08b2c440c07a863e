/*
 * Forwards each new secret-key value from the shared view model into the fragment's secret-key
 * field, casting the value to String.
 */
package com.server.auditor.ssh.client.aws.bucketimport;

import androidx.lifecycle.Observer;

public final class SecretKeyObserver implements Observer {

    private final AwsImportFragment2 fragment;

    public SecretKeyObserver(AwsImportFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Object obj) {
        AwsImportFragment2.setSecretKey(fragment, (String) obj);
    }
}
