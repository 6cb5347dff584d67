package com.bradetec.net.http;

/**
 * This exception is thrown when a given property has a value that is known to
 * be invalid.
 */
public class PropertyBadValueException extends Exception {
    public PropertyBadValueException(String message) {
        super(message);
    }

    public PropertyBadValueException(String name, String value) {
        // Both value and name appear in the message; a null value prints as "null".
        super("Value " + value + " is not valid for property " + name);
    }

    public PropertyBadValueException(String name, int value) {
        // The int overload formats the value the same way as the String overload.
        super("Value " + value + " is not valid for property " + name);
    }
}
