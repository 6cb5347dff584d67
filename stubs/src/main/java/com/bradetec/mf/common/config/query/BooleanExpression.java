// Stand-in for the management framework's query BooleanExpression (outside code we do not have).
package com.bradetec.mf.common.config.query;

import java.io.Serializable;

import com.bradetec.mf.common.config.IElement;

/**
 * A test on one attribute of an element.
 */
public abstract class BooleanExpression implements Serializable
{
    protected final AttributeName m_name;
    protected final Object m_value;

    protected BooleanExpression(AttributeName name, Object value)
    {
        m_name = name;
        m_value = value;
    }

    public boolean matches(IElement element)
    {
        return test(element.getAttributes().getAttribute(m_name));
    }

    protected abstract boolean test(Object attributeValue);
}
