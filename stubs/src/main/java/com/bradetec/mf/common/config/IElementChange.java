// Stand-in for the management framework's IElementChange (outside code we do not have).
package com.bradetec.mf.common.config;

/**
 * A change to a configuration element a component watches.
 */
public interface IElementChange
{
    short ELEMENT_ADDED = 0;
    short ELEMENT_UPDATED = 1;
    short ELEMENT_DELETED = 2;
    short ELEMENT_REPLACED = 3;

    /** One of ELEMENT_ADDED, ELEMENT_UPDATED, ELEMENT_DELETED, ELEMENT_REPLACED. */
    short getChangeType();

    /** The new element (added/replaced), the delta (updated) or the deleted element. */
    IBasicElement getElement();
}
