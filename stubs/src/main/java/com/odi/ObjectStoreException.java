// Stand-in for the object-store engine's ObjectStoreException (outside code we do not have).
package com.odi;

/**
 * Base of every error the object store reports. Unchecked, so store calls can be made anywhere
 * and caught where the caller chooses.
 */
public class ObjectStoreException extends RuntimeException
{
    public ObjectStoreException(String message)
    {
        super(message);
    }

    public ObjectStoreException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
