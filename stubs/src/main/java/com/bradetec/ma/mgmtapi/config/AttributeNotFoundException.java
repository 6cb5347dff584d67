// Stand-in for the management API's AttributeNotFoundException (outside code we do not have).
package com.bradetec.ma.mgmtapi.config;

/**
 * Thrown by a typed attribute getter when the attribute has no value.
 */
public class AttributeNotFoundException extends MgmtException
{
    public AttributeNotFoundException(String attributeName)
    {
        super("Attribute not found: " + attributeName);
    }
}
