// Stand-in for the object-store engine's access to the fields its class post-processor adds (outside code we do not have).
package com.odi;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;

import com.odi.imp.ObjectReference;

/**
 * Reads and writes the two fields every persistent class carries: ODIref (its link to the
 * database, null while transient) and ODIObjectState (its state byte, see IPersistent).
 */
final class Linkage
{
    private static final ClassValue s_handles = new ClassValue() {
        protected Object computeValue(Class c)
        {
            return new VarHandle[] { handle(c, "ODIref"), handle(c, "ODIObjectState") };
        }
    };

    private Linkage()
    {
    }

    private static VarHandle handle(Class c, String name)
    {
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                return MethodHandles.privateLookupIn(k, MethodHandles.lookup())
                    .findVarHandle(k, name, f.getType());
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new ObjectStoreException("Cannot reach field " + name + " of " + k.getName(), e);
            }
        }
        throw new ObjectStoreException(c.getName() + " has no field " + name
                                       + " (not a processed persistent class)");
    }

    private static VarHandle[] handles(Object o)
    {
        return (VarHandle[]) s_handles.get(o.getClass());
    }

    static ObjectReference ref(Object o)
    {
        return (ObjectReference) handles(o)[0].get(o);
    }

    static void setRef(Object o, ObjectReference r)
    {
        handles(o)[0].set(o, r);
    }

    static byte state(Object o)
    {
        return (byte) handles(o)[1].get(o);
    }

    static void setState(Object o, byte s)
    {
        handles(o)[1].set(o, s);
    }
}
