// Stand-in for the management framework's query EqualExpression (outside code we do not have).
package com.bradetec.mf.common.config.query;

/**
 * True when the attribute equals the value (a Reference equals another naming the same element).
 */
public class EqualExpression extends BooleanExpression
{
    public EqualExpression(AttributeName name, Object value)
    {
        super(name, value);
    }

    protected boolean test(Object attributeValue)
    {
        return attributeValue != null && attributeValue.equals(m_value);
    }
}
