/*
 * Inflates the fetching-account layout. Once the view exists, it requests the
 * ExpiredScreenPresenter from the hosting activity's ViewModelProvider, so it gets the same
 * instance as the other fetching-account screens of that activity.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.server.auditor.ssh.client.R;

import java.util.HashMap;

public final class FetchingAccountFragment extends Fragment {
    private HashMap viewCache;

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fetching_account_fragment_layout, viewGroup, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Empties the view cache once the view hierarchy is gone, so a later lookup cannot return
        // a view from the destroyed layout.
        clearViewCache();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        FetchingAccountPresenter fetchingAccountPresenter = (FetchingAccountPresenter) new ViewModelProvider(requireActivity()).get(ExpiredScreenPresenter.class);
    }
}
