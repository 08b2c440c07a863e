/*
 * Closing screen of the flow: after onViewCreated attaches it to the activity-scoped view model,
 * setupView builds a message in which one phrase is a clickable link that forwards to
 * onLandingLinkClicked, and wires the done button to onRetryRequested. Views come from the same
 * id-keyed cache used by the before-proceed screen, cleared in onDestroyView.
 */
package com.server.auditor.ssh.client.navigation.notifications.newcrypto;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;

import java.util.HashMap;

public final class NewCryptoDoneFragment extends Fragment implements AuthFlowContract.ConfirmationView {
    private AuthFlowContract presenter;
    private HashMap viewCache;

    /**
     * Throws a NullPointerException if a click arrives before onViewCreated has set the presenter.
     */
    public static final AuthFlowContract getPresenter(NewCryptoDoneFragment newCryptoDoneFragment) {
        AuthFlowContract authFlowContract = newCryptoDoneFragment.presenter;
        if (authFlowContract != null) {
            return authFlowContract;
        }
        throw null;
    }

    @Override
    public void setupView() {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(getString(R.string.new_crypto_done_text));
        // The phrase gets a ClickableSpan whose tap is passed to the presenter.
        HighlightUtils.applySpans(spannableStringBuilder, getString(R.string.new_crypto_done_text_1), new ClickableSpan() {
            @Override
            public void onClick(View view) {
                NewCryptoDoneFragment.getPresenter(NewCryptoDoneFragment.this).onLandingLinkClicked();
            }
        });
        ((AppCompatTextView) getViewById(ViewIds.landing_message)).setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
        ((AppCompatTextView) getViewById(ViewIds.landing_message)).setMovementMethod(LinkMovementMethod.getInstance());
        ((AppCompatTextView) getViewById(ViewIds.landing_message)).setHighlightColor(0);
        ((MaterialButton) getViewById(ViewIds.done_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The done button reports onRetryRequested to the presenter.
                NewCryptoDoneFragment.getPresenter(NewCryptoDoneFragment.this).onRetryRequested();
            }
        });
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.new_crypto_done_fragment_layout, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.presenter = new ViewModelProvider(requireActivity()).get(NewCryptoViewModel.class);
        AuthFlowContract authFlowContract = this.presenter;
        if (authFlowContract != null) {
            authFlowContract.attachView(this);
        } else {
            throw null;
        }
    }

    /**
     * Same lookup as the before-proceed screen: cached view first, then a search of the root view;
     * null with no root view, and a missing id is searched again on the next call.
     */
    public View getViewById(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(i);
        if (view != null) {
            return view;
        }
        View view2 = getView();
        if (view2 == null) {
            return null;
        }
        View findViewById = view2.findViewById(i);
        this.viewCache.put(i, findViewById);
        return findViewById;
    }
}
