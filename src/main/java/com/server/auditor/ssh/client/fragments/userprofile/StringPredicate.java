/*
 * A stateless, single-instance field check that casts the value to String and takes its result
 * from the fragment's static isValidEmail.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import com.server.auditor.ssh.client.widget.validation.FieldPredicate;

public final class StringPredicate implements FieldPredicate {
    public static final StringPredicate INSTANCE = new StringPredicate();

    private StringPredicate() {
    }

    @Override
    public final boolean isValid(Object obj) {
        return UserProfileFragment.isValidEmail((String) obj);
    }
}
