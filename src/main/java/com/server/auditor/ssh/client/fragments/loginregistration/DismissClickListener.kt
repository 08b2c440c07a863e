/*
 * Shared dialog button listener that cancels and then dismisses its dialog, so any cancel listener
 * fires too.
 */
package com.server.auditor.ssh.client.fragments.loginregistration

import android.content.DialogInterface

class DismissClickListener private constructor() : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
        dialog.dismiss()
    }

    companion object {

        val instance = DismissClickListener()
    }
}
