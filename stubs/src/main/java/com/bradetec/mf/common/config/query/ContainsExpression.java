// Stand-in for the management framework's query ContainsExpression (outside code we do not have).
package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.IAttributeList;

/**
 * True when the attribute's text contains the value, or when a list attribute holds it.
 */
public class ContainsExpression extends BooleanExpression
{
    public ContainsExpression(AttributeName name, Object value)
    {
        super(name, value);
    }

    protected boolean test(Object attributeValue)
    {
        if (attributeValue instanceof IAttributeList)
        {
            return ((IAttributeList)attributeValue).getItems().contains(m_value);
        }
        return attributeValue != null && m_value != null && attributeValue.toString().contains(m_value.toString());
    }
}
