package progress.message.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Rough estimates of how much heap objects take, for memory accounting of queued messages.
 */
public final class MemoryUtil
{
    /** bytes of an object header */
    public static final int OBJECT_HEADER = 16;
    /** bytes of a reference */
    public static final int REFERENCE = 8;

    private MemoryUtil() {}

    /**
     * The size of an instance of the class without what its fields refer to: header plus the
     * instance fields of the class and its superclasses, rounded up to 8 bytes.
     */
    public static int estimateBaseSize(Class<?> c)
    {
        int size = OBJECT_HEADER;
        // Stops before Object, whose part is the header counted above.
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass())
        {
            for (Field f : k.getDeclaredFields())
            {
                if (Modifier.isStatic(f.getModifiers()))
                    continue;
                Class<?> t = f.getType();
                if (t == long.class || t == double.class)
                    size += 8;
                else if (t == int.class || t == float.class)
                    size += 4;
                else if (t == short.class || t == char.class)
                    size += 2;
                else if (t == byte.class || t == boolean.class)
                    size += 1;
                else
                    size += REFERENCE;
            }
        }
        // Rounds up to a multiple of 8: header 16 plus an int and a reference makes 28, giving 32.
        return (size + 7) & ~7;
    }
}
