/*
 * Signals, during deserialization, that an enum of the given class and id no longer exists; only
 * same-package code can construct it.
 */
package com.pelbetor.seattle.util;

import java.io.InvalidObjectException;

public class NonExistentEnumException extends InvalidObjectException {

    NonExistentEnumException(Class aClass, Object objectId) {
        super("The enum for class " + aClass.getName() + " and id " + objectId + " no longer exists but was found during deserialization.");
    }
}
