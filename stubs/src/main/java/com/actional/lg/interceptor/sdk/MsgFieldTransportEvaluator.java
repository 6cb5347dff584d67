// Stand-in for the interceptor SDK's MsgFieldTransportEvaluator (outside code we do not have).
package com.actional.lg.interceptor.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Supplies transport header values (name to value) as message fields of an interaction.
 */
public class MsgFieldTransportEvaluator
{
    private final Map<String, String> m_fields = new HashMap<String, String>();

    public MsgFieldTransportEvaluator(Map headers)
    {
        for (Object o : headers.entrySet())
        {
            Map.Entry e = (Map.Entry) o;
            m_fields.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
        }
    }

    public Map<String, String> getFields()
    {
        return m_fields;
    }
}
