/*
 * Field predicate requiring a non-empty string that EmailValidator also accepts; the emptiness
 * check runs first, so EmailValidator never sees empty input.
 */
package com.server.auditor.ssh.client.fragments.loginregistration

import android.text.TextUtils
import com.server.auditor.ssh.client.utils.EmailValidator
import com.server.auditor.ssh.client.widget.validation.FieldPredicate

class NonEmptyEmailPredicate private constructor() : FieldPredicate<String> {

    override fun isValid(value: String): Boolean {
        return !TextUtils.isEmpty(value) && EmailValidator.isValid(value)
    }

    companion object {
        val instance: NonEmptyEmailPredicate =
            NonEmptyEmailPredicate()
    }
}
