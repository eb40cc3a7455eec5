/*
 * Unchecked exception the Attribute classes throw when a value cannot be converted to the
 * attribute's type; since it extends RuntimeException, setValue callers need not declare it.
 */
package com.pelbetor.seattle.util.attribute;

public class AttributeValueException extends RuntimeException
{
    public AttributeValueException()
    {
        super();
    }

    public AttributeValueException(String message)
    {
        super(message);
    }

    public AttributeValueException(Throwable cause)
    {
        super(cause);
    }

    public AttributeValueException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
