/*
 * Base activity that handles key dispatch, back and home navigation, content inflation and a
 * background closing timer for its subclasses. onCreate loads appPreferences, which
 * showHotkeysHintDialog and postClosingTimeout read, so neither may run before onCreate. onStart
 * posts a timer stop event through EventBus. onStop posts a timer start event and sends the
 * "action_send_connections" broadcast, but only when isAppInBackground finds no foreground process
 * for this package or the screen is not interactive. Key events go first to the overridable
 * handleKeyEvent and reach the platform only when it returns false.
 */
package com.server.auditor.ssh.client

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.server.auditor.ssh.client.app.AppPreferences
import com.server.auditor.ssh.client.app.AppPreferences2
import com.server.auditor.ssh.client.helpers.views.ViewUtils
import com.server.auditor.ssh.client.sessions.events.BackgroundTimerStartEvent
import com.server.auditor.ssh.client.sessions.events.BackgroundTimerStopEvent
import com.server.auditor.ssh.client.navigation.TransparentStatusBarActivity
import com.server.auditor.ssh.client.utils.EventBus

/**
 * The four methods declared open here are the extension points: handleKeyEvent for keys,
 * inflateContentLayout for layout, and postClosingTimeout with postStartedEvent for the closing
 * timer.
 */
abstract class SshBaseFragmentActivity : TransparentStatusBarActivity() {

    /**
     * Set in onCreate; because it is lateinit, reading it before then throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var appPreferences: AppPreferences

    private fun setWhiteBackground(layout: View) {
        layout.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
    }
    /**
     * Shows a hint dialog with thirteen meta-key labels that read "CTRL", or "CTRL+SHIFT" when the
     * stored hotkey setting equals the ctrl-shift option string; a missing setting falls back to
     * the default value and so keeps "CTRL".
     */
    fun showHotkeysHintDialog() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setPositiveButton(R.string.ok) { dialogInterface: DialogInterface, _ ->
            dialogInterface.dismiss()
        }
        val dialogView =
            LayoutInflater.from(this).inflate(R.layout.hotkeys_hint_dialog, null, false)
        alertDialogBuilder.setView(dialogView)

        val hotKeysSettingsKey = getString(R.string.settings_key_hotkeys_settings)
        val hotKeysSettingsDefaultValue = getString(R.string.settings_hotkeys_default_value)
        val hotKeysUseCtrlShift = getString(R.string.settings_hotkeys_use_ctrl_shift)

        var metaKeyName = "CTRL"
        val appPreferences =  appPreferences
        val hotKeysSettings =
            appPreferences.getString(hotKeysSettingsKey, hotKeysSettingsDefaultValue)
        if (hotKeysSettings != null && hotKeysSettings == hotKeysUseCtrlShift) metaKeyName =
            "CTRL+SHIFT"

        val alertDialog = alertDialogBuilder.create()

        // Each lookup is null-safe, so a layout that lacks one of the hotkey_meta ids just skips
        // that label.
        var metaTextView = dialogView.findViewById<TextView>(R.id.hotkey_meta_1)
        metaTextView?.text = metaKeyName

        metaTextView = dialogView.findViewById(R.id.hotkey_meta_2)
        metaTextView?.text = metaKeyName
        metaTextView = dialogView.findViewById(R.id.hotkey_meta_3)
        metaTextView?.text = metaKeyName
        metaTextView = dialogView.findViewById(R.id.hotkey_meta_4)
        metaTextView?.text = metaKeyName
        metaTextView = dialogView.findViewById(R.id.hotkey_meta_5)
        metaTextView?.text = metaKeyName
        metaTextView = dialogView.findViewById(R.id.hotkey_meta_6)
        metaTextView?.text = metaKeyName
        metaTextView = dialogView.findViewById(R.id.hotkey_meta_7)
        metaTextView?.text = metaKeyName
        metaTextView = dialogView.findViewById(R.id.hotkey_meta_8)
        metaTextView?.text = metaKeyName
        metaTextView = dialogView.findViewById(R.id.hotkey_meta_9)
        metaTextView?.text = metaKeyName
        metaTextView = dialogView.findViewById(R.id.hotkey_meta_10)
        metaTextView?.text = metaKeyName
        metaTextView = dialogView.findViewById(R.id.hotkey_meta_11)
        metaTextView?.text = metaKeyName
        metaTextView = dialogView.findViewById(R.id.hotkey_meta_12)
        metaTextView?.text = metaKeyName
        metaTextView = dialogView.findViewById(R.id.hotkey_meta_13)
        metaTextView?.text = metaKeyName

        alertDialog.show()
        // The listener is attached after show, and any key press then dismisses the dialog through
        // KeyDismissListener.
        dialogView.setOnKeyListener(KeyDismissListener(alertDialog))

    }

    protected fun attachViewToGroup(view: View?, group: ViewGroup) {
        ViewUtils.attachView(view, group)
    }

    /**
     * Method to handle key events, that will be sent to active activity
     * @return true if no need to call super.dispatchKeyEvent
     */
    protected open fun handleKeyEvent(event: KeyEvent?): Boolean {
        return false
    }

    /**
     * A subclass whose handleKeyEvent returns true consumes the event, and the default dispatch
     * never sees it.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (handleKeyEvent(event)) return true
        return super.dispatchKeyEvent(event)
    }

    /**
     * Inflates layoutID into content_frame of the shared toolbar container; on non-tablet
     * resources the rootContentView, if present, gets a white background before it is passed to
     * attachViewToGroup.
     */
    protected open fun inflateContentLayout(layoutID: Int) {
        this.setContentView(R.layout.toolbar_scroll_activity_container)
        val group = findViewById<View>(R.id.content_frame) as ViewGroup
        View.inflate(this, layoutID, group)
        findViewById<View?>(R.id.rootContentView)?.let { rootContentView ->
            if (!resources.getBoolean(R.bool.isTablet)) {
                setWhiteBackground(rootContentView)
            }
        }
        attachViewToGroup(findViewById(R.id.rootContentView), group)
    }

    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager
        // Pops one fragment entry per back press and finishes the activity only once the back
        // stack is empty.
        if (fragmentManager.backStackEntryCount > 0) fragmentManager.popBackStack() else finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appPreferences = AppPreferences2.getInstance().getPreferences()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar home button always finishes with RESULT_CANCELED and does not look at
            // the back stack.
            android.R.id.home -> {
                this.setResult(Activity.RESULT_CANCELED)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onStart() {
        super.onStart()
        postStartedEvent()
    }

    override fun onStop() {
        super.onStop()
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        val isInteractive: Boolean = powerManager.isInteractive

        // The closing timer starts when this process no longer reports foreground importance or
        // the screen is off.
        if (isAppInBackground(this) || !isInteractive) {
            // Only this branch posts the start event; postStartedEvent in onStart posts the
            // matching stop event when the activity is started again.
            postClosingTimeout()
            this.sendBroadcast(Intent("action_send_connections"))
        }
    }

    /**
     * Post event about activity closing stop work
     * implement it to start closing timer
     * Do not implement for activity that does not use timeout
     */
    open fun postClosingTimeout() {
        val timeoutSettingsString =
            appPreferences.getString("timeClosing", "-1")
        // The setting holds seconds and is scaled to milliseconds, so "300" gives 300000; the
        // fallback "-1" gives -1000, and a non-numeric value makes toInt throw
        // NumberFormatException.
        val timeout = 1000L * (timeoutSettingsString as String).toInt()
        EventBus.getInstance().post(BackgroundTimerStartEvent(timeout))
    }

    /**
     * Post event about activity starting and work start
     * implement it to stop closing timer
     * Do not implement for activity that does not use timeout
     */
    open fun postStartedEvent() {
        EventBus.getInstance().post(BackgroundTimerStopEvent())
    }

    private class KeyDismissListener : View.OnKeyListener {

        private val dialog: Dialog

        constructor(dialog: Dialog) {
            this.dialog = dialog
        }

        /**
         * Only ACTION_DOWN dismisses the dialog and is consumed; the matching key-up returns false
         * and passes on.
         */
        override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
            if (event.action == KeyEvent.ACTION_DOWN) {
                dialog.dismiss()
                return true
            }
            return false
        }
    }

    companion object {
        /**
         * Starts at true and clears it when any running process named after this package reports
         * IMPORTANCE_FOREGROUND; a null process list therefore counts as background.
         */
        fun isAppInBackground(activity: Activity): Boolean {
            var isInBackground = true
            val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val processes = activityManager.runningAppProcesses
            if (processes != null) {
                val packageName = activity.packageName
                for (process in processes) {
                    if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.processName == packageName
                    ) {
                        isInBackground = false
                    }
                }
            }
            return isInBackground
        }
    }
}
