package com.bradetec.net.http.ws;

import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.soap.SoapHttpOutRequest;

import org.apache.axis.Message;

import progress.message.broker.RoutingConnectionInfo;
import progress.message.msg.IMgram;

/**
 * An outbound web-service request: the SOAP message of a JMS message routed to a WS node, as the
 * Axis request message that the outbound handler chain (addressing, policy, WS-RM, WS-Security)
 * completes before it is posted. It also carries the identity the request is signed with: the
 * key store alias and private key password of the routing connection.
 */
public class WSHttpOutRequest extends SoapHttpOutRequest
{
    private Message m_axisMessage = null;
    private String m_signingCertAlias = null;
    /**
     * Kept as returned by the routing connection info, not copied.
     */
    private char[] m_signingCertPrivateKeyPwd = null;

    public void buildRequest(IMgram mgram, HttpOutboundHandler handler) throws MessageHandlingException
    {
        // The base request is built first. If it throws, neither the Axis message nor the signing
        // identity is set.
        super.buildRequest(mgram, handler);
        m_axisMessage = (Message)SOAPUtils.createSOAPMessage(mgram);
        RoutingConnectionInfo rci = handler.getRoutingConnectionInfo();
        // Without routing info, the signing alias and password stay null.
        if (rci != null)
        {
            m_signingCertAlias = rci.getX509Alias();
            m_signingCertPrivateKeyPwd = rci.getX509Password();
        }
    }

    /** the SOAP request as an Axis message, once built */
    public Message getAxisMessage()
    {
        return m_axisMessage;
    }

    /** the key store alias of the key that signs requests, or null */
    public String getSigningCertAlias()
    {
        return m_signingCertAlias;
    }

    public char[] getSigningCertPrivateKeyPwd()
    {
        return m_signingCertPrivateKeyPwd;
    }
}
