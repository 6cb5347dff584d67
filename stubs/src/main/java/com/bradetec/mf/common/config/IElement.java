// Stand-in for the management framework's IElement (outside code we do not have).
package com.bradetec.mf.common.config;

/**
 * A configuration element: an identity and a top-level attribute set.
 */
public interface IElement extends IBasicElement
{
    IAttributeSet getAttributes();

    /** The value at the (possibly nested) name, or null. */
    Object getAttribute(com.bradetec.mf.common.config.query.AttributeName name);
}
