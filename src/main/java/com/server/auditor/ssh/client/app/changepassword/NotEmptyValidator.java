/*
 * Field predicate that accepts a string only when it is neither null nor of length zero, so spaces
 * count as content. One shared instance is created once in a static block.
 */
package com.server.auditor.ssh.client.app.changepassword;

import android.text.TextUtils;

import com.server.auditor.ssh.client.widget.validation.FieldPredicate;

final class NotEmptyValidator<T> implements FieldPredicate<String> {
    static final NotEmptyValidator<String> INSTANCE;

    @Override
    public final boolean isValid(String it) {
        boolean notEmpty = TextUtils.isEmpty((CharSequence) it) ^ true;
        return notEmpty;
    }

    static {
        NotEmptyValidator instance = new NotEmptyValidator();
        INSTANCE = instance;
    }
}
