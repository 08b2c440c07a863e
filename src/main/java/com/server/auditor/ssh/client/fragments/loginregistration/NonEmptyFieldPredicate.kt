/*
 * Field predicate rejecting null and empty strings; its public constructor allows instances
 * besides the shared one.
 */
package com.server.auditor.ssh.client.fragments.loginregistration

import android.text.TextUtils
import com.server.auditor.ssh.client.widget.validation.FieldPredicate

class NonEmptyFieldPredicate : FieldPredicate<String?> {
    override fun isValid(s: String?): Boolean {
        return !TextUtils.isEmpty(s)
    }

    companion object {
        val instance = NonEmptyFieldPredicate()
    }
}
