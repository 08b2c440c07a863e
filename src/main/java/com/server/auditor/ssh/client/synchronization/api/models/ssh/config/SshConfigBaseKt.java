/*
 * Provides the annotation tests that SshConfigBase.encrypt uses to choose which fields to encrypt.
 * Both methods scan declared annotations in the same way and differ only in the annotation type
 * they look for.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import com.server.auditor.ssh.client.crypto.Cryptable;
import com.server.auditor.ssh.client.crypto.Labeled;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;

public final class SshConfigBaseKt {
    /**
     * Checks the annotations declared directly on obj when it is an AnnotatedElement (such as a
     * reflected Field), else on obj.getClass(), for Cryptable.
     */
    public static final boolean isCryptable(Object obj) {
        Annotation[] annotations = obj instanceof AnnotatedElement ? ((AnnotatedElement) obj).getDeclaredAnnotations() : obj.getClass().getDeclaredAnnotations();
        int index = 0;

        for(int count = annotations.length; index < count; ++index) {
            Annotation it = annotations[index];
            if (it instanceof Cryptable) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same scan as isCryptable, but it looks for Labeled; only annotations placed directly on the
     * element and kept at runtime are seen, so inherited ones do not count.
     */
    public static final boolean isCryptField(Object obj) {
        Annotation[] annotations = obj instanceof AnnotatedElement ? ((AnnotatedElement) obj).getDeclaredAnnotations() : obj.getClass().getDeclaredAnnotations();
        int index = 0;

        for(int count = annotations.length; index < count; ++index) {
            Annotation it = annotations[index];
            if (it instanceof Labeled) {
                return true;
            }
        }

        return false;
    }
}
