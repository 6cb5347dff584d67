// Stand-in for the management framework's IAttributeSet (outside code we do not have).
package com.bradetec.mf.common.config;

import java.math.BigDecimal;
import java.util.HashMap;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.query.AttributeName;

/**
 * Named attributes of an element. Values are String, Integer, Long, Boolean, BigDecimal,
 * byte[], {@link Reference}, nested {@link IAttributeSet} or {@link IAttributeList}.
 */
public interface IAttributeSet
{
    Object getAttribute(String name);

    Object getAttribute(AttributeName name);

    /** A copy of the name to value map. */
    HashMap getAttributes();

    String[] getAttributeNames();

    void setStringAttribute(String name, String value) throws ReadOnlyException, AttributeSetTypeException;

    void setIntegerAttribute(String name, Integer value) throws ReadOnlyException, AttributeSetTypeException;

    void setLongAttribute(String name, Long value) throws ReadOnlyException, AttributeSetTypeException;

    void setBooleanAttribute(String name, Boolean value) throws ReadOnlyException, AttributeSetTypeException;

    void setBigDecimalAttribute(String name, BigDecimal value) throws ReadOnlyException, AttributeSetTypeException;

    void setReferenceAttribute(String name, Reference value) throws ReadOnlyException, AttributeSetTypeException;

    IAttributeSet createAttributeSet(String name) throws ReadOnlyException, AttributeSetTypeException, ConfigException;

    IAttributeList createAttributeList(String name) throws ReadOnlyException, AttributeSetTypeException, ConfigException;

    void deleteAttribute(String name) throws ReadOnlyException;

    /** Calls the handler when this set (or the attribute set as a whole) changes or is deleted. */
    void registerAttributeChangeHandler(IComponentContext context, IAttributeChangeHandler handler);

    /** Calls the handler when the named attribute of this set changes or is deleted. */
    void registerAttributeChangeHandler(IComponentContext context, String attributeName, IAttributeChangeHandler handler);

    void unregisterAttributeChangeHandler(IComponentContext context);
}
