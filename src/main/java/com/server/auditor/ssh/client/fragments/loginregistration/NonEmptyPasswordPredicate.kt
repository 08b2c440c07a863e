/*
 * Field predicate accepting any non-empty password, with no length or content rules; the private
 * constructor leaves instance as the only one.
 */
package com.server.auditor.ssh.client.fragments.loginregistration

import android.text.TextUtils
import com.server.auditor.ssh.client.widget.validation.FieldPredicate

class NonEmptyPasswordPredicate private constructor() : FieldPredicate<String> {

    override fun isValid(value: String): Boolean {
        return !TextUtils.isEmpty(value)
    }

    companion object {
        val instance : NonEmptyPasswordPredicate =
            NonEmptyPasswordPredicate()
    }
}
