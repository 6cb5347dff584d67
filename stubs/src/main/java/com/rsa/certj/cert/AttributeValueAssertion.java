// Stand-in for the crypto toolkit's AttributeValueAssertion (outside code we do not have).
package com.rsa.certj.cert;

/**
 * One attribute of a distinguished name, e.g. CN=Broker1: its type and value.
 */
public class AttributeValueAssertion
{
    private final String m_type;
    private final String m_value;

    AttributeValueAssertion(String type, String value)
    {
        m_type = type;
        m_value = value;
    }

    /** The value as a string. */
    public String getStringAttribute()
    {
        return m_value;
    }

    public String toString()
    {
        return m_type + "=" + m_value;
    }
}
