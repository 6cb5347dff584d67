// Stand-in for the management framework's element implementation (outside code we do not have).
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * A configuration element kept in memory. It remembers the attributes it was read with, so
 * doneUpdate can hand out exactly the changes made since.
 */
public class Element implements IDirElement
{
    private ElementIdentity m_identity;
    private final AttributeSet m_attributes;
    /** The attributes as read, or null for a new element. */
    private AttributeSet m_original;
    private boolean m_readOnly;

    public Element(String name, String type, String releaseVersion)
    {
        this(new ElementIdentity(name, type, releaseVersion, 0), new AttributeSet(), null);
    }

    public Element(ElementIdentity identity, AttributeSet attributes, AttributeSet original)
    {
        m_identity = identity;
        m_attributes = attributes;
        m_original = original;
        m_attributes.m_parent = null;
        m_attributes.setElement(this);
    }

    public IElementIdentity getIdentity()
    {
        return m_identity;
    }

    public IAttributeSet getAttributes()
    {
        return m_attributes;
    }

    public Object getAttribute(AttributeName name)
    {
        return m_attributes.getAttribute(name);
    }

    public boolean isReadOnly()
    {
        return m_readOnly;
    }

    public void setReadOnly(boolean readOnly)
    {
        m_readOnly = readOnly;
    }

    /** True if this element was made here and not read from the directory. */
    public boolean isNew()
    {
        return m_original == null;
    }

    public synchronized IBasicElement doneUpdate()
    {
        DeltaAttributeSet delta = m_original == null ? null : AttributeSet.diff(m_original, m_attributes);
        Element after = copy();
        after.m_readOnly = true;
        DeltaElement result = new DeltaElement(m_identity, delta, after);
        m_readOnly = true;
        return result;
    }

    /** A detached deep copy that starts a new update from the current attributes. */
    public synchronized Element copy()
    {
        return new Element(m_identity, m_attributes.copy(), m_attributes.copy());
    }

    /** A copy with another identity (same attributes). */
    public synchronized Element copyAs(ElementIdentity identity)
    {
        return new Element(identity, m_attributes.copy(), m_attributes.copy());
    }

    public AttributeSet getAttributeSet()
    {
        return m_attributes;
    }

    public String toString()
    {
        return m_identity + " " + m_attributes;
    }
}
