/*
 * Decides whether to show the PIN screen or mark the app unlocked, using values kept in the app's
 * SecureStorage. lockIfNeeded reads the stored PIN code, lock pattern, timeout, lock flag and
 * last-update time. It then runs either PinScreenLauncher, which writes the flag as true and
 * starts PinScreenActivity, or PinLockResetter, which writes it as false and stamps the current
 * time. refreshPinLock and resetLockState only restamp the time while the flag reads false, so an
 * unlocked session stays open until the timeout has passed since the last stamp. The lock flag and
 * that time are the state the three public methods share.
 */
package com.server.auditor.ssh.client.pincode

import android.content.Context
import android.content.Intent
import com.server.auditor.ssh.client.app.App
import com.server.auditor.ssh.client.app.AppPreferences2
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.crypto.HexUtils
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage
import com.server.auditor.ssh.client.utils.asyncOnlineChecker

class PinCodeManager {

    fun lockIfNeeded(context: Context) {
        val storage = AppPreferences2.getInstance().getSecureStorage()

        val launcher = PinScreenLauncher(storage, context)
        val resetter = PinLockResetter(storage)

        val currentTime = System.currentTimeMillis()
        // Both reads fall back to the encoded disabled markers, so a missing entry counts the same
        // as a PIN or pattern that was never set.
        val pinCode = storage.read("70696E5F73637265656E5F696E74656E745F636F6465", HexUtils.encodePinCode("disabled_pin_code").toByteArray())
        val lockPattern = storage.read("70696E5F73637265656E5F6C6F636B5F636F6465", HexUtils.encodeLockPattern("disabled_lock_pattern").toByteArray())
        // True only when the stored PIN equals the encoded disabled marker and is not empty. The
        // variable is then reused for the pattern check, so its first result is kept in
        // isDefaultPinUsed.
        var isDefaultPinSet = pinCode.contentEquals(HexUtils.encodePinCode("disabled_pin_code").toByteArray()) &&
                !pinCode.contentEquals("".toByteArray())
        val isDefaultPinUsed = isDefaultPinSet

        isDefaultPinSet = lockPattern.contentEquals(HexUtils.encodeLockPattern("disabled_lock_pattern").toByteArray()) &&
                !lockPattern.contentEquals(byteArrayOf())
        val isDefaultLockPattern = isDefaultPinSet
        // A missing or non-numeric timeout falls back to 0. It is turned back into a string so it
        // can be compared with "31" below.
        val pinTimeout = (storage.read("70696E5F636F64655F74696D65", "0".toByteArray()).toString(Charsets.UTF_8).toLongOrNull() ?: 0L).toString()

        // the flag is stored after the first 20 characters of the value
        val delayString = storage.read("6170705F6C6F636B6564", true.toString().toByteArray()).toString(Charsets.UTF_8)
        val isDelayNeeded: Boolean
        // Any value shorter than 24 characters or without the 20-character prefix counts as
        // locked. The default "true" is only four characters long, so an unset flag also ends up
        // here as true.
        if (delayString.length >= 24 && delayString.subSequence(0, 20) == "6170705F6C6F636B6564")
            // String.toBoolean is true only for "true", ignoring case, so any other suffix reads
            // as false.
            isDelayNeeded = delayString.subSequence(20, delayString.length).toString().toBoolean()
        else
            isDelayNeeded = true

        val lastUpdateTime = (storage.read("6C6173745F7570646174655F74696D65", 0L.toString().toByteArray()).toString(Charsets.UTF_8).toLongOrNull() ?: 0L)
        // End of the unlocked window, with the timeout counted in minutes: a stored time of
        // 1,000,000 and a timeout of 5 give 1,000,000 + 5 * 60000 = 1,300,000 ms.
        var needToSwitchOff = (lastUpdateTime + pinTimeout.toInt() * 60000L)

        // The online check does not affect the lock decision below; ConnectionStateHandler is
        // passed as its callback.
        if (AppPreferences2.getInstance().isLoggedIn() && AppPreferences2.getInstance().isSyncEnabled()) {
            asyncOnlineChecker(ConnectionStateHandler)
        }

        // Stays unlocked when three things hold: the flag reads false, this is not a cold start,
        // and the window from the last stamp has not yet passed.
        if (!isDelayNeeded && !TermiusApplication.isColdStart() && currentTime < needToSwitchOff) {
            resetter()
        } else if (isDefaultPinUsed && isDefaultLockPattern) {
            resetter()
        } else if (pinTimeout != "31") {
            launcher()
        } else {
            resetter()
        }
    }

    /**
     * While unlocked, only moves the last-update time forward, which keeps the session open.
     * Otherwise it runs the full lockIfNeeded check.
     */
    fun refreshPinLock(context: Context) {
        val storage = AppPreferences2.getInstance().getSecureStorage()
        val isDelayNeeded: Boolean
        val delayString = storage.read("6170705F6C6F636B6564", true.toString().toByteArray()).toString(Charsets.UTF_8)
        if (delayString.length >= 24 && delayString.subSequence(0, 20) == "6170705F6C6F636B6564")
            isDelayNeeded = delayString.subSequence(20, delayString.length).toString().toBoolean()
        else
            isDelayNeeded = true

        if (!isDelayNeeded)
            storage.write("6C6173745F7570646174655F74696D65", System.currentTimeMillis().toString().toByteArray())
        else
            lockIfNeeded(context)
    }

    /**
     * Returns early when both the PIN and the pattern hold the disabled markers. Unlike
     * lockIfNeeded, a missing pattern reads as empty here, so it does not match the marker and the
     * method goes on.
     */
    fun resetLockState(context: Context) {
        val storage = AppPreferences2.getInstance().getSecureStorage()
        val pinCode = storage.read("70696E5F73637265656E5F696E74656E745F636F6465", HexUtils.encodePinCode("disabled_pin_code").toByteArray())

        if (pinCode.contentEquals(HexUtils.encodePinCode("disabled_pin_code").toByteArray())) {
            val lockPattern = storage.read("70696E5F73637265656E5F6C6F636B5F636F6465", byteArrayOf())
            if (lockPattern.contentEquals(HexUtils.encodeLockPattern("disabled_lock_pattern").toByteArray()))
                return
        }
        val isDelayNeeded: Boolean
        val delayString = storage.read("6170705F6C6F636B6564", true.toString().toByteArray()).toString(Charsets.UTF_8)
        if (delayString.length >= 24 && delayString.subSequence(0, 20) == "6170705F6C6F636B6564")
            isDelayNeeded = delayString.subSequence(20, delayString.length).toString().toBoolean()
        else
            isDelayNeeded = true
        // Unlike refreshPinLock, a locked state is left as it is and no PIN screen is started.
        if (!isDelayNeeded)
            storage.write("6C6173745F7570646174655F74696D65", System.currentTimeMillis().toString().toByteArray())
    }

    /**
     * Result of the online check: true starts a full sync, and false marks the connection status
     * "offline".
     */
    private object ConnectionStateHandler : (Boolean) -> Unit {
        override fun invoke(synced: Boolean) {
            if (synced) {
                App.getInstance().startFullSync()
            } else {
                AppPreferences2.getInstance().getConnectionStatus().update("offline")
            }
        }
    }

    /**
     * Writes the lock flag before starting the activity, so later calls see the app as locked
     * until PinLockResetter writes false.
     */
    private class PinScreenLauncher(private val storage: SecureStorage, private val context: Context) : () -> Unit {
        override fun invoke() {
            storage.write("6170705F6C6F636B6564", PinCodeHelper.appendFlag(true, "6170705F6C6F636B6564").toByteArray())
            val intentToPinScreen = Intent(context.applicationContext, PinScreenActivity::class.java)
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context. CLEAR_TOP drops any activities above an existing PIN screen in
            // the task.
            intentToPinScreen.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            intentToPinScreen.action = "pin_screen_action_enter"
            context.applicationContext.startActivity(intentToPinScreen)
        }
    }

    /**
     * Marks the app unlocked and restarts the timeout window from now.
     */
    private class PinLockResetter(private val storage: SecureStorage) : () -> Unit {
        override fun invoke() {
            storage.write("6170705F6C6F636B6564", PinCodeHelper.appendFlag(false, "6170705F6C6F636B6564").toByteArray())
            storage.write("6C6173745F7570646174655F74696D65", System.currentTimeMillis().toString().toByteArray())
        }
    }
}
