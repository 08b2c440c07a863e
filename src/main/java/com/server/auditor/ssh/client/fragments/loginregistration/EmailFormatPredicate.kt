/*
 * Field predicate that defers wholly to EmailValidator, adding no emptiness check; the private
 * constructor makes instance the only one.
 */
package com.server.auditor.ssh.client.fragments.loginregistration

import com.server.auditor.ssh.client.utils.EmailValidator
import com.server.auditor.ssh.client.widget.validation.FieldPredicate

class EmailFormatPredicate private constructor() : FieldPredicate<String> {

    override fun isValid(value: String): Boolean {
        return EmailValidator.isValid(value)
    }

    companion object {

        val instance : EmailFormatPredicate =
            EmailFormatPredicate()
    }
}
