// Stand-in for the management framework's config API IAttributeList (outside code we do not have).
package com.bradetec.mx.config;

import java.util.List;

/**
 * An ordered list of attribute values of a configuration bean.
 */
public interface IAttributeList extends List
{
    void addAttribute(Object value) throws ConfigServiceException;

    /** A new empty map for an item of the list (described by the item name); added by addAttribute. */
    IAttributeMap createAttributeMap(String itemName) throws ConfigServiceException;

    Object removeAttribute(int index) throws ConfigServiceException;

    boolean removeAttribute(Object value) throws ConfigServiceException;

    /** The description of this list in its bean's type. */
    IAttributeDescription getAttributeDescription();

    Object clone();
}
