// Stand-in for the object-store engine's DatabaseNotFoundException (outside code we do not have).
package com.odi;

/**
 * Thrown by Database.open when the database file does not exist.
 */
public class DatabaseNotFoundException extends ObjectStoreException
{
    public DatabaseNotFoundException(String message)
    {
        super(message);
    }
}
