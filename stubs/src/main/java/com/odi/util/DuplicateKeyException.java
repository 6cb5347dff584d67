// Stand-in for the object-store engine's collection DuplicateKeyException (outside code we do not have).
package com.odi.util;

/**
 * Thrown when an element is added to an indexed collection whose unique index already holds an
 * element with the same key.
 */
public class DuplicateKeyException extends RuntimeException
{
    public DuplicateKeyException(String message)
    {
        super(message);
    }
}
