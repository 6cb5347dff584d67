// Stand-in for the management framework's query FromElementType (outside code we do not have).
package com.bradetec.mf.common.config.query;

/**
 * All elements of one type, wherever they are.
 */
public class FromElementType extends From
{
    private final String m_type;

    public FromElementType(String type)
    {
        m_type = type;
    }

    public boolean includes(String elementName, String elementType)
    {
        return m_type.equals(elementType);
    }
}
