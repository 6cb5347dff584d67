package com.bradetec.net.http;

/**
 * This exception is thrown when a given property is not defined, when it is
 * required for the HTTP channel.
 */
public class PropertyMissingException extends Exception {
    public PropertyMissingException(String name) {
        // The message names only the missing property.
        super("Property " + name + " not defined.");
    }
}
