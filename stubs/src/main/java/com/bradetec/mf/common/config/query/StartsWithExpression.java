// Stand-in for the management framework's query StartsWithExpression (outside code we do not have).
package com.bradetec.mf.common.config.query;

/**
 * True when the attribute's text starts with the value.
 */
public class StartsWithExpression extends BooleanExpression
{
    public StartsWithExpression(AttributeName name, Object value)
    {
        super(name, value);
    }

    protected boolean test(Object attributeValue)
    {
        return attributeValue != null && m_value != null && attributeValue.toString().startsWith(m_value.toString());
    }
}
