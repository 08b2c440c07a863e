/*
 * Shows the sending-invites screen of the create-team flow and registers with the activity-scoped
 * CreateTeamPromotionViewModel through onSendingViewCreated. As a ViewPagerListener it reacts only
 * to page changes, replacing its title with the string resource given for the new page;
 * onPagerReady does nothing. Looked-up views are cached by id until onDestroyView clears the
 * cache.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;

import java.util.HashMap;

public final class SendingInvitesFragment extends Fragment implements CreateTeamNavigator.ViewPagerListener {
    private HashMap viewCache;

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * textRes is a string resource id, not text. A call made before the view exists finds no title
     * view, and setText then throws NullPointerException.
     */
    @Override // com.server.auditor.ssh.client.navigation.CreateTeamNavigator.ViewPagerListener
    public void onPageChanged(int textRes) {
        ((AppCompatTextView) getCachedView(ViewIds.title_text)).setText(textRes);
    }

    @Override // com.server.auditor.ssh.client.navigation.CreateTeamNavigator.ViewPagerListener
    public void onPagerReady() {
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.sending_invites_fragment_layout, viewGroup, false);
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // No reference to the view model is kept; the fragment only hands itself over so that page
        // changes can reach it.
        new ViewModelProvider(requireActivity()).get(CreateTeamPromotionViewModel.class).onSendingViewCreated(this);
    }

    public View getCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view != null) {
            return view;
        }
        View view2 = getView();
        if (view2 == null) {
            return null;
        }
        View findViewById = view2.findViewById(id);
        this.viewCache.put(Integer.valueOf(id), findViewById);
        return findViewById;
    }
}
