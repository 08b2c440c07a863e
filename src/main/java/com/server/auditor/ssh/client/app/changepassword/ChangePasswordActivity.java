/*
 * Screen where the user enters the current and a new password and submits a password change. Each
 * edit of the new password goes to a strength view model, whose Strength LiveData drives a
 * strength bar, warnings, suggestions and an on-demand breach check. Both texts are also copied
 * into a second view model, so the fields are refilled after recreation. Submitting first checks
 * connectivity, then validates both fields as non-empty, shows a progress dialog and passes
 * trimmed passwords to PasswordChanger, whose status code decides between a toast, an old-password
 * error and closing the screen. Views are reached through an id-keyed cache, and onCreate must
 * inflate the layout before any setup method reads views.
 */
package com.server.auditor.ssh.client.app.changepassword;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Placeholder;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.nulabinc.zxcvbn.Strength;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.ViewIds;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.fragments.loginregistration.PasswordStrengthViewModel;
import com.server.auditor.ssh.client.utils.AsyncOnlineCheckerKt;
import com.server.auditor.ssh.client.utils.ThemeUtils;
import com.server.auditor.ssh.client.utils.ToolbarUtils;
import com.server.auditor.ssh.client.utils.analytics.AvoTracker;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.utils.mergeissue.ProgressDialogHelper;
import com.server.auditor.ssh.client.widget.PasswordStrengthBar;
import com.server.auditor.ssh.client.widget.validation.FieldPredicate;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * The fields below are filled in onCreate. Listeners and observers read them later without null
 * checks, so onCreate's call order decides whether they are ready.
 */
public final class ChangePasswordActivity extends SshBaseFragmentActivity {
    /**
     * Besides the empty-field check, a 400 reply also uses this validator to put the old-password
     * error on its field.
     */
    private FieldValidator oldPasswordValidator;
    /**
     * Checks only that the new password is not empty; the strength observer, not this validator,
     * gates the button on strength.
     */
    private FieldValidator newPasswordValidator;
    /**
     * Created in onCreate once the views exist, and cancel() is called on it in onDestroy.
     */
    private PasswordChanger passwordChanger;
    /**
     * Built in setupListeners, shown while a change runs, and dismissed when the result arrives or
     * when the activity is destroyed while it still shows.
     */
    private ProgressDialogHelper progressDialog;
    /**
     * Holds the typed old and new passwords. ViewModelProvider keeps it across configuration
     * changes, and setupObservers writes these values back into the fields.
     */
    private PasswordViewModel passwordViewModel;
    /**
     * Supplies the Strength LiveData and breach checks. Its getPassword() value, set to
     * "restricted-registration" in onCreate, is compared with "restricted-registration" and
     * "baseline" to choose the button state and which feedback appears.
     */
    private PasswordStrengthViewModel registrationViewModel;

    /**
     * Maps a view id to the View found for it; findCachedView creates it on first use.
     */
    private HashMap viewCache;

    /**
     * Makes the cached toolbar the action bar with an Up button and the change-password title,
     * then tints its elements with the theme's toolbarElementColor.
     */
    private final void setupToolbar() {
        Toolbar toolbar;
        setSupportActionBar((Toolbar) findCachedView(ViewIds.toolbar));
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.change_master_password_title);
        }

        toolbar = (Toolbar) this.findCachedView(ViewIds.toolbar);
        ToolbarUtils.tintToolbar(toolbar, ThemeUtils.getColorFromAttr(this, R.attr.toolbarElementColor));
    }

    /**
     * Wraps each password field so validate() can test its text and report an error. It reads the
     * fields through findCachedView, so it must run after the layout is inflated.
     */
    private final void setupPasswordValidators() {
        this.oldPasswordValidator = new FieldValidator((MaterialEditText) this
                .findCachedView(ViewIds.old_password));
        this.newPasswordValidator = new FieldValidator((MaterialEditText) this
                .findCachedView(ViewIds.new_password));
    }

    /**
     * Routes both the submit button and the keyboard action of the new-password field to
     * submitPasswordChange. It also builds the progress dialog that startPasswordChange shows and
     * onDestroy dismisses.
     */
    private final void setupListeners() {
        // One delegate instance serves both fields; its empty onInitializeAccessibilityEvent
        // replaces the default handling.
        NoOpAccessibilityDelegate noOpDelegate = new NoOpAccessibilityDelegate();
        ((MaterialEditText) this.findCachedView(ViewIds.old_password)).setAccessibilityDelegate(  noOpDelegate);
        ((MaterialEditText) this.findCachedView(ViewIds.new_password)).setAccessibilityDelegate(  noOpDelegate);
        ((MaterialButton) this.findCachedView(ViewIds.change_password_button)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                ChangePasswordActivity.this.submitPasswordChange();
            }
        });
        ((MaterialEditText) this.findCachedView(ViewIds.new_password)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only a missing event or an event with action 0 gets past this check, so a key
                // press that delivers several events submits at most once.
                if (event != null && event.getAction() != 0) {
                    return false;
                } else if ((actionId & 6) == 0 && actionId != 0) {
                    return false;
                } else {
                    MaterialButton changeButton = (MaterialButton) ChangePasswordActivity.this
                            .findCachedView(ViewIds.change_password_button);
                    // A disabled button also blocks the keyboard path, so a weak password cannot
                    // be submitted from the keyboard. Returning false leaves the action to the
                    // field's default handling.
                    if (!changeButton.isEnabled()) {
                        return false;
                    } else {
                        // Focus is dropped before submitting, and returning true marks the action
                        // as consumed.
                        v.clearFocus();
                        ChangePasswordActivity.this.submitPasswordChange();
                        return true;
                    }
                }
            }
        });
        this.progressDialog = new ProgressDialogHelper(this.getString(R.string
                .dialog_changing_password_title), this.getString(R.string
                .dialog_changing_password_message));
    }

    /**
     * Used by the strength observer. The breach-result path sets the bar directly after forcing
     * the score to 0.
     */
    private final void setStrengthBar(Strength strength) {
        ((PasswordStrengthBar) this.findCachedView(ViewIds.password_strength_bar)).setStrength(strength);
    }

    /**
     * Registers the strength observer and both text watchers before writing the saved passwords
     * back, so the restored text passes through the same watchers as typed text.
     */
    private final void setupObservers() {
        ((PasswordStrengthBar) this.findCachedView(ViewIds.password_strength_bar)).setVisibility(View.VISIBLE);
        PasswordStrengthViewModel viewModel = this.registrationViewModel;
        // Observed with this activity as lifecycle owner, so LiveData stops delivering once the
        // activity is destroyed.
        viewModel.getStrengthLiveData().observe(this, new Observer<Strength>() {
            @Override
            public final void onChanged(Strength it) {
                // A null Strength leaves the whole feedback area as it was.
                if (it != null) {
                    MaterialButton changeButton = (MaterialButton) ChangePasswordActivity.this
                            .findCachedView(ViewIds.change_password_button);
                    String variant = ChangePasswordActivity.this.registrationViewModel.getPassword();
                    // The button is enabled only while getPassword() differs from
                    // "restricted-registration", the value onCreate stored. A score of 3 or more
                    // below turns it on regardless.
                    changeButton.setEnabled(!Intrinsics.areEqual(variant, "restricted-registration"));
                    ChangePasswordActivity.this.setStrengthBar(it);
                    Placeholder placeholder = (Placeholder) ChangePasswordActivity.this
                            .findCachedView(ViewIds.placeholder1);
                    // The placeholder is shown first. showPasswordWarning, showPasswordSuggestions
                    // and showHibpEvents hide it again when they put text in its place.
                    placeholder.setVisibility(View.VISIBLE);
                    // zxcvbn scores run from 0 to 4, so only 3 and 4 take this branch. A score of
                    // 2, for example, goes to the feedback path instead. hibp_info is hidden for
                    // every strong score.
                    if (it.getScore() >= 3) {
                        MaterialButton strongButton = (MaterialButton) ChangePasswordActivity.this
                                .findCachedView(ViewIds.change_password_button);
                        strongButton.setEnabled(true);
                        variant = ChangePasswordActivity.this.registrationViewModel.getPassword();
                        // Unless the value is "baseline", a strong password swaps any warnings for
                        // the link that starts a breach check.
                        if (!Intrinsics.areEqual(variant, "baseline")) {
                            ChangePasswordActivity.this.clearPasswordWarnings();
                            ChangePasswordActivity.this.showHibpEvents(it);
                        }

                        ((AppCompatTextView) ChangePasswordActivity.this.findCachedView(ViewIds
                                .hibp_info)).setVisibility(View.GONE);
                    } else {
                        variant = ChangePasswordActivity.this.registrationViewModel.getPassword();
                        // With "baseline", a weak score only updates the bar and the button.
                        // Otherwise the zxcvbn warning and suggestions are shown.
                        if (!Intrinsics.areEqual(variant, "baseline")) {
                            ChangePasswordActivity.this.updatePasswordFeedbackUi(it);
                        }
                    }
                }
            }
        });
        ((MaterialEditText) this.findCachedView(ViewIds.new_password)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Runs on every edit, before the comparison below, even when the text matches the
                // stored copy.
                ChangePasswordActivity.this.registrationViewModel.cancelBreachChecking();
                String newText = String.valueOf(s);
                String storedPassword = ChangePasswordActivity.this.passwordViewModel.getNewPassword();
                // When the text equals the stored new password, as when setupObservers restores
                // it, both view-model updates are skipped.
                if (!Intrinsics.areEqual(newText, storedPassword)) {
                    ChangePasswordActivity.this.registrationViewModel.updatePassword(newText);
                    ChangePasswordActivity.this.passwordViewModel.setNewPassword(newText);
                }
            }
        });
        ((MaterialEditText) this.findCachedView(ViewIds.old_password)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                String oldText = String.valueOf(s);
                // The old password is saved on every change without comparison and takes no part
                // in the strength checks.
                ChangePasswordActivity.this.passwordViewModel.setOldPassword(oldText);
            }
        });
        // The fields are refilled from the view model, which outlives configuration changes, so
        // typed passwords reappear after recreation.
        String storedText = this.passwordViewModel.getOldPassword();
        ((MaterialEditText) this.findCachedView(ViewIds.old_password)).setText((CharSequence) storedText);
        storedText = this.passwordViewModel.getNewPassword();
        ((MaterialEditText) this.findCachedView(ViewIds.new_password)).setText((CharSequence) storedText);
    }

    /**
     * Feedback for scores below 3. Non-empty text hides the breach-check views and shows zxcvbn's
     * warning and up to two suggestions. Empty text clears everything, so no hints from earlier
     * input remain.
     */
    private final void updatePasswordFeedbackUi(Strength strength) {
        if (strength.getPassword().length() > 0) {
            this.hideHibpViews();
            // Locale.ENGLISH fixes the feedback language whatever the device locale is.
            String warning = strength.getFeedback().getWarning(Locale.ENGLISH);
            this.showPasswordWarning(warning);
            List<String> suggestions = strength.getFeedback().getSuggestions(Locale.ENGLISH);
            this.showPasswordSuggestions(suggestions);
        } else {
            this.clearPasswordWarnings();
            this.hideHibpViews();
        }

    }

    /**
     * An empty warning only hides the text view. The placeholder keeps the visible state the
     * observer gave it.
     */
    private final void showPasswordWarning(String warning) {
        if (warning.length() > 0) {
            Placeholder placeholder = (Placeholder) this.findCachedView(ViewIds.placeholder1);
            placeholder.setVisibility(View.GONE);
            ((AppCompatTextView) this.findCachedView(ViewIds.password_strength_warning)).setText(warning);
            ((AppCompatTextView) this.findCachedView(ViewIds.password_strength_warning)).setVisibility(View.VISIBLE);
        } else {
            ((AppCompatTextView) this.findCachedView(ViewIds.password_strength_warning)).setVisibility(View.GONE);
        }

    }

    /**
     * Shows at most two suggestions. With three, the third is dropped; with one, the second view
     * is hidden so text from an earlier password does not stay on screen.
     */
    private final void showPasswordSuggestions(List<String> suggestions) {
        if (!suggestions.isEmpty()) {
            ((Placeholder) this.findCachedView(ViewIds.placeholder1)).setVisibility(View.GONE);
            ((AppCompatTextView) this.findCachedView(ViewIds.password_strength_suggestion1)).setText(suggestions.get(0));
            ((AppCompatTextView) this.findCachedView(ViewIds.password_strength_suggestion1)).setVisibility(View.VISIBLE);
            if (suggestions.size() > 1) {
                ((AppCompatTextView) this.findCachedView(ViewIds.password_strength_suggestion2)).setText(suggestions.get(1));
                ((AppCompatTextView) this.findCachedView(ViewIds.password_strength_suggestion2)).setVisibility(View.VISIBLE);
            } else {
                ((AppCompatTextView) this.findCachedView(ViewIds.password_strength_suggestion2)).setVisibility(View.GONE);
            }
        } else {
            ((AppCompatTextView) this.findCachedView(ViewIds.password_strength_suggestion1)).setVisibility(View.GONE);
            ((AppCompatTextView) this.findCachedView(ViewIds.password_strength_suggestion2)).setVisibility(View.GONE);
        }

    }

    /**
     * Puts the breach area into its idle state: placeholder and progress row hidden, check link
     * shown. Each call replaces the link's click listener, so repeated calls do not stack
     * handlers.
     */
    private final void showHibpEvents(final Strength strength) {
        ((Placeholder) this.findCachedView(ViewIds.placeholder1)).setVisibility(View.GONE);
        ((LinearLayout) this.findCachedView(ViewIds.hibp_checking_progress)).setVisibility(View.GONE);
        ((AppCompatTextView) this.findCachedView(ViewIds.check_password_hibp_events))
                .setVisibility(View.VISIBLE);
        ((AppCompatTextView) this.findCachedView(ViewIds.check_password_hibp_events))
                .setOnClickListener(new View.OnClickListener() {
                    // A click starts one check on the text now in the field. Before that, the
                    // button falls back to the "restricted-registration" rule, and old warnings
                    // are hidden while the progress row shows.
                    public final void onClick(View it) {
                        MaterialButton changeButton = (MaterialButton) ChangePasswordActivity.this
                                .findCachedView(ViewIds.change_password_button);
                        String variant = ChangePasswordActivity.this.registrationViewModel.getPassword();
                        boolean enabled = !Intrinsics.areEqual(variant, "restricted-registration");
                        changeButton.setEnabled(enabled);
                        ChangePasswordActivity.this.clearPasswordWarnings();
                        ChangePasswordActivity.this.showHibpProgressView();
                        ChangePasswordActivity.this.checkPasswordBreach(new Function1<Integer, Unit>() {
                            public Unit invoke(Integer result) {
                                this.onBreachCheckResult(result.intValue());
                                return Unit.INSTANCE;
                            }

                            // Positive: breaches found, zero: not found, negative: the check failed.
                            public final void onBreachCheckResult(int breaches) {
                                ((AppCompatTextView) ChangePasswordActivity.this
                                        .findCachedView(ViewIds.check_password_hibp_events))
                                        .setVisibility(View.GONE);
                                ((LinearLayout) ChangePasswordActivity.this
                                        .findCachedView(ViewIds.hibp_checking_progress))
                                        .setVisibility(View.GONE);
                                ((AppCompatTextView) ChangePasswordActivity.this
                                        .findCachedView(ViewIds.hibp_info)).setVisibility(View.VISIBLE);
                                ((AppCompatTextView) ChangePasswordActivity.this
                                        .findCachedView(ViewIds.hibp_info))
                                        .setOnClickListener(new View.OnClickListener() {
                                            // Opens the how_we_check_passwords string as a URL.
                                            // When no app can handle the view intent, a dialog
                                            // shows the URL instead.
                                            public final void onClick(View view){
                                                String url = ChangePasswordActivity.this
                                                        .getString(R.string.how_we_check_passwords);
                                                Intent intent = new Intent("android.intent.action.VIEW",
                                                        Uri.parse(url));
                                                // resolveActivity returns null when nothing can open
                                                // the intent, and starting it anyway would throw
                                                // ActivityNotFoundException.
                                                if (intent.resolveActivity(ChangePasswordActivity.this
                                                        .getPackageManager()) != null) {
                                                    ChangePasswordActivity.this.startActivity(intent);
                                                } else {
                                                    (new AlertDialog.Builder(ChangePasswordActivity.this))
                                                            .setTitle(R.string.message_could_not_open_browser)
                                                            .setMessage(url)
                                                            .setPositiveButton(android.R.string.ok, null)
                                                            .show();
                                                }

                                            }
                                        });
                                // Breached: suggestions are emptied, the breach warning is shown
                                // and the score is forced to 0 so the bar shows the lowest
                                // strength. For example, a password zxcvbn scored 4 but found in
                                // breaches drops to 0.
                                if (breaches > 0) {
                                    ((AppCompatTextView) ChangePasswordActivity.this
                                            .findCachedView(ViewIds.password_strength_suggestion1))
                                            .setText((CharSequence) "");
                                    ((AppCompatTextView) ChangePasswordActivity.this
                                            .findCachedView(ViewIds.password_strength_suggestion1))
                                            .setVisibility(View.GONE);
                                    ((AppCompatTextView) ChangePasswordActivity.this
                                            .findCachedView(ViewIds.password_strength_suggestion2))
                                            .setText((CharSequence) "");
                                    ((AppCompatTextView) ChangePasswordActivity.this
                                            .findCachedView(ViewIds.password_strength_suggestion2))
                                            .setVisibility(View.GONE);
                                    ((AppCompatTextView) ChangePasswordActivity.this
                                            .findCachedView(ViewIds.password_strength_warning))
                                            .setText(ChangePasswordActivity.this
                                                    .getString(R.string.password_was_breached_message));
                                    ((AppCompatTextView) ChangePasswordActivity.this
                                            .findCachedView(ViewIds.password_strength_warning))
                                            .setVisibility(View.VISIBLE);
                                    // This changes the same Strength object the observer passed
                                    // in, then redraws the bar with it.
                                    strength.setScore(0);
                                    ((PasswordStrengthBar) ChangePasswordActivity.this
                                            .findCachedView(ViewIds.password_strength_bar))
                                            .setStrength(strength);
                                    MaterialButton breachedButton = (MaterialButton) ChangePasswordActivity.this
                                            .findCachedView(ViewIds.change_password_button);
                                    String breachedVariant = ChangePasswordActivity.this.registrationViewModel
                                            .getPassword();
                                    // Same rule as in the observer: the button is enabled only
                                    // when getPassword() is not "restricted-registration".
                                    boolean breachedEnabled = !Intrinsics.areEqual(breachedVariant, "restricted-registration");
                                    breachedButton.setEnabled(breachedEnabled);
                                    Analytics.getInstance().trackPasswordLeakedStatus(AvoTracker.LeakedStatus.YES);
                                } else if (breaches == 0) {
                                    ((AppCompatTextView) ChangePasswordActivity.this
                                            .findCachedView(ViewIds.password_strength_warning))
                                            .setText((CharSequence) "");
                                    ((AppCompatTextView) ChangePasswordActivity.this
                                            .findCachedView(ViewIds.password_strength_warning))
                                            .setVisibility(View.GONE);
                                    ((AppCompatTextView) ChangePasswordActivity.this
                                            .findCachedView(ViewIds.password_strength_suggestion1))
                                            .setText(ChangePasswordActivity.this
                                                    .getString(R.string.password_is_not_pwned_message));
                                    ((AppCompatTextView) ChangePasswordActivity.this
                                            .findCachedView(ViewIds.password_strength_suggestion1))
                                            .setVisibility(View.VISIBLE);
                                    ((AppCompatTextView) ChangePasswordActivity.this
                                            .findCachedView(ViewIds.password_strength_suggestion2))
                                            .setText((CharSequence) "");
                                    ((AppCompatTextView) ChangePasswordActivity.this
                                            .findCachedView(ViewIds.password_strength_suggestion2))
                                            .setVisibility(View.GONE);
                                    ((MaterialButton) ChangePasswordActivity.this
                                            .findCachedView(ViewIds.change_password_button))
                                            .setEnabled(true);
                                    // Not found: the "not pwned" message goes into the first
                                    // suggestion slot, the warning is cleared and the button is
                                    // enabled without conditions.
                                    Analytics.getInstance().trackPasswordLeakedStatus(AvoTracker.LeakedStatus.NO);
                                } else {
                                    // Check failed: showHibpEvents brings back the check link so
                                    // the check can be retried. The error text then replaces any
                                    // warnings, hibp_info (shown just above) is hidden again, and
                                    // the button is enabled.
                                    ChangePasswordActivity.this.showHibpEvents(strength);
                                    ((AppCompatTextView) ChangePasswordActivity.this
                                            .findCachedView(ViewIds.password_strength_warning))
                                            .setText(ChangePasswordActivity.this
                                                    .getString(R.string.hibp_checking_something_went_wrong));
                                    ((AppCompatTextView) ChangePasswordActivity.this
                                            .findCachedView(ViewIds.password_strength_warning))
                                            .setVisibility(View.VISIBLE);
                                    ((AppCompatTextView) ChangePasswordActivity.this
                                            .findCachedView(ViewIds.password_strength_suggestion1))
                                            .setText((CharSequence) "");
                                    ((AppCompatTextView) ChangePasswordActivity.this
                                            .findCachedView(ViewIds.password_strength_suggestion1))
                                            .setVisibility(View.GONE);
                                    ((AppCompatTextView) ChangePasswordActivity.this
                                            .findCachedView(ViewIds.password_strength_suggestion2))
                                            .setText((CharSequence) "");
                                    ((AppCompatTextView) ChangePasswordActivity.this
                                            .findCachedView(ViewIds.password_strength_suggestion2))
                                            .setVisibility(View.GONE);
                                    ((AppCompatTextView) ChangePasswordActivity.this
                                            .findCachedView(ViewIds.hibp_info)).setVisibility(View.GONE);
                                    ((MaterialButton) ChangePasswordActivity.this
                                            .findCachedView(ViewIds.change_password_button))
                                            .setEnabled(true);
                                }

                            }
                        });
                    }
                });
    }

    /**
     * Hides all three breach-check views (link, progress row, info link) and leaves their
     * listeners in place.
     */
    private final void hideHibpViews() {
        ((AppCompatTextView) this.findCachedView(ViewIds.check_password_hibp_events)).setVisibility(View.GONE);
        ((LinearLayout) this.findCachedView(ViewIds.hibp_checking_progress)).setVisibility(View.GONE);
        ((AppCompatTextView) this.findCachedView(ViewIds.hibp_info)).setVisibility(View.GONE);
    }

    /**
     * Only hides the three feedback views. Their text stays until it is overwritten the next time
     * they are shown.
     */
    private final void clearPasswordWarnings() {
        ((AppCompatTextView) this.findCachedView(ViewIds.password_strength_warning)).setVisibility(View.GONE);
        ((AppCompatTextView) this.findCachedView(ViewIds.password_strength_suggestion1)).setVisibility(View.GONE);
        ((AppCompatTextView) this.findCachedView(ViewIds.password_strength_suggestion2)).setVisibility(View.GONE);
    }

    /**
     * Checks the field's current text, not the password inside the Strength that showed the link.
     * afterTextChanged calls cancelBreachChecking on every edit of that field.
     */
    private final void checkPasswordBreach(Function1<? super Integer, Unit> callBack) {
        PasswordStrengthViewModel viewModel = this.registrationViewModel;
        String password = String.valueOf(((MaterialEditText) this
                .findCachedView(ViewIds.new_password)).getText());
        viewModel.startPasswordBreachChecking(password, callBack);
    }

    /**
     * Swaps the check link for the progress row while a check runs; onBreachCheckResult hides the
     * row again.
     */
    private final void showHibpProgressView() {
        ((AppCompatTextView) this.findCachedView(ViewIds.check_password_hibp_events)).setVisibility(View.GONE);
        ((LinearLayout) this.findCachedView(ViewIds.hibp_checking_progress)).setVisibility(View.VISIBLE);
    }

    /**
     * Entry point for both the button and the keyboard action. The fields are not read until the
     * online check answers.
     */
    private final void submitPasswordChange() {
        // The result may come back after the activity has left the foreground; the change still
        // goes ahead then, and only a destroyed screen drops it.
        AsyncOnlineCheckerKt.asyncOnlineChecker(new Function1<Boolean, Unit>() {
            public Unit invoke(Boolean isOnline) {
                this.onResult(isOnline.booleanValue());
                return Unit.INSTANCE;
            }

            public final void onResult(boolean isOnline) {
                if (!ChangePasswordActivity.this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    return;
                }
                // Validation runs only when online. An offline tap shows the toast and marks no
                // field.
                if (isOnline) {
                    // trim() drops leading and trailing characters up to ' '
                    String newPassword = String.valueOf(((MaterialEditText) ChangePasswordActivity.this
                            .findCachedView(ViewIds.new_password)).getText()).trim();
                    String oldPassword = String.valueOf(((MaterialEditText) ChangePasswordActivity.this
                            .findCachedView(ViewIds.old_password)).getText()).trim();
                    if (validateFields()) {
                        ChangePasswordActivity.this.startPasswordChange(newPassword,
                                oldPassword);
                    }
                } else {
                    Toast.makeText(ChangePasswordActivity.this, R.string
                            .toast_internet_available, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // Both validators run so that each empty field shows its own error.
    private final boolean validateFields() {
        // The predicate is stateless, so one shared instance serves both validators.
        NotEmptyValidator notEmptyValidator = NotEmptyValidator.INSTANCE;
        // The result is stored first, and the new-password call comes first in the && below, so
        // short-circuiting skips neither check. For example, empty old and filled new: old fails,
        // new passes, result false.
        boolean isOldPasswordVerified = this.oldPasswordValidator.validate(R.string.required_field,  (FieldPredicate) notEmptyValidator);
        return this.newPasswordValidator.validate(R.string.required_field, notEmptyValidator) && isOldPasswordVerified;
    }

    /**
     * Shows the progress dialog, then hands both passwords to PasswordChanger. Its callback maps
     * the returned status code to the outcome.
     */
    private final void startPasswordChange(String newMasterPassword, final String oldMasterPassword) {
        ProgressDialogHelper dialog = this.progressDialog;
        dialog.show(this);
        PasswordChanger changer = this.passwordChanger;
        changer.changePassword(newMasterPassword, oldMasterPassword, new PasswordChanger.ChangeResultCallback() {
            @Override
            public final void onComplete(int statusCode) {
                // The dialog is dismissed before any branch runs, so no outcome leaves it on
                // screen.
                ProgressDialogHelper shownDialog = ChangePasswordActivity.this.progressDialog;
                shownDialog.dismiss();
                // Status codes: -1 shows the no-internet toast, 0 does nothing, 200 or 201 is
                // success, 400 marks the old password wrong, and any other code shows a generic
                // failure toast. For example, 500 gives password_change_failed.
                if (statusCode != -1) {
                    if (statusCode != 0) {
                        if (statusCode != 200 && statusCode != 201) {
                            if (statusCode != 400) {
                                Toast.makeText(ChangePasswordActivity.this, R.string
                                        .password_change_failed, Toast.LENGTH_LONG).show();
                            } else {
                                FieldValidator validator = oldPasswordValidator;
                                // The predicate always returns false, so this check fails with
                                // error_old_password on the old field. Evaluating it also moves
                                // focus to that field.
                                validator.validate(R.string.error_old_password, new FieldPredicate<String>() {
                                    @Override
                                    public final boolean isValid(String it) {
                                        ((MaterialEditText) ChangePasswordActivity.this
                                                .findCachedView(ViewIds.old_password))
                                                .requestFocus();
                                        return false;
                                    }
                                });
                            }
                        } else {
                            Toast.makeText(ChangePasswordActivity.this, R.string
                                            .password_changed_successfully, Toast.LENGTH_LONG)
                                    .show();
                            // Only success closes the screen. Every other outcome keeps it open
                            // with the typed values, so the user can edit and retry.
                            ChangePasswordActivity.this.finish();
                        }
                    }
                } else {
                    Toast.makeText(ChangePasswordActivity.this, R.string
                            .toast_internet_available, Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    /**
     * Wraps the requested layout in the flat-toolbar scroll container. The container becomes the
     * content view, layoutId is inflated into its content_frame, and rootContentView is then
     * passed to attachViewToGroup together with that frame.
     */
    @Override
    protected void inflateContentLayout( int layoutId) {
        this.setContentView(R.layout.login_flat_toolbar_scroll_activity_container);
        ViewGroup contentFrame = (ViewGroup) this.findViewById(R.id.content_frame);
        View.inflate(this, layoutId, contentFrame);
        View rootView = this.findViewById(R.id.rootContentView);
        this.attachViewToGroup(rootView, contentFrame);
    }

    /**
     * Returns the view for an id, looking it up once and then serving it from viewCache. A missing
     * view is stored as null, which reads back as a miss, so its lookup repeats on every call.
     */
    public View findCachedView( int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View foundView;
        Object cachedView;
        // The int id is boxed to an Integer key for both get and put.
        if ((cachedView = (View) this.viewCache.get(id)) == null) {
            foundView = this.findViewById(id);
            this.viewCache.put(id, foundView);
            cachedView = foundView;
        }

        return (View) cachedView;
    }

    /**
     * Order matters. Both view models exist before the layout and listeners are set up, and the
     * "restricted-registration" value is stored before any observer reads it. setupListeners
     * creates the dialog that onDestroy uses, and setupObservers runs last because refilling the
     * fields fires watchers that use both view models.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep password fields out of screenshots and the recents preview.
        Window window = this.getWindow();
        window.setFlags(  WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        ViewModelProvider provider = new ViewModelProvider(this);
        PasswordViewModel passwordModel = provider.get(PasswordViewModel.class);
        this.passwordViewModel = passwordModel;
        provider = new ViewModelProvider(this);
        PasswordStrengthViewModel strengthModel = provider.get
                (PasswordStrengthViewModel.class);
        this.registrationViewModel = strengthModel;
        strengthModel = this.registrationViewModel;
        // Stored before setupObservers registers the observer, so the first Strength update
        // already uses this value to set the button state.
        strengthModel.setPassword("restricted-registration");
        this.inflateContentLayout(R.layout.change_password_activity);
        this.setupToolbar();
        this.setupListeners();
        this.setupPasswordValidators();
        // Receives the activity. It is created before the observers, but used only when a change
        // is submitted.
        this.passwordChanger = new PasswordChanger(this);
        this.setupObservers();
    }

    @Override
    protected void onDestroy() {
        ProgressDialogHelper dialog = this.progressDialog;
        // The dialog may still be up if the activity is destroyed during a change, so it is
        // dismissed here when it still shows.
        if (dialog.isShowing()) {
            dialog = this.progressDialog;
            dialog.dismiss();
        }

        PasswordChanger changer = this.passwordChanger;
        // cancel() is called on every destroy, whether or not a change is running, and before the
        // superclass teardown.
        changer.cancel();
        super.onDestroy();
    }
}
