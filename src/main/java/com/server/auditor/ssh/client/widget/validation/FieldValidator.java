package com.server.auditor.ssh.client.widget.validation;

import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * Checks one form field: a failed predicate shows the given error under the field and moves the
 * focus there; a passed one clears the error.
 */
public class FieldValidator {
    private final MaterialEditText editText;

    public FieldValidator(MaterialEditText editText) {
        this.editText = editText;
    }

    @SuppressWarnings("unchecked")
    public boolean validate(int errorRes, FieldPredicate<String> predicate) {
        String text = editText.getText() == null ? "" : editText.getText().toString();
        if (predicate.isValid(text)) {
            editText.setError(null);
            return true;
        }
        editText.setHideUnderline(false);
        editText.setError(editText.getContext().getString(errorRes));
        editText.requestFocus();
        return false;
    }

    /** The same check without showing anything on the field. */
    public boolean validate(FieldPredicate<String> predicate) {
        return predicate.isValid(editText.getText() == null ? "" : editText.getText().toString());
    }
}
