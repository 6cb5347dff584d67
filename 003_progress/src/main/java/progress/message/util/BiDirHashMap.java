package progress.message.util;

import java.util.HashMap;

/**
 * BiDirMap on two hash maps. Synchronized.
 */
public class BiDirHashMap implements BiDirMap
{
    private final HashMap<Object, Object> m_byKey = new HashMap<Object, Object>();
    private final HashMap<Object, Object> m_byValue = new HashMap<Object, Object>();

    public BiDirHashMap()
    {
    }

    public synchronized void put(Object key, Object value)
    {
        // The key's old value and the value's old key both go first, so each map stays one-to-one:
        // put(a,1) then put(b,1) leaves only b->1.
        removeKey(key);
        Object oldKey = m_byValue.remove(value);
        if (oldKey != null)
            m_byKey.remove(oldKey);
        m_byKey.put(key, value);
        m_byValue.put(value, key);
    }

    public synchronized Object getValue(Object key)
    {
        return m_byKey.get(key);
    }

    public synchronized Object getKey(Object value)
    {
        return m_byValue.get(value);
    }

    public synchronized Object removeKey(Object key)
    {
        Object value = m_byKey.remove(key);
        if (value != null)
            m_byValue.remove(value);
        return value;
    }
}
