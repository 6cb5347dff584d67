// Stand-in for the management framework's config API IAttributeList (outside code we do not have).
package com.bradetec.mx.config;

import java.util.List;

/**
 * An ordered list of attribute values of a configuration bean.
 */
public interface IAttributeList extends List
{
    void addAttribute(Object value) throws ConfigServiceException;

    Object removeAttribute(int index) throws ConfigServiceException;

    boolean removeAttribute(Object value) throws ConfigServiceException;

    /** The description of this list in its bean's type. */
    IAttributeDescription getAttributeDescription();

    Object clone();
}
