package progress.message.zclient;

/**
 * A growable array with its fields open to the code that uses it, for
 * loops without method calls. m_data[0, m_count) holds the elements.
 * empty() only resets the count, so subclasses may keep reusable objects in
 * the slots.
 */
public class FastVector
{
    private static final int DEFAULT_CAPACITY = 10;

    /** the slots; the first m_count hold the elements */
    public Object[] m_data;

    /** the number of elements */
    public int m_count;

    public FastVector()
    {
        this(DEFAULT_CAPACITY);
    }

    public FastVector(int capacity)
    {
        // The array always gets at least one slot so that doubling can grow it: a capacity of 0
        // gives 1, then 2, then 4.
        m_data = new Object[Math.max(capacity, 1)];
        m_count = 0;
    }

    /** Makes a copy holding the same elements. */
    public FastVector(FastVector v)
    {
        // The array is cloned but the elements are shared. The copy's spare slots keep the old
        // objects too.
        m_data = v.m_data.clone();
        m_count = v.m_count;
    }

    /** @return a copy holding the same elements (the elements are not copied) */
    public Object clone()
    {
        return new FastVector(this);
    }

    /** Adds o at the end, growing the array when it is full. */
    public void addElement(Object o)
    {
        if (m_count == m_data.length)
        {
            // The array doubles when full, so a full 10 slot array becomes 20.
            Object[] bigger = new Object[m_data.length * 2];
            System.arraycopy(m_data, 0, bigger, 0, m_count);
            m_data = bigger;
        }
        m_data[m_count++] = o;
    }

    /** Removes the element at index, moving the ones after it down. */
    public void removeElementAt(int index)
    {
        if (index < 0 || index >= m_count)
            throw new ArrayIndexOutOfBoundsException(index);
        int moved = m_count - index - 1;
        if (moved > 0)
            System.arraycopy(m_data, index + 1, m_data, index, moved);
        m_count--;
        // The freed slot is nulled so it no longer refers to the removed object.
        m_data[m_count] = null;
    }

    /** @return the index of the first element equal to o from index start on, -1 if none */
    public int indexOf(Object o, int start)
    {
        for (int i = start; i < m_count; i++)
        {
            if (o == null ? m_data[i] == null : o.equals(m_data[i]))
                return i;
        }
        return -1;
    }

    /** Sets the count back to 0; the slots keep what they hold. */
    public void empty()
    {
        // Unlike removeElementAt, nothing is nulled here, so the old objects stay reachable from
        // m_data.
        m_count = 0;
    }

    /** Adds the elements of v at the end. */
    public void append(FastVector v)
    {
        for (int i = 0; i < v.m_count; i++)
            addElement(v.m_data[i]);
    }

    /** @return the elements in a new array */
    public Object[] toArray()
    {
        Object[] a = new Object[m_count];
        System.arraycopy(m_data, 0, a, 0, m_count);
        return a;
    }
}
