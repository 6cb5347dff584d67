// Stand-in for the object-store engine's IndexIterator (outside code we do not have).
package com.odi.util;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import com.odi.ObjectNotFoundException;
import com.odi.ObjectStore;

/**
 * Walks an index in key order. advance() moves to the next entry, whose key and element
 * currentKey() and currentValue() then give; next() does both steps and returns the element.
 * remove() takes the current element out of the set.
 */
public class IndexIterator implements Iterator
{
    private final OSTreeSet m_set;
    private final Iterator m_it;
    private Map.Entry m_current;

    IndexIterator(OSTreeSet set, Iterator entries)
    {
        m_set = set;
        m_it = entries;
    }

    public boolean hasNext()
    {
        return m_it.hasNext();
    }

    public void advance()
    {
        if (!m_it.hasNext())
            throw new NoSuchElementException();
        m_current = (Map.Entry) m_it.next();
    }

    public Object next()
    {
        advance();
        return currentValue();
    }

    private Map.Entry current()
    {
        if (m_current == null)
            throw new IllegalStateException("advance() not called");
        return m_current;
    }

    public Object currentKey()
    {
        return ((IndexMap.Entry) current().getKey()).m_key;
    }

    /**
     * The current element; ObjectNotFoundException when it was destroyed while still in the set.
     */
    public Object currentValue()
    {
        Object element = ((OSTreeSet.Member) current().getValue()).m_element;
        if (ObjectStore.isDestroyed(element))
            throw new ObjectNotFoundException("Index entry " + currentKey() + " names a destroyed object");
        return element;
    }

    public void remove()
    {
        m_set.removeMember((OSTreeSet.Member) current().getValue());
        m_current = null;
    }
}
