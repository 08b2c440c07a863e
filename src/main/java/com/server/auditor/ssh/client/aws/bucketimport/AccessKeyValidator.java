/*
 * Stateless predicate, shared as one singleton, that accepts an access key only when it is
 * non-null and non-empty, because TextUtils.isEmpty treats null as empty.
 */
package com.server.auditor.ssh.client.aws.bucketimport;

import android.text.TextUtils;

import com.server.auditor.ssh.client.widget.validation.FieldPredicate;

public final class AccessKeyValidator implements FieldPredicate {

    public static final AccessKeyValidator INSTANCE = new AccessKeyValidator();

    private AccessKeyValidator() {

    }

    @Override
    public boolean isValid(Object item) {
        return !TextUtils.isEmpty(((String) item));
    }
}
