package progress.message.util;

/**
 * A one-to-one map that is looked up both ways: the value by its key and the key by its
 * value.
 */
public interface BiDirMap
{
    /** maps the key to the value, replacing what either was mapped to before */
    void put(Object key, Object value);

    /** the value mapped to the key, or null */
    Object getValue(Object key);

    /** the key mapped to the value, or null */
    Object getKey(Object value);

    /** removes the key and its value; returns the value or null */
    Object removeKey(Object key);
}
