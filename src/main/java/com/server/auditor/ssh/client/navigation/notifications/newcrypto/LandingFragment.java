/*
 * Implements the landing screen: an enable button, a later button and a message with one clickable
 * phrase, each forwarded to its own presenter callback. In onViewCreated it obtains the
 * activity-scoped NewCryptoViewModel and attaches itself. It memoizes widget lookups the same way
 * ForgotPasswordFragment does. Buttons and message are wired only when showLanding is called.
 */
package com.server.auditor.ssh.client.navigation.notifications.newcrypto;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;

import java.util.HashMap;

public final class LandingFragment extends Fragment implements AuthFlowContract.LandingView {
    private AuthFlowContract presenter;
    private HashMap viewCache;


    /**
     * Must run while the view exists, since every widget comes from findViewCached. Calling it
     * again replaces the click listeners and rebuilds the message.
     */
    public final void showLanding() {
        ((MaterialButton)this.findViewCached(ViewIds.enable_button)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            public final void onClick(View it) {
                getPresenter(LandingFragment.this).onEnableClicked();
            }
        }));
        ((MaterialButton)this.findViewCached(ViewIds.do_it_later_button)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            public final void onClick(View it) {
                getPresenter(LandingFragment.this).onDoItLaterClicked();
            }
        }));
        // The message comes from two string resources: the full sentence and the phrase inside it
        // to make clickable. If the phrase is missing from the sentence, nothing is styled or
        // clickable.
        String landingTextPart1 = this.getString(R.string.new_crypto_landing_text_part1);
        String landingTextHighlight = this.getString(R.string.new_crypto_landing_text_clickable_here);
        // Only the first occurrence of the highlight string becomes bold and clickable.
        SpannableStringBuilder sb = HighlightUtils.applySpans(new SpannableStringBuilder((CharSequence)landingTextPart1), landingTextHighlight, new ClickableSpan() {
            // This ClickableSpan keeps the default drawing, so the phrase gets the link color and
            // an underline, unlike the resend link in ForgotPasswordFragment.
            public void onClick(View widget) {
                getPresenter(LandingFragment.this).onLandingLinkClicked();
            }
        }, new StyleSpan(Typeface.BOLD));
        ((AppCompatTextView)this.findViewCached(ViewIds.landing_message)).setText((CharSequence)sb, TextView.BufferType.SPANNABLE);
        ((AppCompatTextView)this.findViewCached(ViewIds.landing_message)).setMovementMethod(LinkMovementMethod.getInstance());
        ((AppCompatTextView)this.findViewCached(ViewIds.landing_message)).setHighlightColor(0);
    }


    /**
     * Inflated without attaching; the fragment manager places the view in the container.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_crypto_landing_fragment_layout, container, false);
    }


    /**
     * Drops cached widgets so a recreated view is not served references from the destroyed one.
     */
    public void onDestroyView() {
        super.onDestroyView();
        this.clearViewCache();
    }


    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }


    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = this.requireActivity();
        // Activity scope gives this screen the same presenter instance as the other screens of the
        // flow.
        ViewModel viewModel = (new ViewModelProvider(activity)).get(NewCryptoViewModel.class);
        this.presenter = (AuthFlowContract)viewModel;
        AuthFlowContract presenter = this.presenter;
        if (presenter == null) {
            throw null;
        }

        presenter.attachView((AuthFlowContract.LandingView)this);
    }

    /**
     * Same lookup cache as in ForgotPasswordFragment. It returns null while there is no view, and
     * a failed lookup is retried on the next call.
     */
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(id);
        if (view == null) {
            View root = this.getView();
            if (root == null) {
                return null;
            }

            view = root.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    /**
     * Throws NullPointerException if a listener fires before onViewCreated has set the presenter.
     */
    public static final AuthFlowContract getPresenter(LandingFragment fragment) {
        AuthFlowContract presenter = fragment.presenter;
        if (presenter == null) {
            throw null;
        }

        return presenter;
    }
}
