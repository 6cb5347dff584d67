// Stand-in for the management framework's config API AttributeDescriptionMapIterator (outside code we do not have).
package com.bradetec.mx.config.util;

import java.util.Iterator;

import com.bradetec.mx.config.IConfigType;

/**
 * Iterates over the paths (IConfigPath) of a configuration type's top-level attributes.
 */
public class AttributeDescriptionMapIterator implements Iterator
{
    private final Iterator m_paths;

    public AttributeDescriptionMapIterator(IConfigType type)
    {
        m_paths = type.getAttributePaths().iterator();
    }

    public boolean hasNext()
    {
        return m_paths.hasNext();
    }

    public Object next()
    {
        return m_paths.next();
    }
}
