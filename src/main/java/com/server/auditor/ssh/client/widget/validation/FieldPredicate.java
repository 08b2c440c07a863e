package com.server.auditor.ssh.client.widget.validation;

/**
 * A check of a form field's text, handed to FieldValidator.validate.
 */
public interface FieldPredicate<T> {
    boolean isValid(T value);
}
