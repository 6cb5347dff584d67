// Stand-in for the object-store engine's DatabaseRootNotFoundException (outside code we do not have).
package com.odi;

/**
 * Thrown when a database has no root of the given name.
 */
public class DatabaseRootNotFoundException extends ObjectStoreException
{
    public DatabaseRootNotFoundException(String message)
    {
        super(message);
    }
}
