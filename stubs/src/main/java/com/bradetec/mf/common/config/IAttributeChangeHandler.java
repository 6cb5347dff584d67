// Stand-in for the management framework's IAttributeChangeHandler (outside code we do not have).
package com.bradetec.mf.common.config;

/**
 * Called by the container when a watched attribute (or attribute set) changes.
 */
public interface IAttributeChangeHandler
{
    /** newValue is the new attribute value, or an IDeltaAttributeSet for a watched set. */
    void itemModified(Object newValue);

    void itemDeleted();
}
