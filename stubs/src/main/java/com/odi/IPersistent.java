// Stand-in for the object-store engine's IPersistent (outside code we do not have).
package com.odi;

/**
 * A class whose instances can live in a database. The class post-processor's code (kept in the
 * stored classes) gives each class the fields "ObjectReference ODIref" (the link to its database,
 * null while transient) and "byte ODIObjectState", and the methods that copy its fields to and
 * from a GenericObject.
 * <p>
 * State byte: negative means the fields are not loaded (fetch before reading); bit 0x02 means the
 * object is stored and unchanged (call dirty before writing).
 */
public interface IPersistent
{
    /** Loads the fields from the stored image. */
    void initializeContents(GenericObject gobj);

    /** Writes the fields into an image. */
    void flushContents(GenericObject gobj);

    /** Resets the fields to their defaults when the contents are dropped. */
    void clearContents();
}
