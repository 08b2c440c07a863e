/*
 * Implements the screen for entering a verification code and a new password. It forwards every
 * click and edit to the presenter and applies the presenter's show, hide and enable calls to its
 * widgets. The presenter is the activity-scoped NewCryptoViewModel, fetched and attached in
 * onViewCreated, so it outlives this fragment and is shared with the other screens of the same
 * activity. Widgets are reached through findViewCached, which memoizes findViewById lookups until
 * onDestroyView clears them. Every view method assumes the view hierarchy exists, and
 * setupListeners must run once it does.
 */
package com.server.auditor.ssh.client.navigation.notifications.newcrypto;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.nulabinc.zxcvbn.Strength;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;
import com.server.auditor.ssh.client.widget.PasswordStrengthBar;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class ForgotPasswordFragment extends Fragment implements AuthFlowContract.ForgotPasswordView {
    /**
     * Maps a view id to the View found for it. It is created on the first lookup and emptied in
     * onDestroyView.
     */
    private HashMap viewCache;
    /**
     * Set in onViewCreated. getPresenter throws NullPointerException if an event arrives before
     * that.
     */
    private AuthFlowContract presenter;


    // Shows the message with its "resend" part as a clickable, underlined bold link.
    private final void setResendMessage(String message) {
        // The built text is put on the status view with LinkMovementMethod, without which the
        // ClickableSpan would not react to taps. Highlight color 0 keeps a tapped span from
        // showing a background.
        SpannableStringBuilder builder = new SpannableStringBuilder(message);
        // The link covers the new_crypto_resend_highlight string. If the message does not contain
        // it, HighlightUtils leaves the text unstyled and nothing is clickable.
        HighlightUtils.applySpans(builder, this.getString(R.string.new_crypto_resend_highlight), new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                getPresenter(ForgotPasswordFragment.this).onResendClicked();
            }

            // Overridden without calling super, so the link is only underlined and keeps the
            // text's normal color instead of the link color ClickableSpan would apply.
            @Override
            public void updateDrawState(TextPaint paint) {
                paint.setUnderlineText(true);
            }
        }, new StyleSpan(Typeface.BOLD));
        ((AppCompatTextView)this.findViewCached(ViewIds.confirmation_code_status)).setText((CharSequence)builder, TextView.BufferType.SPANNABLE);
        ((AppCompatTextView)this.findViewCached(ViewIds.confirmation_code_status)).setMovementMethod(LinkMovementMethod.getInstance());
        ((AppCompatTextView)this.findViewCached(ViewIds.confirmation_code_status)).setHighlightColor(0);
    }


    /**
     * Unlike showPasswordWarning, this changes visibility and text only when they differ from what
     * is shown, so repeated calls with the same warning leave the widget untouched.
     */
    public final void updatePasswordWarning(String warning) {
        if (((AppCompatTextView)this.findViewCached(ViewIds.password_strength_warning)).getVisibility() != View.VISIBLE) {
            ((AppCompatTextView)this.findViewCached(ViewIds.password_strength_warning)).setVisibility(View.VISIBLE);
        }

        // Compares against the plain string form of the current text, so styling does not count as
        // a difference.
        CharSequence currentText = (CharSequence)((AppCompatTextView)this.findViewCached(ViewIds.password_strength_warning)).getText().toString();
        if (!Intrinsics.areEqual(currentText, warning)) {
            ((AppCompatTextView)this.findViewCached(ViewIds.password_strength_warning)).setText((CharSequence)warning);
        }

    }


    public final void showPasswordWarning(String message) {
        ((AppCompatTextView)this.findViewCached(ViewIds.password_strength_warning)).setVisibility(View.VISIBLE);
        ((AppCompatTextView)this.findViewCached(ViewIds.password_strength_warning)).setText((CharSequence)message);
    }


    public final void hidePasswordWarning() {
        ((AppCompatTextView)this.findViewCached(ViewIds.password_strength_warning)).setVisibility(View.GONE);
    }


    /**
     * Wires every input to the presenter. The code field gets two watchers: the first reports the
     * finished text from afterTextChanged to onVerificationCodeChanged, and the second reports it
     * from onTextChanged to onCodeTextChanged. Android calls onTextChanged on all watchers before
     * any afterTextChanged, so onCodeTextChanged comes first for each edit. Watchers accumulate,
     * so calling this twice would report every edit twice.
     */
    public final void setupListeners() {
        ((AppCompatImageView)this.findViewCached(ViewIds.back_button)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            public final void onClick(View it) {
                getPresenter(ForgotPasswordFragment.this).onBackClicked();
            }
        }));
        ((MaterialEditText)this.findViewCached(ViewIds.enter_verification_code_field)).addTextChangedListener((TextWatcher)(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // String.valueOf turns a null Editable into the text "null" instead of passing
                // null on.
                getPresenter(ForgotPasswordFragment.this).onVerificationCodeChanged(String.valueOf(s));
            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        }));
        ((MaterialEditText)this.findViewCached(ViewIds.enter_verification_code_field)).addTextChangedListener((TextWatcher)(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                getPresenter(ForgotPasswordFragment.this).onCodeTextChanged(String.valueOf(s));
            }
        }));
        ((MaterialEditText)this.findViewCached(ViewIds.enter_new_password_field)).addTextChangedListener((TextWatcher)(new TextWatcher() {


            @Override
            public void afterTextChanged(Editable s) {
                // Reports the password once per applied change, including changes made by setText.
                getPresenter(ForgotPasswordFragment.this).onNewPasswordChanged(String.valueOf(s));
            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }


        }));
        ((MaterialButton)this.findViewCached(ViewIds.continue_button)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            public final void onClick(View it) {
                getPresenter(ForgotPasswordFragment.this).onContinueClicked();
            }
        }));
    }


    public final void setPasswordStrength(Strength strength) {
        ((PasswordStrengthBar)this.findViewCached(ViewIds.password_strength_bar)).setStrength(strength);
    }


    /**
     * Sets the click listener on every show. setOnClickListener replaces the earlier one, so
     * repeated calls still give one callback per tap.
     */
    public final void showHibpEvents() {
        ((AppCompatTextView)this.findViewCached(ViewIds.check_password_hibp_events)).setVisibility(View.VISIBLE);
        ((AppCompatTextView)this.findViewCached(ViewIds.check_password_hibp_events)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            public final void onClick(View it) {
                getPresenter(ForgotPasswordFragment.this).onHibpEventsClicked();
            }
        }));
    }


    public final void hidePasswordSuggestion1() {
        ((AppCompatTextView)this.findViewCached(ViewIds.password_strength_suggestion1)).setVisibility(View.GONE);
    }


    public final void setPasswordSuggestion1(String suggestion) {
        if (((AppCompatTextView)this.findViewCached(ViewIds.password_strength_suggestion1)).getVisibility() != View.VISIBLE) {
            ((AppCompatTextView)this.findViewCached(ViewIds.password_strength_suggestion1)).setVisibility(View.VISIBLE);
        }

        ((AppCompatTextView)this.findViewCached(ViewIds.password_strength_suggestion1)).setText((CharSequence)suggestion);
    }


    public final void hidePasswordSuggestion2() {
        ((AppCompatTextView)this.findViewCached(ViewIds.password_strength_suggestion2)).setVisibility(View.GONE);
    }


    public final void setPasswordSuggestion2(String suggestion) {
        if (((AppCompatTextView)this.findViewCached(ViewIds.password_strength_suggestion2)).getVisibility() != View.VISIBLE) {
            ((AppCompatTextView)this.findViewCached(ViewIds.password_strength_suggestion2)).setVisibility(View.VISIBLE);
        }

        ((AppCompatTextView)this.findViewCached(ViewIds.password_strength_suggestion2)).setText((CharSequence)suggestion);
    }


    /**
     * Acts on the TextInputLayout wrappers, not on the edit fields that setupListeners watches.
     */
    public final void disableInputs() {
        ((TextInputLayout)this.findViewCached(ViewIds.enter_verification_code_layout)).setEnabled(false);
        ((TextInputLayout)this.findViewCached(ViewIds.enter_new_password_layout)).setEnabled(false);
    }


    public final void enableInputs() {
        ((TextInputLayout)this.findViewCached(ViewIds.enter_verification_code_layout)).setEnabled(true);
        ((TextInputLayout)this.findViewCached(ViewIds.enter_new_password_layout)).setEnabled(true);
    }


    public final void enableContinueButton() {
        ((MaterialButton)this.findViewCached(ViewIds.continue_button)).setEnabled(true);
    }


    public final void disableContinueButton() {
        ((MaterialButton)this.findViewCached(ViewIds.continue_button)).setEnabled(false);
    }


    public final void enableBackButton() {
        ((AppCompatImageView)this.findViewCached(ViewIds.back_button)).setEnabled(true);
    }


    public final void disableBackButton() {
        ((AppCompatImageView)this.findViewCached(ViewIds.back_button)).setEnabled(false);
    }


    /**
     * Setting the text fires the code field's watchers, so the presenter receives
     * onCodeTextChanged and onVerificationCodeChanged for this call too. A presenter that answers
     * those events by calling back here would loop. The cursor moves to the end, so after "1234"
     * the selection is 4. A null code throws on length().
     */
    public final void setVerificationCode(String code) {
        ((MaterialEditText)this.findViewCached(ViewIds.enter_verification_code_field)).setText((CharSequence)code);
        ((MaterialEditText)this.findViewCached(ViewIds.enter_verification_code_field)).setSelection(code.length());
    }


    public final void showSendingCode() {
        ((ProgressBar)this.findViewCached(ViewIds.sending_code_progress)).setVisibility(View.VISIBLE);
        ((AppCompatTextView)this.findViewCached(ViewIds.sending_code_status)).setVisibility(View.VISIBLE);
    }


    public final void hideSendingCode() {
        ((ProgressBar)this.findViewCached(ViewIds.sending_code_progress)).setVisibility(View.GONE);
        ((AppCompatTextView)this.findViewCached(ViewIds.sending_code_status)).setVisibility(View.GONE);
    }


    /**
     * Writes plain text into the same status view the resend messages use, replacing any clickable
     * link. It changes neither visibility nor icon; showConfirmationStatus and the icon methods
     * handle those.
     */
    public final void showCodeSentTimer(int seconds) {
        ((AppCompatTextView)this.findViewCached(ViewIds.confirmation_code_status)).setText((CharSequence)this.getString(R.string.new_crypto_we_ve_sent_code_timer, new Object[]{seconds}));
    }


    /**
     * All three resend-style messages go through setResendMessage, so each must contain the resend
     * highlight text to get a clickable link.
     */
    public final void showResendCodeMessage() {
        String message = this.getString(R.string.new_crypto_we_ve_sent_code_resend);
        this.setResendMessage(message);
    }


    public final void showExpiredCodeMessage() {
        String message = this.getString(R.string.new_crypto_expired_code_resend_code);
        this.setResendMessage(message);
    }


    public final void showInvalidCodeMessage() {
        String message = this.getString(R.string.new_crypto_invalid_code_resend_code);
        this.setResendMessage(message);
    }


    public final void showInvalidCodeCountdown(int seconds) {
        ((AppCompatTextView)this.findViewCached(ViewIds.confirmation_code_status)).setText((CharSequence)this.getString(R.string.new_crypto_invalid_code_in_d_seconds, new Object[]{seconds}));
    }


    public final void hideConfirmationStatus() {
        ((AppCompatTextView)this.findViewCached(ViewIds.confirmation_code_status)).setVisibility(View.GONE);
    }


    public final void showConfirmationStatus() {
        if (((AppCompatTextView)this.findViewCached(ViewIds.confirmation_code_status)).getVisibility() != View.VISIBLE) {
            ((AppCompatTextView)this.findViewCached(ViewIds.confirmation_code_status)).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Puts the icon on the left of the status text, and the zeros leave top, right and bottom
     * without a drawable. It replaces the check icon set by showCodeOkIcon.
     */
    public final void showCodeWarningIcon() {
        ((AppCompatTextView)this.findViewCached(ViewIds.confirmation_code_status)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning_circle, 0, 0, 0);
    }


    public final void showCodeOkIcon() {
        ((AppCompatTextView)this.findViewCached(ViewIds.confirmation_code_status)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_green_wrapper, 0, 0, 0);
    }


    /**
     * Shows the spinner and the status text together, and hideProgress hides both, so the two
     * calls are meant to be paired.
     */
    public final void showProgress(String status) {
        ((ProgressBar)this.findViewCached(ViewIds.progress_view)).setVisibility(View.VISIBLE);
        ((AppCompatTextView)this.findViewCached(ViewIds.progress_status)).setVisibility(View.VISIBLE);
        ((AppCompatTextView)this.findViewCached(ViewIds.progress_status)).setText((CharSequence)status);
    }


    public final void hideProgress() {
        ((ProgressBar)this.findViewCached(ViewIds.progress_view)).setVisibility(View.GONE);
        ((AppCompatTextView)this.findViewCached(ViewIds.progress_status)).setVisibility(View.GONE);
    }


    /**
     * Hides the same view as hidePasswordWarning.
     */
    public final void hideStrengthWarning() {
        ((AppCompatTextView)this.findViewCached(ViewIds.password_strength_warning)).setVisibility(View.GONE);
    }


    public final void showHibpInfo() {
        ((AppCompatTextView)this.findViewCached(ViewIds.hibp_info)).setVisibility(View.VISIBLE);
    }


    public final void hideHibpInfo() {
        ((AppCompatTextView)this.findViewCached(ViewIds.hibp_info)).setVisibility(View.GONE);
    }


    public final void showHibpChecking() {
        ((ProgressBar)this.findViewCached(ViewIds.hibp_checking_progress)).setVisibility(View.VISIBLE);
        ((AppCompatTextView)this.findViewCached(ViewIds.hibp_checking_status)).setVisibility(View.VISIBLE);
    }


    public final void hideHibpChecking() {
        ((ProgressBar)this.findViewCached(ViewIds.hibp_checking_progress)).setVisibility(View.GONE);
        ((AppCompatTextView)this.findViewCached(ViewIds.hibp_checking_status)).setVisibility(View.GONE);
    }


    public final void hideHibpEvents() {
        ((AppCompatTextView)this.findViewCached(ViewIds.check_password_hibp_events)).setVisibility(View.GONE);
    }


    /**
     * Passing false means the view is not attached here; the fragment manager adds the returned
     * view to the container itself.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_crypto_forgot_password_fragment_layout, container, false);
    }


    /**
     * Clears the cached views after the view is destroyed, so a later view for this fragment is
     * not served stale widgets from the old hierarchy.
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
        // Scoping to the activity gives every fragment of that activity the same
        // NewCryptoViewModel instance, which also outlives this fragment's view.
        ViewModel viewModel = (new ViewModelProvider(activity)).get(NewCryptoViewModel.class);
        this.presenter = (AuthFlowContract)viewModel;

        AuthFlowContract presenter = this.presenter;
        if (presenter == null) {
            throw null;
        }

        // Runs on every view creation, so after a recreation the presenter is handed the new
        // screen. The cast selects the ForgotPasswordView overload.
        presenter.attachView((AuthFlowContract.ForgotPasswordView)this);
    }

    /**
     * Returns the cached widget for the id, or looks it up in the current root and caches it. It
     * returns null while the fragment has no view. A failed lookup is stored as null and retried
     * on the next call. Callers that cast and dereference the result therefore throw
     * NullPointerException outside the view's lifetime.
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
     * Static accessor used by the anonymous listeners. It throws NullPointerException when the
     * presenter has not been set yet.
     */
    public static final AuthFlowContract getPresenter(ForgotPasswordFragment fragment) {
        AuthFlowContract presenter = fragment.presenter;
        if (presenter == null) {
            throw null;
        }

        return presenter;
    }
}
