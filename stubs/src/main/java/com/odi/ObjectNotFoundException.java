// Stand-in for the object-store engine's ObjectNotFoundException (outside code we do not have).
package com.odi;

/**
 * Thrown when a reference names an object that is no longer in its database (it was destroyed).
 */
public class ObjectNotFoundException extends ObjectStoreException
{
    public ObjectNotFoundException(String message)
    {
        super(message);
    }
}
