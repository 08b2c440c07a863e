/*
 * Drives the security section of a settings screen: app lock by PIN code or lock pattern,
 * biometric unlock, the lock timer and pro-gated toggles. init loads the timer label and value
 * arrays and binds the preferences, reading their state from SecureStorage. To turn a lock on or
 * off, change it or change the timer, a handler registers a Runnable under a request code and
 * starts a PIN or pattern screen through activityStarter. onActivityResult then posts that
 * Runnable only on RESULT_OK and removes it in every case. updateSecurityPreferences re-derives
 * which dependent entries are visible after each change.
 */
package com.server.auditor.ssh.client.settings.preferences;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.crypto.HexUtils;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.pincode.PinCodeHelper;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;
import com.server.auditor.ssh.client.pincode.pattern.LockPatternActivity;
import com.server.auditor.ssh.client.settings.PreferencesFragmentBase;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SecurityPreferences extends PreferencesFragmentBase implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * The host supplies this through setActivityStarter. Every screen in this class starts through
     * it, so it must be set before any lock preference is changed or clicked.
     */
    public interface ActivityStarter {
        void startActivityForResult(Intent intent, int pinActionRequest);
    }

    /**
     * Written only by updateTouchIdPreference, and only when the SDK is at least M and a biometric
     * permission is granted; otherwise it keeps its last value, which starts as false.
     */
    private boolean touchIdAvailable = false;

    private CheckBoxPreference touchIdPreference;
    private CheckBoxPreference pinCodePreference;
    private CheckBoxPreference lockPatternPreference;
    private Preference changeCodePreference;
    private ListPreference pinTimerPreference;
    private CheckBoxPreference syncIdentitiesPreference;
    private CheckBoxPreference sendGaPreference;

    /**
     * Parallel arrays loaded in init: timeLabels[i] is the display text for timeValues[i].
     */
    private String[] timeLabels;
    private String[] timeValues;

    private ActivityStarter activityStarter;

    /**
     * Maps a request code to the action to run once the started screen returns RESULT_OK. There is
     * one entry per code, so registering again under the same code replaces the earlier Runnable.
     */
    private SparseArray<Runnable> pendingActions = new SparseArray<>();

    public SecurityPreferences(Context context, PreferenceCategory preferenceCategory) {
        super(context, preferenceCategory);
    }

    private void runPendingAction(int requestCode, int resultCode) {
        // A code with no entry falls back to NoOpAction.INSTANCE. Posting to a new Handler defers
        // the action to a later message, so the updateSecurityPreferences call in onActivityResult
        // runs before the action does.
        if (resultCode == Activity.RESULT_OK) {
            new Handler().post(pendingActions.get(requestCode, NoOpAction.INSTANCE));
        }
        // The entry is removed on every result, including a cancel, so a cancelled screen leaves
        // no stale action under that code.
        pendingActions.remove(requestCode);
    }

    private void registerPendingAction(int requestCode, Runnable runnable) {
        pendingActions.put(requestCode, runnable);
    }

    /**
     * Only the lock pattern action is told apart. Any other action string opens PinScreenActivity
     * with that action. activityStarter must be set before any screen is started.
     */
    private void startPinScreen(String action, int requestCode) {
        if (action.equals("pin_screen_action_set_lock_pattern")){
            // Creating a pattern uses LockPatternActivity, with the current theme id passed as an
            // extra.
            Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, context, LockPatternActivity.class);
            intent.putExtra("theme_id", AppPreferences2.getInstance().getThemeId());

            activityStarter.startActivityForResult(intent, requestCode);
        } else {
            Intent intent = new Intent(context, PinScreenActivity.class);
            intent.setAction(action);

            activityStarter.startActivityForResult(intent, requestCode);
        }
    }

    private void updatePinTimerSummary(int timerValue) {
        // The values 31 and 0 are handled apart: 0 shows the first label as is, and 31 shows the
        // last label. Any other value is searched for in timeValues and its label goes into the
        // format string. For example, a value found at index 2 gives the format applied to
        // timeLabels[2]. A value that is not found leaves index at 0, so the first label is
        // formatted.
        if (timerValue != 31 && timerValue != 0) {
            int index = 0;
            for (int i = 0; i < timeValues.length; i++) {
                if (timeValues[i].equals(String.valueOf(timerValue))) {
                    index = i;
                    break;
                }
            }
            String pinTimerSummaryFormat = context.getString(R.string.settings_pin_code_time_summary_format);
            String summary = String.format(pinTimerSummaryFormat, timeLabels[index]);
            pinTimerPreference.setSummary(summary);
        } else if (timerValue == 0) {
            pinTimerPreference.setSummary(timeLabels[0]);
        } else {
            pinTimerPreference.setSummary(timeLabels[timeLabels.length - 1]);
        }
    }

    private void updateSecurityPreferences() {
        // Either lock counts as active. In that case biometric availability is checked again, the
        // change-code and timer entries are shown, and their titles follow the PIN wording
        // whenever the PIN box is checked, even if the pattern box is also checked.
        if (pinCodePreference.isChecked() || lockPatternPreference.isChecked()) {
            updateTouchIdPreference();
            if (touchIdAvailable) {
                preferenceCategory.addPreference(touchIdPreference);
            }
            preferenceCategory.addPreference(changeCodePreference);
            preferenceCategory.addPreference(pinTimerPreference);
            if (pinCodePreference.isChecked()) {
                changeCodePreference.setTitle(R.string.settings_change_pin_code_title);
                pinTimerPreference.setTitle(R.string.pin_code_time);
            } else {
                changeCodePreference.setTitle(R.string.change_lock_pattern);
                pinTimerPreference.setTitle(R.string.lock_pattern_time);
            }

            // The touch id box is restored from SecureStorage: a string built by appendFlag with
            // false is passed as read's second argument, and parseFlagSuffix turns the stored
            // string back into a boolean, with false as its fallback.
            byte[] tmp_tokey = PinCodeHelper.appendFlag(false, "7573655F746F7563685F6964").getBytes(StandardCharsets.UTF_8);
            boolean touchIdEnabled = PinCodeHelper.parseFlagSuffix(new String(AppPreferences2.getInstance().getSecureStorage().read("7573655F746F7563685F6964", tmp_tokey)), "7573655F746F7563685F6964", false);
            touchIdPreference.setChecked(touchIdEnabled);

        } else {
            // With no lock active, touch id is unchecked, the titles go back to the PIN wording
            // and the dependent entries are hidden. The touch id entry itself is removed only when
            // pro features are on.
            touchIdPreference.setChecked(false);
            changeCodePreference.setTitle(R.string.settings_change_pin_code_title);
            pinTimerPreference.setTitle(R.string.pin_code_time);
            preferenceCategory.removePreference(changeCodePreference);
            preferenceCategory.removePreference(pinTimerPreference);
            if (AppPreferences2.getInstance().hasProFeatures()) {
                preferenceCategory.removePreference(touchIdPreference);
            }
        }
    }

    private boolean isLockPatternEnabled() {
        SecureStorage storage = AppPreferences2.getInstance().getSecureStorage();
        byte[] keyId = {-2};
        byte[] valueBytes = HexUtils.encodeLockPattern("disabled_lock_pattern").getBytes(StandardCharsets.UTF_8);
        // Any bytes that differ from the encoded disabled marker under Arrays.equals count as
        // enabled, so the lock reads as on unless the marker was written.
        return !Arrays.equals(storage.read("70696E5F73637265656E5F6C6F636B5F636F6465", keyId), valueBytes);
    }

    private boolean isPinCodeEnabled() {
        SecureStorage storage = AppPreferences2.getInstance().getSecureStorage();
        byte[] keyId = {-1};
        byte[] valueBytes = HexUtils.encodePinCode("disabled_pin_code").getBytes(StandardCharsets.UTF_8);
        // Uses the same test as isLockPatternEnabled, but with the PIN key, a different one-byte
        // argument and the PIN disabled marker.
        return !Arrays.equals(storage.read("70696E5F73637265656E5F696E74656E745F636F6465", keyId), valueBytes);
    }

    /**
     * Binds the checkbox under settings_key_enable_sending_ga, starts it unchecked and adds it to
     * the category; later clicks are mirrored into it by the last branch of onPreferenceChange.
     */
    private void bindSendGaPreference(){
        sendGaPreference = (CheckBoxPreference) findPreference(R.string.settings_key_enable_sending_ga);

        sharedPreferences.getBoolean(context.getString(R.string.settings_key_enable_sending_ga), false);
        sendGaPreference.setChecked(false);
        sendGaPreference.setOnPreferenceChangeListener(this);

        preferenceCategory.addPreference(sendGaPreference);
    }

    private void updateTouchIdPreference() {
        // Biometric unlock counts as available only on API 23 or later, with USE_FINGERPRINT
        // granted or, from API 28, USE_BIOMETRIC granted, and with BiometricManager reporting
        // BIOMETRIC_SUCCESS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BiometricManager biometricManager = BiometricManager.from(context);
            boolean hasFingerprintPermission = ContextCompat.checkSelfPermission(
                    context, android.Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;

            boolean hasBiometricPermission = hasFingerprintPermission;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                boolean hasNewBiometricPermission = ContextCompat.checkSelfPermission(
                        context, android.Manifest.permission.USE_BIOMETRIC) == PackageManager.PERMISSION_GRANTED;

                // This is a non-short-circuit OR of two booleans, so either permission is enough.
                hasBiometricPermission = hasBiometricPermission | hasNewBiometricPermission;
            }

            if (hasBiometricPermission) {
                int canAuthenticate = biometricManager.canAuthenticate();
                touchIdAvailable = canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS;
            }
        }
        // When unlock is available the entry is shown. Without pro features it is greyed out,
        // given an underlined italic upgrade summary and has its checkbox state loaded from
        // SecureStorage.
        if (touchIdAvailable) {
            preferenceCategory.addPreference(touchIdPreference);

            if (!AppPreferences2.getInstance().hasProFeatures()) {
                SpannableString titleSpan = new SpannableString(context.getString(R.string.settings_use_touch_id_title));
                titleSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)), 0, titleSpan.length(), 0);
                touchIdPreference.setTitle(titleSpan);

                SpannableString upgradeToProLabel = new SpannableString(context.getString(R.string.settings_upgrade_to_pro));
                // The underline covers characters 0 to 18 of the upgrade label, so the label must
                // be at least 18 characters long or setSpan throws.
                upgradeToProLabel.setSpan(new UnderlineSpan(), 0, 18, 0);
                upgradeToProLabel.setSpan(new StyleSpan(Typeface.ITALIC), 0, upgradeToProLabel.length(), 0);
                upgradeToProLabel.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)), 0, upgradeToProLabel.length(), 0);
                touchIdPreference.setSummary(upgradeToProLabel);

                byte[] tmp_tokey = PinCodeHelper.appendFlag(false, "7573655F746F7563685F6964").getBytes(StandardCharsets.UTF_8);
                boolean touchIdEnabled = PinCodeHelper.parseFlagSuffix(new String(AppPreferences2.getInstance().getSecureStorage().read("7573655F746F7563685F6964", tmp_tokey)), "7573655F746F7563685F6964", false);
                touchIdPreference.setChecked(touchIdEnabled);
            }

        } else {
            preferenceCategory.removePreference(touchIdPreference);
        }
    }

    private void bindPreferences() {
        touchIdPreference = (CheckBoxPreference) findPreference(R.string.settings_key_touch_id);
        pinCodePreference = (CheckBoxPreference) findPreference(R.string.settings_key_pin_code);
        lockPatternPreference = (CheckBoxPreference) findPreference(R.string.settings_key_lockpattern);
        changeCodePreference = findPreference(R.string.settings_key_change_code);
        pinTimerPreference = (ListPreference) findPreference(R.string.settings_key_pin_code_timer);

        // Availability is checked before the lock boxes are set, so updateSecurityPreferences
        // below sees a current touchIdAvailable.
        updateTouchIdPreference();

        // Each lock box is checked only when its own lock is on and the other lock is off. If
        // storage shows both locks enabled, both boxes stay unchecked.
        pinCodePreference.setChecked(isPinCodeEnabled() && !isLockPatternEnabled());
        lockPatternPreference.setChecked(isLockPatternEnabled() && !isPinCodeEnabled());

        updateSecurityPreferences();

        SecureStorage storage = AppPreferences2.getInstance().getSecureStorage();

        // Without pro features, the pattern entry is greyed out and given the upgrade summary
        // instead of being added. The change handler then unchecks it and opens onboarding.
        if (!AppPreferences2.getInstance().hasProFeatures()) {
            SpannableString titleSpan = new SpannableString(context.getString(R.string.settings_use_lock_pattern_title));
            titleSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)), 0, titleSpan.length(), 0);
            lockPatternPreference.setTitle(titleSpan);
            SpannableString upgradeToProLabel = new SpannableString(context.getString(R.string.settings_upgrade_to_pro));
            upgradeToProLabel.setSpan(new UnderlineSpan(), 0, 18, 0);
            upgradeToProLabel.setSpan(new StyleSpan(Typeface.ITALIC), 0, upgradeToProLabel.length(), 0);
            upgradeToProLabel.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)), 0, upgradeToProLabel.length(), 0);
            lockPatternPreference.setSummary(upgradeToProLabel);

        } else {
            preferenceCategory.addPreference(lockPatternPreference);

        }

        touchIdPreference.setOnPreferenceChangeListener(this);
        pinCodePreference.setOnPreferenceChangeListener(this);
        lockPatternPreference.setOnPreferenceChangeListener(this);
        pinTimerPreference.setOnPreferenceChangeListener(this);
        changeCodePreference.setOnPreferenceClickListener(this);

        // The stored timer comes back as bytes and is turned into a String, with "5" bytes as
        // read's second argument. Integer.valueOf then throws NumberFormatException if the content
        // is not numeric.
        String pinTimerStr = new String(storage.read("70696E5F636F64655F74696D65", "5".getBytes(StandardCharsets.UTF_8)));
        pinTimerPreference.setValue(pinTimerStr);
        updatePinTimerSummary(Integer.valueOf(pinTimerStr));
    }

    private void bindSyncIdentitiesPreference() {
        syncIdentitiesPreference = (CheckBoxPreference) findPreference(R.string.settings_key_sync_identities);

        boolean isChecked = sharedPreferences.getBoolean(context.getString(R.string.settings_key_sync_identities), true);
        syncIdentitiesPreference.setChecked(isChecked);
        syncIdentitiesPreference.setOnPreferenceChangeListener(this);
        if (AppPreferences2.getInstance().hasProFeatures()){
            preferenceCategory.addPreference(syncIdentitiesPreference);
        } else {
            SpannableString titleSpan = new SpannableString(context.getString(R.string.title_prefs_sync_key));
            titleSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)), 0, titleSpan.length(), 0);
            syncIdentitiesPreference.setTitle(titleSpan);
            SpannableString upgradeToProLabel = new SpannableString(context.getString(R.string.settings_upgrade_to_pro));
            upgradeToProLabel.setSpan(new UnderlineSpan(), 0, 18, 0);
            upgradeToProLabel.setSpan(new StyleSpan(Typeface.ITALIC), 0, upgradeToProLabel.length(), 0);
            upgradeToProLabel.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)), 0, upgradeToProLabel.length(), 0);
            syncIdentitiesPreference.setSummary(upgradeToProLabel);
            syncIdentitiesPreference.setChecked(false);
        }
    }

    @Override
    public void init() {
        // The arrays load before bindPreferences because it ends with updatePinTimerSummary, which
        // indexes them.
        timeLabels = context.getResources().getStringArray(R.array.time_pin_code);
        timeValues = context.getResources().getStringArray(R.array.time_pin_code_values);

        bindPreferences();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The pending action runs first but is only posted, so it executes after the refresh on
        // the next line, which reads the current checkbox state.
        runPendingAction(requestCode, resultCode);
        updateSecurityPreferences();
    }

    public void setActivityStarter(ActivityStarter activityStarter) {
        this.activityStarter = activityStarter;
    }

    /**
     * Called with the timer value once the change is confirmed. An empty value becomes "0". The
     * value "31" writes both disabled markers, resets the stored timer and the list to "5",
     * unchecks both boxes and hides the dependent entries. Any other value is stored and shown as
     * is.
     */
    public void setPinTimerValue(Object newValue, Preference preference) {
        String timerValue = ((String)newValue);
        if (TextUtils.isEmpty(timerValue)) {
            timerValue = "0";
        }
        SecureStorage storage = AppPreferences2.getInstance().getSecureStorage();
        if (timerValue.equals("31")) {
            storage.write("70696E5F636F64655F74696D65", "5".getBytes(StandardCharsets.UTF_8));
            storage.write("70696E5F73637265656E5F696E74656E745F636F6465", HexUtils.encodePinCode("disabled_pin_code").getBytes(StandardCharsets.UTF_8));
            storage.write("70696E5F73637265656E5F6C6F636B5F636F6465", HexUtils.encodeLockPattern("disabled_lock_pattern").getBytes(StandardCharsets.UTF_8));
            pinCodePreference.setChecked(false);
            lockPatternPreference.setChecked(false);
            ListPreference listPreference = (ListPreference) preference;
            listPreference.setValue("5");
            updatePinTimerSummary(Integer.valueOf("5"));
            updateSecurityPreferences();
        } else {
            storage.write("70696E5F636F64655F74696D65", timerValue.getBytes(StandardCharsets.UTF_8));
            ListPreference listPreference = (ListPreference) preference;
            listPreference.setValue(timerValue);
            updatePinTimerSummary(Integer.valueOf(timerValue));
        }
    }

    /**
     * Checks the PIN box, unchecks the pattern box and writes the pattern's disabled marker, so
     * isLockPatternEnabled turns false. The stored PIN value is not touched here.
     */
    public void switchToPinCode() {
        pinCodePreference.setChecked(true);
        lockPatternPreference.setChecked(false);
        AppPreferences2
                .getInstance()
                .getSecureStorage()
                .write(
                        "70696E5F73637265656E5F6C6F636B5F636F6465",
                        HexUtils.encodeLockPattern("disabled_lock_pattern").getBytes(StandardCharsets.UTF_8)
                );
        updateSecurityPreferences();
    }

    /**
     * This mirrors switchToPinCode: the PIN's disabled marker is written and the pattern's stored
     * value is left alone.
     */
    public void switchToLockPattern() {
        lockPatternPreference.setChecked(true);
        pinCodePreference.setChecked(false);
        AppPreferences2
                .getInstance()
                .getSecureStorage()
                .write(
                        "70696E5F73637265656E5F696E74656E745F636F6465",
                        HexUtils.encodePinCode("disabled_pin_code").getBytes(StandardCharsets.UTF_8)
                );
        updateSecurityPreferences();
    }

    public void requestSetPinCode() {
        // The action is registered before the screen starts, so the result for code 1004 finds
        // SetPinCodeAction.
        registerPendingAction(1004, new SetPinCodeAction(this));
        startPinScreen("pin_screen_action_set_code", 1004);
    }

    /**
     * Keeps the two lock boxes exclusive after a PIN has been set.
     */
    public void onPinCodeSet() {
        pinCodePreference.setChecked(true);
        if (lockPatternPreference.isChecked()) {
            lockPatternPreference.setChecked(false);
        }
        updateSecurityPreferences();
    }

    public void disablePinCode() {
        pinCodePreference.setChecked(false);
        AppPreferences2
                .getInstance()
                .getSecureStorage()
                .write(
                        "70696E5F73637265656E5F696E74656E745F636F6465",
                        HexUtils.encodePinCode("disabled_pin_code").getBytes(StandardCharsets.UTF_8)
                );
        updateSecurityPreferences();
    }

    public void requestSetLockPattern() {
        registerPendingAction(1001, new StartLockPatternSetupAction(this));
        startPinScreen("pin_screen_action_set_lock_pattern", 1001);
    }

    public void onLockPatternSet() {
        lockPatternPreference.setChecked(true);
        pinCodePreference.setChecked(false);
        updateSecurityPreferences();
    }

    public void disableLockPattern() {
        lockPatternPreference.setChecked(false);
        AppPreferences2
                .getInstance()
                .getSecureStorage()
                .write(
                        "70696E5F73637265656E5F6C6F636B5F636F6465",
                        HexUtils.encodeLockPattern("disabled_lock_pattern").getBytes(StandardCharsets.UTF_8)
                );
        updateSecurityPreferences();
    }

    public void changeLockPattern() {
        // No pending action is registered for code 1002, so its result only leads to
        // updateSecurityPreferences through onActivityResult.
        startPinScreen("pin_screen_action_set_lock_pattern", 1002);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The change entry acts on the active lock. A checked PIN opens the change-code screen
        // directly, while a checked pattern first asks for confirmation and then changes the code
        // through ChangeCodeAfterConfirmAction.
        if (preference == changeCodePreference) {
            if (pinCodePreference.isChecked()) {
                startPinScreen("pin_screen_action_change_code", 1005);
            } else if (lockPatternPreference.isChecked()) {
                registerPendingAction(1003, new ChangeCodeAfterConfirmAction(this));
                Intent intent = new Intent(context, PinScreenActivity.class);
                intent.setAction("pin_screen_action_confirm");
                activityStarter.startActivityForResult(intent, 1003);
            }
        }
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        byte[] tmp;
        // Every branch returns false, so the library never stores newValue or toggles the box.
        // Each branch either sets its checkbox and storage itself or leaves that to the pending
        // action run after the screen returns.
        if (preference == touchIdPreference) {
            // With pro features, the choice is written to SecureStorage as an appendFlag string.
            // Without them, onboarding opens and the box keeps its state.
            if (AppPreferences2.getInstance().hasProFeatures()){
                touchIdPreference.setChecked((boolean) newValue);
                tmp = PinCodeHelper.appendFlag((boolean) newValue, "7573655F746F7563685F6964").getBytes(StandardCharsets.UTF_8);
                AppPreferences2.getInstance().getSecureStorage().write("7573655F746F7563685F6964", tmp);
            } else {
                OnboardingActivity.start((AppCompatActivity)context, 106);
            }
        } else if (preference == pinCodePreference) {
            // Turning the PIN on while a pattern is active first asks for confirmation under 1013
            // and disables the pattern. Otherwise the set-code screen runs under 1004. Turning the
            // PIN off asks for confirmation under 1006.
            if ((Boolean) newValue) {
                if (lockPatternPreference.isChecked()) {
                    registerPendingAction(1013, new DisableLockPatternAction(this));
                    Intent intent = new Intent(context, PinScreenActivity.class);
                    intent.setAction("pin_screen_action_confirm");
                    activityStarter.startActivityForResult(intent, 1013);
                } else {
                    registerPendingAction(1004, new EnablePinCodeAction(this));
                    startPinScreen("pin_screen_action_set_code", 1004);
                }
            } else {
                registerPendingAction(1006, new DisablePinCodeAction(this));
                Intent intent = new Intent(context, PinScreenActivity.class);
                intent.setAction("pin_screen_action_confirm");
                activityStarter.startActivityForResult(intent, 1006);
            }
            // This refresh runs at once, before any screen result, so it reflects the unchanged
            // boxes; onActivityResult calls it again later.
            updateSecurityPreferences();
        } else if (preference == lockPatternPreference) {
            if (AppPreferences2.getInstance().hasProFeatures()){
                if ((Boolean) newValue) {
                    if (pinCodePreference.isChecked()) {
                        registerPendingAction(1016, new DisablePinForPatternAction(this));
                        Intent intent = new Intent(context, PinScreenActivity.class);
                        intent.setAction("pin_screen_action_confirm");
                        activityStarter.startActivityForResult(intent, 1016);
                    } else {
                        registerPendingAction(1001, new SetLockPatternAction(this));
                        startPinScreen("pin_screen_action_set_lock_pattern", 1001);
                    }
                } else {
                    // Removing a pattern uses the pattern compare screen rather than
                    // PinScreenActivity, under code 1003. onPreferenceClick registers
                    // ChangeCodeAfterConfirmAction under that same code, and whichever
                    // registration comes last wins.
                    registerPendingAction(1003, new RemoveLockPatternAction(this));
                    Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, context, LockPatternActivity.class);
                    intent.putExtra("theme_id", AppPreferences2.getInstance().getThemeId());

                    activityStarter.startActivityForResult(intent, 1003);
                }
                updateSecurityPreferences();
            } else {
                lockPatternPreference.setChecked(false);
                OnboardingActivity.start((AppCompatActivity)context, 112);
            }

        } else if (preference == pinTimerPreference) {
            /**
             * Значение 31 в списке времени ожидания отключает
             * ПИН-код и графический ключ.
             */
            registerPendingAction(1018, new PinTimerChangeAction(this, newValue, preference));
            // The new value is handed to PinTimerChangeAction. Because this method returns false,
            // the list keeps its old value unless that action changes it after confirmation.
            Intent intent = new Intent(context, PinScreenActivity.class);
            intent.setAction("pin_screen_action_confirm");
            activityStarter.startActivityForResult(intent, 1018);
        } else if (preference == syncIdentitiesPreference) {
            // With pro features, the box is set, the sync-settings change is signalled and, when
            // sync is switched on, the identity table is marked through markTableAsUpdateFailed.
            // Without pro features, onboarding opens instead.
            if (AppPreferences2.getInstance().hasProFeatures()){
                syncIdentitiesPreference.setChecked((Boolean) newValue);
                new SASettings(context);
                App.getInstance().onSyncSettingsChanged();

                if ((Boolean) newValue) {
                    ContentValues values = new ContentValues();
                    values.put("status", 1);
                    App.getInstance().getIdentityDBAdapter()
                            .markTableAsUpdateFailed();
                }
            } else {
                OnboardingActivity.start((AppCompatActivity) context, 105);
            }


        } else if (preference == sendGaPreference){
            // Only mirrors the new value into the box, since returning false keeps the library
            // from doing so.
            if ((Boolean) newValue) {
                sendGaPreference.setChecked(true);
            } else {
                sendGaPreference.setChecked(false);
            }
        }
        return false;
    }
}
