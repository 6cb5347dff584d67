// Stand-in for the interceptor SDK's InterHelpJms (outside code we do not have).
package com.actional.lg.interceptor.sdk.helpers;

import com.actional.lg.interceptor.sdk.ClientInteraction;
import com.actional.lg.interceptor.sdk.MsgFieldTransportEvaluator;
import com.actional.lg.interceptor.sdk.ServerInteraction;

import java.util.Enumeration;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Carries interaction correlation in a JMS message property.
 */
public class InterHelpJms
{
    /** JMS property holding the correlation header. */
    public static final String LG_HEADER_PROPERTY = "LG_Header";

    /** Writes the client interaction's correlation header into the message. */
    public static void writeHeaders(ClientInteraction ci, Message msg) throws Exception
    {
        msg.setStringProperty(LG_HEADER_PROPERTY, InterHelpBase.writeHeader(ci));
    }

    /**
     * Continues the flow named by the message's correlation header (if any) and
     * reports the message's properties as transport fields of the interaction.
     */
    public static void extractTransportHeaders(Message msg, ServerInteraction si) throws Exception
    {
        String header = msg.getStringProperty(LG_HEADER_PROPERTY);
        if (header != null)
            InterHelpBase.readHeader(header, si);

        HashMap fields = new HashMap();
        Enumeration names = msg.getPropertyNames();
        while (names.hasMoreElements())
        {
            String name = (String) names.nextElement();
            if (LG_HEADER_PROPERTY.equals(name))
                continue;
            Object value = msg.getObjectProperty(name);
            fields.put(name.toLowerCase(), String.valueOf(value));
        }
        putIfSet(fields, "jmsmessageid", msg.getJMSMessageID());
        putIfSet(fields, "jmscorrelationid", msg.getJMSCorrelationID());
        putIfSet(fields, "jmstype", msg.getJMSType());
        fields.put("jmsdeliverymode", Integer.toString(msg.getJMSDeliveryMode()));
        fields.put("jmspriority", Integer.toString(msg.getJMSPriority()));
        fields.put("jmsredelivered", Boolean.toString(msg.getJMSRedelivered()));
        fields.put("jmsexpiration", Long.toString(msg.getJMSExpiration()));
        fields.put("jmstimestamp", Long.toString(msg.getJMSTimestamp()));
        if (msg.getJMSDestination() != null)
            fields.put("jmsdestination", msg.getJMSDestination().toString());
        si._addMsgFieldEvaluator(new MsgFieldTransportEvaluator(fields));
    }

    private static void putIfSet(HashMap fields, String name, String value) throws JMSException
    {
        if (value != null)
            fields.put(name, value);
    }
}
