package lib.common.model.validation;

/**
 * Checks a model before a payload is built from it.
 */
public final class ModelValidator {

    private ModelValidator() {
    }

    /** Throws IllegalArgumentException for a missing model. */
    public static void validate(Object model) {
        if (model == null) {
            throw new IllegalArgumentException("Model must not be null");
        }
    }
}
