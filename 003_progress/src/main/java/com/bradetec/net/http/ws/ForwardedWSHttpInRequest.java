package com.bradetec.net.http.ws;

import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.PropertyBadValueException;
import com.bradetec.net.http.PropertyMissingException;
import com.bradetec.net.http.direct.DirectHttpInConfig;

import javax.jms.JMSException;
import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.SOAPMessage;

import progress.message.jclient.Message;

/**
 * An inbound WS HTTP request that carries an already built SOAP message and SOAP action.
 *
 */
public class ForwardedWSHttpInRequest extends WSHttpInRequest {

    /**
     * 
     * @param req the WS request
     * @param soapMessage the SOAP message
     * @param soapVersion the SOAP version
     * @param action the SOAP action, set on the created JMS message if not null
     */
    public ForwardedWSHttpInRequest(HttpServletRequest req, SOAPMessage soapMessage, 
                                    String soapVersion, String action) {
        // The superclass is built first so the SOAP message and version set below are not
        // overwritten by its constructor.
        super(req);
        m_soapMessage = soapMessage;
        m_action = action;
        setSoapVersion(soapVersion);
    }
    
    /**
     * Adds the SOAP action as a JMS string property after the superclass has built the message; a
     * null message from the superclass is returned unchanged.
     */
    public Message createJMSMessage(DirectHttpInConfig dhic) throws JMSException, PropertyBadValueException, PropertyMissingException, MessageHandlingException {
        Message jmsMsg = super.createJMSMessage(dhic);
        
        if (jmsMsg != null && m_action != null) {
            jmsMsg.setStringProperty("SOAPAction", m_action);
        }
        
        return jmsMsg;
    }
    
    String m_action = null;
}
