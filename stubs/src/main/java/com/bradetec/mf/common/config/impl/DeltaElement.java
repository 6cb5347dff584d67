// Stand-in for the management framework's delta element implementation (outside code we do not have).
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElementIdentity;

/**
 * The changes to one element, as returned by doneUpdate and handed to the directory service. A
 * delta of a new element carries the whole element instead.
 */
public class DeltaElement implements IDeltaElement
{
    private final IElementIdentity m_identity;
    private final DeltaAttributeSet m_delta;
    private final Element m_newElement;

    public DeltaElement(IElementIdentity identity, DeltaAttributeSet delta, Element newElement)
    {
        m_identity = identity;
        m_delta = delta == null ? new DeltaAttributeSet() : delta;
        m_newElement = newElement;
    }

    public IElementIdentity getIdentity()
    {
        return m_identity;
    }

    public IDeltaAttributeSet getDeltaAttributes()
    {
        return m_delta;
    }

    /** The element as it was after the update (read-only). */
    public Element getNewElement()
    {
        return m_newElement;
    }

    public String toString()
    {
        return m_identity + ": " + m_delta;
    }
}
