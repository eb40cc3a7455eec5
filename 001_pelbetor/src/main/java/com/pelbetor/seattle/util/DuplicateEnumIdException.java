package com.pelbetor.seattle.util;

/**
 * Exception that is thrown if an id is already registered for an enum
 * of a given class.
 */
public class DuplicateEnumIdException
    extends RuntimeException {

    DuplicateEnumIdException(Class clazz, Object id) {
        super("An enum for class " + clazz.getName() +
              " is already registered for id " + id + ".");
    }
}
