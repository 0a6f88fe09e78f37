/*
 * processAnnotations validates a model by reflection. It walks the fields of the object's own
 * class and throws InvalidInputException naming the first marked field that is null, blank or too
 * long. It then recurses into each marked field that is neither a String nor a Number.
 */
package com.pelvinex.cbp.external.common;

import com.pelvinex.cbp.sdk.facade.error.SDKErrorType;
import com.pelvinex.cbp.sdk.facade.exception.InvalidInputException;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;

/**
 * Checks the fields of a model marked {@link Required}: present, not blank, within their length;
 * nested models are checked in turn.
 */
public final class NullAndLengthValidator {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Required {
        /**
         * Counts untrimmed characters; with the default, length is effectively unchecked.
         */
        int maxLength() default Integer.MAX_VALUE;
    }

    private NullAndLengthValidator() {
    }

    public static void processAnnotations(Object model) {
        if (model == null) {
            throw new InvalidInputException(SDKErrorType.INVALID_INPUT_FIELDS);
        }
        // Only fields declared on this class are seen, not inherited ones, and unmarked nested
        // objects are never recursed into.
        for (Field field : model.getClass().getDeclaredFields()) {
            Required required = field.getAnnotation(Required.class);
            if (required == null) {
                continue;
            }
            field.setAccessible(true);
            Object value;
            try {
                value = field.get(model);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // Blankness is judged after trim but length before it, so with maxLength 4 the
            // five-character " 123 " fails on length.
            if (value == null || (value instanceof String
                    && (((String) value).trim().isEmpty() || ((String) value).length() > required.maxLength()))) {
                throw new InvalidInputException(SDKErrorType.INVALID_INPUT_EXCEPTION_CUSTOM_MSG,
                        field.getName() + " is missing or invalid");
            }
            if (!(value instanceof String) && !(value instanceof Number)) {
                processAnnotations(value);
            }
        }
    }
}
