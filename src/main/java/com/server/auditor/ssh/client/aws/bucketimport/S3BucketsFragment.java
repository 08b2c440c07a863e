/*
 * Host fragment that, once its view exists, puts either the S3 bucket list or the key entry screen
 * into its container. The choice depends on whether the activity-scoped view model already holds
 * both keys. The selected group callback is set through the factory before the fragment is added,
 * and is passed to whichever child is created. A supervisor job lives for the fragment's lifetime
 * and is cancelled in onDestroy, and an optional view cache is cleared when the view is destroyed.
 */
package com.server.auditor.ssh.client.aws.bucketimport;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostngroups.aws.buckets.HostBucketCallback;

import java.util.HashMap;

import kotlinx.coroutines.SupervisorKt;
import java.util.concurrent.CancellationException;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class S3BucketsFragment extends Fragment {

    /**
     * Parent job for coroutine work tied to this fragment; as a supervisor job, one failing child
     * does not cancel the others.
     */
    private final kotlinx.coroutines.CompletableJob scopeJob = SupervisorKt.SupervisorJob(null);
    private HashMap viewsCache;
    private HostBucketCallback selectedGroup;
    private AwsCredentialsViewModel viewModel;

    public S3BucketsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = this.getActivity();
        // Without an activity no view model is obtained, and showBucketsFragment then treats the
        // keys as missing.
        if (activity != null) {
            ViewModelProvider provider = new ViewModelProvider(activity);
            viewModel = provider.get(AwsCredentialsViewModel.class);
        }

    }

    private void showBucketsFragment() {
        // Exceptions from building or committing the child transaction are caught and ignored,
        // leaving the container as it was.
        try {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            // Saved keys lead straight to their buckets; without them the keys screen comes first.
            boolean keysSaved = viewModel != null && !TextUtils.isEmpty(viewModel.getAccessKey().getValue())
                    && !TextUtils.isEmpty(viewModel.getSecretKey().getValue());
            // Both keys must be non-empty to go straight to the buckets; for example, an access
            // key with an empty secret key opens the key entry screen.
            fragmentTransaction.replace(R.id.container, keysSaved ? AwsS3BucketsFragment.BucketsFragmentFactory.newInstance(selectedGroup)
                    : AwsImportFragment.Factory.newInstance(selectedGroup));

            fragmentTransaction.commit();
        } catch (Exception e) {
            //без логирования
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.s3_buckets_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        // Cancels any coroutines still running in this scope; null means no cancellation cause is
        // given.
        this.scopeJob.cancel((CancellationException) null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearViews();
    }

    @Override
    public void onViewCreated(android.view.View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Children are placed only after the view exists, because they go into its container.
        showBucketsFragment();
    }

    public void clearViews() {
        HashMap cache = this.viewsCache;
        if (cache != null) {
            cache.clear();
        }

    }

    /**
     * Stateless factory reached through the static factory field; the marker constructor only
     * delegates to the private one.
     */
    public static final class Factory {
        private Factory() {
        }

        /**
         * The group is set before the fragment is returned, so it is in place when onViewCreated
         * passes it to a child.
         */
        public final S3BucketsFragment create(HostBucketCallback selectedGroup) {
            S3BucketsFragment fragment = new S3BucketsFragment();
            S3BucketsFragment.setHostGroup(fragment, selectedGroup);
            return fragment;
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final Factory factory = new Factory(null);

    public static final void setHostGroup(S3BucketsFragment fragment, HostBucketCallback hostBucketCallback) {
        fragment.selectedGroup = hostBucketCallback;
    }
}
