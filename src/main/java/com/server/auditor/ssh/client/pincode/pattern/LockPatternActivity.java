/*
 * Runs the lock-pattern screen in one of two modes chosen by the intent action. In compare mode
 * onCreate reads the encoded pattern from secure storage and finishes with result 2 when none, or
 * the disabled marker, is stored; after that each pattern drawn in LockPatternView is encoded and
 * matched against it, and an optional biometric prompt can also finish with RESULT_OK. Any other
 * action runs create mode, where onPatternDetected keeps a first draw in firstPattern until a
 * matching second draw is written to storage.
 */
package com.server.auditor.ssh.client.pincode.pattern;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.crypto.HexUtils;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The lock-pattern screen. ACTION_CREATE_PATTERN: the user draws a new pattern twice and it is
 * stored (in the lock-pattern entry of the secure storage, in HexUtils.encodeLockPattern form),
 * answering RESULT_OK. ACTION_COMPARE_PATTERN: the user draws the stored pattern; the right one
 * answers RESULT_OK, a wrong one is refused and may be drawn again. Back answers RESULT_CANCELED;
 * comparing with no pattern stored answers 2 (the error the callers handle).
 */
public class LockPatternActivity extends AppCompatActivity implements LockPatternView.OnPatternListener {
    public static final String ACTION_CREATE_PATTERN = LockPatternActivity.class.getName() + ".CREATE_PATTERN";
    public static final String ACTION_COMPARE_PATTERN = LockPatternActivity.class.getName() + ".COMPARE_PATTERN";
    /**
     * When true in compare mode, the biometric prompt opens at once on top of the pattern grid.
     */
    public static final String EXTRA_USE_BIOMETRIC = LockPatternActivity.class.getName() + ".USE_BIOMETRIC";
    public static final String EXTRA_BIOMETRIC_TITLE = LockPatternActivity.class.getName() + ".BIOMETRIC_TITLE";

    /**
     * Secure storage key of the encoded pattern; compare mode reads this key and create mode
     * writes it.
     */
    private static final String LOCK_KEY = "70696E5F73637265656E5F6C6F636B5F636F6465";
    /**
     * Fewest dots a new pattern may have; only the first draw is checked, since the confirmation
     * has to equal it anyway.
     */
    private static final int MIN_DOTS = 4;
    /**
     * Compare-mode result for the case where no usable pattern is stored.
     */
    private static final int RESULT_ERROR = 2;

    private TextView message;
    private LockPatternView patternView;
    /**
     * In create mode, the encoded first draw awaiting confirmation; null while no valid first draw
     * is pending.
     */
    private String firstPattern;
    /**
     * Set only in compare mode, and being non-null is what selects the compare branch in
     * onPatternDetected.
     */
    private String storedPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_pattern_activity);
        message = findViewById(R.id.lock_pattern_message);
        patternView = findViewById(R.id.lock_pattern_view);
        patternView.setOnPatternListener(this);

        if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
            byte[] stored = storage().read(LOCK_KEY, new byte[0]);
            // A stored value equal to the encoded disabled marker is treated like an empty one; an
            // empty value comes from the default passed to read when nothing is stored.
            byte[] disabled = HexUtils.encodeLockPattern("disabled_lock_pattern").getBytes(StandardCharsets.UTF_8);
            if (stored.length == 0 || Arrays.equals(stored, disabled)) {
                setResult(RESULT_ERROR);
                finish();
                return;
            }
            // The bytes were written as the UTF-8 of an encoded string, so decoding them gives a
            // string that compares directly with a freshly encoded draw.
            storedPattern = new String(stored, StandardCharsets.UTF_8);
            message.setText(R.string.lock_pattern_draw);
            if (getIntent().getBooleanExtra(EXTRA_USE_BIOMETRIC, false)) {
                startBiometricPrompt();
            }
        } else {
            message.setText(R.string.lock_pattern_draw_new);
        }
    }

    @Override
    public void onPatternDetected(List<Integer> pattern) {
        // Dots 0..8 are single digits, so joining them is unambiguous: the path 0, 4, 8, 5 becomes
        // "0485" before encoding.
        StringBuilder dots = new StringBuilder();
        for (int dot : pattern) {
            dots.append(dot);
        }
        String encoded = HexUtils.encodeLockPattern(dots.toString());
        // The grid is cleared before any outcome, so every branch below leaves it ready for the
        // next stroke.
        patternView.clearPattern();

        if (storedPattern != null) {
            if (storedPattern.equals(encoded)) {
                setResult(RESULT_OK);
                finish();
            } else {
                // A wrong draw only shows a message and leaves the screen open for another try.
                message.setText(R.string.lock_pattern_wrong);
            }
        } else if (firstPattern == null) {
            // For example, a 3-dot path is rejected here and firstPattern stays null, so the next
            // draw is again a first draw.
            if (pattern.size() < MIN_DOTS) {
                message.setText(R.string.lock_pattern_too_short);
            } else {
                firstPattern = encoded;
                message.setText(R.string.lock_pattern_confirm);
            }
        } else if (firstPattern.equals(encoded)) {
            storage().write(LOCK_KEY, encoded.getBytes(StandardCharsets.UTF_8));
            setResult(RESULT_OK);
            finish();
        } else {
            // A mismatch drops the first draw, so the user starts over from the first step.
            firstPattern = null;
            message.setText(R.string.lock_pattern_mismatch);
        }
    }

    @Override
    public void onBackPressed() {
        // Set before super so the result is in place when the default back handling finishes the
        // activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    private void startBiometricPrompt() {
        String title = getIntent().getStringExtra(EXTRA_BIOMETRIC_TITLE);
        BiometricHelper.authenticate(this, title != null ? title : getString(R.string.app_name),
                ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        // The pattern may already have finished the activity; this check keeps the
                        // result from being set a second time.
                        if (!isFinishing()) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });
    }

    private static SecureStorage storage() {
        return AppPreferences2.getInstance().getSecureStorage();
    }
}
