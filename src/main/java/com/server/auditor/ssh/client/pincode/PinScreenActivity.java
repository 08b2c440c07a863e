/*
 * Gates the app behind a four-digit PIN or a lock pattern, and drives setting and changing the
 * PIN. onCreate reads the stored PIN and pattern values from secure storage and uses the intent
 * action to choose between showing the keypad, handing off to LockPatternActivity, or finishing at
 * once. Key presses build up in enteredPin, and at four digits the listener passes control to a
 * handler picked by awaitingNewCode, awaitingReset and the action. Each successful unlock, whether
 * by PIN, biometrics or pattern result, writes the same flag value under one storage key before
 * finishing.
 */
package com.server.auditor.ssh.client.pincode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.crypto.HexUtils;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;
import com.server.auditor.ssh.client.navigation.TransparentStatusBarActivity;
import com.server.auditor.ssh.client.pincode.pattern.BiometricHelper;
import com.server.auditor.ssh.client.pincode.pattern.LockPatternActivity;
import com.server.auditor.ssh.client.utils.ThemeUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PinScreenActivity extends TransparentStatusBarActivity {

    /**
     * Compared against getIntent().getAction(). Set and change route four-digit entries to
     * handleSetCode, set-code and set-lock-pattern keep a disabled method active in onCreate, and
     * enter-code, change-code and confirmation affect back handling.
     */
    private static final String PIN_SCREEN_ACTION_ENTER_CODE = "pin_screen_action_enter";
    private static final String PIN_SCREEN_ACTION_SET_CODE = "pin_screen_action_set_code";
    private static final String PIN_SCREEN_ACTION_CONFIRMATION = "pin_screen_action_confirm";
    private static final String PIN_SCREEN_ACTION_CHANGE_CODE = "pin_screen_action_change_code";
    private static final String PIN_SCREEN_ACTION_SET_LOCK_PATTERN = "pin_screen_action_set_lock_pattern";


    /**
     * The four PIN indicator views; updateDots and resetDotsDelayed loop over exactly indices
     * 0..3.
     */
    private static final int[] dotIds = {
                    R.id.imageDot1, R.id.imageDot2,
                    R.id.imageDot3, R.id.imageDot4
    };
    /**
     * Digit buttons that receive the shared listener. The listener maps each view id to its digit
     * with a switch, so the order here does not matter.
     */
    private static final int[] buttonIds = {
                    R.id.buttonNumPin0, R.id.buttonNumPin1, R.id.buttonNumPin2,
                    R.id.buttonNumPin3, R.id.buttonNumPin4, R.id.buttonNumPin5,
                    R.id.buttonNumPin6, R.id.buttonNumPin7, R.id.buttonNumPin8,
                    R.id.buttonNumPin9
    };

    /**
     * Intent action captured in onCreate; may be null, and every comparison guards for that.
     */
    private String action;
    /**
     * Digits typed so far. It is created only when the keypad is shown and is emptied after every
     * failed four-digit attempt.
     */
    private StringBuilder enteredPin;
    private TextView statusText;
    /**
     * Encoded PIN to compare against. During setting it holds the encoded first entry, and after
     * the old PIN is verified it holds the encoded disabled marker.
     */
    private String savedPin;
    /**
     * Set once a first entry is taken with no PIN stored; the next four digits then go to
     * checkPinConfirmation.
     */
    private boolean awaitingNewCode;
    /**
     * Set after the current PIN is verified in the set or change flow; later entries then go to
     * handleEnterCode.
     */
    private boolean awaitingReset;
    private SecureStorage storage;

    /**
     * Handles results for request codes 165 and 223. Success writes the unlock flag and finishes;
     * other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The flag value is the key string with "false" appended, built the same way in every
        // unlock path and written under that same key.
        String flagValue = PinCodeHelper.appendFlag(false, "6170705F6C6F636B6564");
        byte[] flagBytes = flagValue.getBytes(StandardCharsets.UTF_8);
        SecureStorage secureStorage = AppPreferences2.getInstance().getSecureStorage();

        switch (requestCode) {
            case 165:
                // For request 165, results other than RESULT_OK leave this screen open.
                if (resultCode == RESULT_OK) {
                    secureStorage.write(
                            "6170705F6C6F636B6564",
                            flagBytes
                    );
                    finish();
                }
                break;

            // lock pattern screen started from onCreate
            case 223:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        secureStorage.write(
                                "6170705F6C6F636B6564",
                                flagBytes
                        );

                        finish();
                        break;
                    // Cancelling the pattern closes this screen and sends the user to the launcher
                    // rather than back into the app.
                    case Activity.RESULT_CANCELED:
                        finish();

                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;

                    // lock pattern screen reported an error
                    case 2:
                        finish();

                        // Reuses the intent variable declared under RESULT_CANCELED, which is
                        // legal because all cases share the switch's scope.
                        intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                        Toast.makeText(
                                this,
                                R.string.lock_pattern_error_toast,
                                Toast.LENGTH_LONG
                        ).show();

                        break;
                }

                break;
        }
    }

    /**
     * For set and confirmation actions, replaces the RESULT_OK set in onCreate with
     * RESULT_CANCELED so the caller can see the flow was abandoned; other actions keep RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        if (action != null) {
            if (action.equals(PIN_SCREEN_ACTION_SET_CODE) || action.equals(PIN_SCREEN_ACTION_CONFIRMATION)) {
                setResult(RESULT_CANCELED);
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        String flagValue = PinCodeHelper.appendFlag(false, "6170705F6C6F636B6564");
        byte[] flagBytes = flagValue.getBytes(StandardCharsets.UTF_8);
        SecureStorage secureStorage = AppPreferences2.getInstance().getSecureStorage();

        // The theme is applied before super.onCreate so that the window and the layouts inflated
        // later use it.
        int themeId = AppPreferences2.getInstance().getThemeId();
        ThemeUtils.applyTheme(this, themeId);

        super.onCreate(savedInstanceState);

        storage = AppPreferences2.getInstance().getSecureStorage();

        // Default result; onBackPressed is the only place in this class that turns it into
        // RESULT_CANCELED.
        setResult(RESULT_OK);
        action = this.getIntent().getAction();
        // Defaults that read returns when a key has nothing stored; later equality checks against
        // them detect that case.
        byte[] defaultVal = {(byte) -3, (byte) -4, (byte) -5, (byte) -1};
        byte[] lockDefaultVal = {(byte) -11, (byte) -2, (byte) -8, (byte) -2};

        // Encoded forms of fixed strings; a stored value equal to one of them means that unlock
        // method is turned off.
        byte[] disabled_pin = HexUtils.encodePinCode("disabled_pin_code").getBytes(StandardCharsets.UTF_8);
        byte[] disabled_lock = HexUtils.encodeLockPattern("disabled_lock_pattern").getBytes(StandardCharsets.UTF_8);

        byte[] realPin = secureStorage.read("70696E5F73637265656E5F696E74656E745F636F6465", defaultVal);
        byte[] realLock = secureStorage.read("70696E5F73637265656E5F6C6F636B5F636F6465", lockDefaultVal);

        boolean isPin = true;
        boolean isLock = true;

        // A disabled PIN still counts as active when the action is set-code, so a new PIN can be
        // created; the pattern check below follows the same rule for set-lock-pattern.
        if (Arrays.equals(realPin, disabled_pin) && !PIN_SCREEN_ACTION_SET_CODE.equals(action))
            isPin = false;

        if (Arrays.equals(realLock, disabled_lock) && !PIN_SCREEN_ACTION_SET_LOCK_PATTERN.equals(action))
            isLock = false;

        boolean showBiometric = isBiometricAvailable();

        //case when everything disabled
        if (!isPin && !isLock) {
            secureStorage.write(
                    "6170705F6C6F636B6564",
                    flagBytes
            );

            // finish() only schedules the close, so onCreate keeps running past this block.
            finish();
        }

        // Biometrics are suppressed whenever either key returned its default, meaning nothing was
        // stored under it.
        if (Arrays.equals(realPin, defaultVal) || Arrays.equals(realLock, lockDefaultVal))
            showBiometric = false;


        //pin is enabled so show pin screen
        if (isPin) {
            setContentView(R.layout.ssh_pin_code);

            // encodePin treats a four-character value as a raw PIN, then encodes it and writes it
            // back; values of any other length are returned unchanged and compared as already
            // encoded.
            savedPin = new String(storage.read("70696E5F73637265656E5F696E74656E745F636F6465", defaultVal));
            savedPin = encodePin(savedPin);

            statusText = findViewById(R.id.textInPinScreen);
            awaitingNewCode = false;
            awaitingReset = false;

            // In set or change mode the prompt changes to "set new code" only when no PIN exists.
            // Otherwise the layout's own text stays and the user first enters the current PIN. The
            // biometric prompt is offered only on the unlock path.
            if (action != null
                    && (action.equals(PIN_SCREEN_ACTION_SET_CODE) || action.equals(PIN_SCREEN_ACTION_CHANGE_CODE))) {
                String savedPinStr = savedPin;
                String disabledPinStr = new String(disabled_pin, StandardCharsets.UTF_8);

                if (savedPinStr.equals(disabledPinStr)) {
                    statusText.setText(R.string.set_new_code);
                }
            } else if (showBiometric) {
                startBiometricPrompt();
            }

            // enteredPin must exist before setupKeypad runs, because the listener appends to it;
            // updateDots(0, false) starts with every dot hidden.
            enteredPin = new StringBuilder();

            updateDots(0, false);
            setupKeypad();
        } else {
            //pin is disabled, lock is enabled so show lock screen
            if (isLock) {
                savedPin = new String(storage.read("70696E5F73637265656E5F6C6F636B5F636F6465", lockDefaultVal));
                if (savedPin.equals(new String(disabled_pin, StandardCharsets.UTF_8)))
                    finish();
                // Opens the pattern screen in compare mode with the current theme. Its result
                // comes back to onActivityResult under request code 223.
                Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, PinScreenActivity.this,
                        LockPatternActivity.class);

                intent.putExtra("theme_id", AppPreferences2.getInstance().getThemeId());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // These extras ask the pattern screen to offer biometrics, titled with the app
                // name.
                if (showBiometric) {
                    intent.putExtra(LockPatternActivity.EXTRA_USE_BIOMETRIC, true);
                    intent.putExtra(LockPatternActivity.EXTRA_BIOMETRIC_TITLE, this.getString(R.string.app_name));
                }

                startActivityForResult(intent, 223);
            }
        }

        //set Security flag
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onDestroy() {
        // Removes the FLAG_SECURE set at the end of onCreate, which blocks screenshots and hides
        // the window content in the recent-apps view.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        super.onDestroy();
    }

    /**
     * Needs API 23 or higher, a granted fingerprint or biometric permission, and BiometricManager
     * reporting BIOMETRIC_SUCCESS. The stored flag must also parse as true; each condition is
     * ANDed in.
     */
    private boolean isBiometricAvailable() {
        boolean isAvailable = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppPreferences2 preferences = AppPreferences2.getInstance();
            isAvailable = preferences.isBiometricEnabled() | true;
            BiometricManager manager = BiometricManager.from(this);

            boolean access = false;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) ==
                    PackageManager.PERMISSION_GRANTED)
                access = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.USE_BIOMETRIC) ==
                    PackageManager.PERMISSION_GRANTED)
                access = true;

            //hardware is available
            isAvailable &= access && (manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS);

            // The read default is the key with "false" appended, so parseFlagSuffix returns false
            // and biometrics stay off until the key+"true" value has been stored.
            String u = PinCodeHelper.appendFlag(false, "7573655F746F7563685F6964");
            byte[] disabled = u.getBytes(StandardCharsets.UTF_8);
            byte[] encoded = preferences.getSecureStorage().read("7573655F746F7563685F6964", disabled);

            boolean flag = PinCodeHelper.parseFlagSuffix(new String(encoded), "7573655F746F7563685F6964", false);

            isAvailable &= flag;
        }

        return isAvailable;
    }

    /**
     * Only success is overridden; failures and errors leave the keypad usable. The isFinishing and
     * isDestroyed check skips the write when the screen is already closing, for example after a
     * correct PIN was typed meanwhile.
     */
    private void startBiometricPrompt() {
        BiometricHelper.authenticate(
                this,
                this.getString(R.string.app_name),
                ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        if (!isFinishing() && !isDestroyed()) {
                            String flagValue = PinCodeHelper.appendFlag(false, "6170705F6C6F636B6564");
                            byte[] flagBytes = flagValue.getBytes(StandardCharsets.UTF_8);
                            SecureStorage secureStorage = AppPreferences2.getInstance().getSecureStorage();

                            secureStorage.write(
                                    "6170705F6C6F636B6564",
                                    flagBytes
                            );

                            finish();
                        }
                    }
                });
    }

    /**
     * Second entry of a new PIN: savedPin holds the encoded first entry. On a match the encoded
     * PIN is persisted and the screen finishes. On a mismatch savedPin and awaitingNewCode stay as
     * they are, so only the confirmation has to be retyped.
     */
    private void checkPinConfirmation() {
        String enteredPinStr = HexUtils.encodePinCode(enteredPin.toString());
        String savedPinStr = savedPin;

        if (savedPinStr.equals(enteredPinStr)) {
            storage.write("70696E5F73637265656E5F696E74656E745F636F6465", enteredPinStr.getBytes(StandardCharsets.UTF_8));
            finish();
        } else {
            Toast toast =
                    Toast.makeText(getApplicationContext(), R.string.toast_incorrect_code, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 60);
            toast.show();
            enteredPin.delete(0, enteredPin.length());
            updateDots(0, true);
        }
    }

    /**
     * Plain unlock check. On a mismatch it shows "try again" and hides the dots at once, unlike
     * the other handlers, which use the delayed reset.
     */
    private void handleUnlockCode() {
        String enteredPinStr = HexUtils.encodePinCode(enteredPin.toString());
        String savedPinStr = savedPin;

        if (savedPinStr.equals(enteredPinStr)) {
            String flagValue = PinCodeHelper.appendFlag(false, "6170705F6C6F636B6564");
            byte[] flagBytes = flagValue.getBytes(StandardCharsets.UTF_8);
            SecureStorage secureStorage = AppPreferences2.getInstance().getSecureStorage();

            secureStorage.write(
                    "6170705F6C6F636B6564",
                    flagBytes
            );

            finish();
        } else {
            statusText.setText(R.string.try_again);
            enteredPin.delete(0, enteredPin.length());
            updateDots(enteredPin.length(), false);
        }
    }



    /**
     * With no PIN stored, the entry becomes savedPin and awaitingNewCode is set. With a PIN
     * stored, a correct entry replaces savedPin with the disabled marker and sets awaitingReset.
     * Changing 1111 to 2222: 1111 matches and sets awaitingReset; 2222 then reaches
     * handleEnterCode, which sees the marker and stores it; a second 2222 matches there and is
     * saved.
     */
    private void handleSetCode() {
        String enteredPinStr = HexUtils.encodePinCode(enteredPin.toString());
        String savedPinStr = savedPin;
        String disabledPinStr = HexUtils.encodePinCode("disabled_pin_code");

        if (savedPinStr.equals(disabledPinStr)) {
            statusText.setText(R.string.repeat_code);
            savedPin = enteredPinStr;
            updateDots(0, true);
            enteredPin.delete(0, enteredPin.length());
            awaitingNewCode = true;
        } else {
            if (savedPinStr.equals(enteredPinStr)) {
                statusText.setText(R.string.set_new_code);
                enteredPin.delete(0, enteredPin.length());
                savedPinStr = disabledPinStr;
                savedPin = savedPinStr;
                updateDots(0, true);
                awaitingReset = true;
            } else {
                Toast toast =
                        Toast.makeText(getApplicationContext(), R.string.toast_incorrect_code, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 60);
                toast.show();
                enteredPin.delete(0, enteredPin.length());
                updateDots(0, true);
            }
        }
    }

    /**
     * Shows dots with index below count, so count 2 shows two dots and hides two. With
     * resetWithWrongPin and count 0 the loop breaks at i=0 without touching any view, leaving the
     * full row visible until resetDotsDelayed hides it.
     */
    private void updateDots(int count, boolean resetWithWrongPin) {
        for (int i = 0; i < 4; i++) {
            ImageView dot = findViewById(dotIds[i]);
            if (resetWithWrongPin) {
                if (count == 0) {
                    resetDotsDelayed();
                    break;
                }
            }
            if (i < count) {
                dot.setVisibility(View.VISIBLE);
            } else {
                dot.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Used while awaitingReset. A savedPin equal to the disabled marker takes the entry as the
     * first copy of the new PIN; a later matching entry persists it and finishes; a mismatch keeps
     * savedPin, so only the repeat has to be retyped.
     */
    private void handleEnterCode() {
        String enteredPinStr = HexUtils.encodePinCode(enteredPin.toString());
        String savedPinStr = savedPin;
        String disabledPinStr = HexUtils.encodePinCode("disabled_pin_code");


        if (savedPinStr.equals(disabledPinStr)) {
            statusText.setText(R.string.repeat_code);
            savedPin = enteredPinStr;
            enteredPin.delete(0, enteredPin.length());
            updateDots(0, true);
        } else if (savedPinStr.equals(enteredPinStr)) {
            storage.write("70696E5F73637265656E5F696E74656E745F636F6465", enteredPinStr.getBytes(StandardCharsets.UTF_8));
            finish();
        } else {
            Toast toast =
                    Toast.makeText(getApplicationContext(), R.string.toast_incorrect_code, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 60);
            toast.show();
            enteredPin.delete(0, enteredPin.length());
            updateDots(0, true);
        }
    }

    /**
     * One listener serves the digits and backspace. After each press it redraws the dots, and at
     * exactly four digits it dispatches with awaitingNewCode taking precedence over awaitingReset,
     * then the action.
     */
    private void setupKeypad() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    case R.id.buttonNumPin0:
                        enteredPin.append('0');
                        break;
                    case R.id.buttonNumPin1:
                        enteredPin.append('1');
                        break;
                    case R.id.buttonNumPin2:
                        enteredPin.append('2');
                        break;
                    case R.id.buttonNumPin3:
                        enteredPin.append('3');
                        break;
                    case R.id.buttonNumPin4:
                        enteredPin.append('4');
                        break;
                    case R.id.buttonNumPin5:
                        enteredPin.append('5');
                        break;
                    case R.id.buttonNumPin6:
                        enteredPin.append('6');
                        break;
                    case R.id.buttonNumPin7:
                        enteredPin.append('7');
                        break;
                    case R.id.buttonNumPin8:
                        enteredPin.append('8');
                        break;
                    case R.id.buttonNumPin9:
                        enteredPin.append('9');
                        break;
                    case R.id.buttonBackSpace:
                        // Backspace on an empty entry does nothing.
                        if (enteredPin.length() > 0) {
                            enteredPin.deleteCharAt(enteredPin.length() - 1);
                        }
                        break;
                }

                updateDots(enteredPin.length(), false);

                if (enteredPin.length() == 4) {
                    if (awaitingNewCode) {
                        checkPinConfirmation();
                    } else if (awaitingReset) {
                        handleEnterCode();
                    } else {
                        if (PIN_SCREEN_ACTION_SET_CODE.equals(action) || PIN_SCREEN_ACTION_CHANGE_CODE.equals(action)) {
                            handleSetCode();
                        } else {

                            handleUnlockCode();
                        }
                    }
                }
            }
        };

        for (int id : buttonIds) {
            findViewById(id).setOnClickListener(listener);
        }
        findViewById(R.id.buttonBackSpace).setOnClickListener(listener);
    }

    /**
     * Hides all four dots 200 ms later; the Handler is created on the UI thread that calls this,
     * so the Runnable runs there.
     */
    private void resetDotsDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 4; i++) {
                    findViewById(dotIds[i]).setVisibility(View.INVISIBLE);
                }
            }
        }, 200);
    }

    private String encodePin(String pin) {
        String res = pin;

        // Only a four-character value is treated as a raw PIN; it is encoded and written back
        // under the PIN key.
        if (res.length() == 4) {
            res = HexUtils.encodePinCode(res);
            storage.write("70696E5F73637265656E5F696E74656E745F636F6465", res.getBytes(StandardCharsets.UTF_8));
        }

        return res;
    }

    /**
     * For the enter-code action, back closes this screen and opens the launcher so the locked app
     * is not revealed. The change-code action simply finishes. The super call still runs for every
     * key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (action != null) {
                if (action.equals(PIN_SCREEN_ACTION_ENTER_CODE)) {
                    finish();

                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    if (action.equals(PIN_SCREEN_ACTION_CHANGE_CODE)) {
                        finish();
                    }
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
