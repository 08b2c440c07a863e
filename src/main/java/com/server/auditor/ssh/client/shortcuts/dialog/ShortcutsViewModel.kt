package com.server.auditor.ssh.client.shortcuts.dialog

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Shared by the shortcuts screen and the create dialog: set to true when the dialog has saved a
 * new shortcut, so the list reads the shortcuts again.
 */
class ShortcutsViewModel : ViewModel() {
    private val shortcutAdded = MutableLiveData<Boolean>()

    fun getShortcutAdded(): MutableLiveData<Boolean> = shortcutAdded
}
