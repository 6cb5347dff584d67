// Stand-in for the object-store engine's IPersistentHooks (outside code we do not have).
package com.odi;

/**
 * Optional callbacks the store makes around loading, writing, clearing and destroying an object.
 */
public interface IPersistentHooks
{
    /** Called after initializeContents has loaded the fields. */
    void postInitializeContents();

    /** Called before flushContents, while the transaction commits. */
    void preFlushContents();

    /** Called before clearContents, when the loaded fields are dropped. */
    void preClearContents();

    /** Called by ObjectStore.destroy before the object is removed. */
    void preDestroyPersistent();
}
