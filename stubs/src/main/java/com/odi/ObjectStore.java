// Stand-in for the object-store engine's ObjectStore (outside code we do not have).
package com.odi;

import com.odi.imp.ObjectReference;

/**
 * The operations on single objects. Each works on persistent objects (instances of IPersistent
 * stored in a database) and does nothing for anything else (transient objects, arrays and
 * strings are stored inside the object that holds them).
 */
public class ObjectStore
{
    private ObjectStore()
    {
    }

    private static ObjectReference refOf(Object o)
    {
        return o instanceof IPersistent ? Linkage.ref(o) : null;
    }

    /**
     * Loads an object's fields from its database if they are not loaded yet.
     */
    public static void fetch(Object o)
    {
        ObjectReference ref = refOf(o);
        if (ref != null && Linkage.state(o) < 0)
            ref.getDatabase().fetch((IPersistent) o);
    }

    /**
     * Notes that an object is about to be changed, so the open transaction writes it (and can
     * undo it).
     */
    public static void dirty(Object o)
    {
        ObjectReference ref = refOf(o);
        if (ref != null)
            ref.getDatabase().dirty((IPersistent) o);
    }

    /**
     * Removes an object from its database, after calling its preDestroyPersistent hook.
     */
    public static void destroy(Object o)
    {
        ObjectReference ref = refOf(o);
        if (ref != null)
            ref.getDatabase().destroy((IPersistent) o);
    }

    public static boolean isPersistent(Object o)
    {
        return refOf(o) != null;
    }

    public static boolean isDestroyed(Object o)
    {
        ObjectReference ref = refOf(o);
        return ref != null && ref.isDestroyed();
    }

    /**
     * Makes a transient object persistent in the given database. The objects it refers to follow
     * when the transaction commits, whether or not deep is set.
     */
    public static void migrate(Object o, Database db, boolean deep)
    {
        if (o instanceof IPersistent && Linkage.ref(o) == null)
            db.makePersistent((IPersistent) o);
    }

    /**
     * Allows the store to drop an object's loaded fields. This store keeps every object of an open
     * database in memory, so the object stays as it is.
     */
    public static void evict(Object o, int retain)
    {
    }
}
