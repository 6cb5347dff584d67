// Stand-in for the management framework's config API IAttributeDescription (outside code we do not have).
package com.bradetec.mx.config;

/**
 * Describes an attribute of a configuration type: its value class and its properties (such as
 * "mx.config.default" and "mx.config.hidden").
 */
public interface IAttributeDescription
{
    Class getType();

    Object getProperty(String name);

    /** The text converted to the attribute's type. */
    Object validate(String value) throws ConfigServiceException;

    /** The description of an attribute nested in the one described (a map's entries). */
    IAttributeDescription getAttributeDescription(IConfigPath path);
}
