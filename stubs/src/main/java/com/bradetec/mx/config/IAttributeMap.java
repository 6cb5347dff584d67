// Stand-in for the management framework's config API IAttributeMap (outside code we do not have).
package com.bradetec.mx.config;

import java.util.Map;
import java.util.Set;

/**
 * Named attributes of a configuration bean: a map whose values are String, Integer, Long,
 * Boolean, BigDecimal, byte[], nested IAttributeMap or IAttributeList, or IConfigBean (a
 * reference to another bean).
 */
public interface IAttributeMap extends Map
{
    Object getAttribute(String name);

    /** The value at the (possibly nested) path, or null. */
    Object getAttribute(IConfigPath path);

    void setAttribute(String name, Object value) throws ConfigServiceException;

    /** Sets the value at the path; nested maps on the way are created. */
    void setAttribute(IConfigPath path, Object value) throws ConfigServiceException;

    Object removeAttribute(String name) throws ConfigServiceException;

    Object removeAttribute(IConfigPath path) throws ConfigServiceException;

    /** A new empty map stored under the name. */
    IAttributeMap createAttributeMap(String name) throws ConfigServiceException;

    /** A new empty list stored under the name. */
    IAttributeList createAttributeList(String name) throws ConfigServiceException;

    Set getAttributeNames();

    /** The description of this map in its bean's type. */
    IAttributeDescription getAttributeDescription();

    Object clone();
}
