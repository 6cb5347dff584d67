// Stand-in for the object-store engine's ClassInfo (outside code we do not have).
package com.odi;

import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Describes one persistent class: its name (which keys its field slots in a GenericObject) and
 * the (ClassInfo) constructor the store uses to make an empty instance before loading it.
 */
public final class ClassInfo
{
    private static final ConcurrentHashMap s_infos = new ConcurrentHashMap();

    private final Class m_class;
    private volatile Constructor m_ctor;

    private ClassInfo(Class c)
    {
        m_class = c;
    }

    /**
     * The descriptor of a class; one per class.
     */
    public static ClassInfo get(Class c)
    {
        ClassInfo info = (ClassInfo) s_infos.get(c);
        if (info == null) {
            info = new ClassInfo(c);
            ClassInfo prev = (ClassInfo) s_infos.putIfAbsent(c, info);
            if (prev != null)
                info = prev;
        }
        return info;
    }

    public String getClassName()
    {
        return m_class.getName();
    }

    /**
     * Makes an empty (not yet loaded) instance through the class's (ClassInfo) constructor.
     */
    public IPersistent create()
    {
        try {
            Constructor ctor = m_ctor;
            if (ctor == null) {
                ctor = m_class.getDeclaredConstructor(new Class[] { ClassInfo.class });
                ctor.setAccessible(true);
                m_ctor = ctor;
            }
            return (IPersistent) ctor.newInstance(new Object[] { this });
        } catch (Exception e) {
            throw new ObjectStoreException("Cannot create an instance of " + m_class.getName()
                                           + ": " + e, e);
        }
    }

    public String toString()
    {
        return "ClassInfo " + m_class.getName();
    }
}
