/*
 * Builds the WS-Addressing request headers for an Axis message that arrived over JMS, using the
 * broker message stored in the message context. The sideband data of that message is read first.
 * When it asks for suppression, only the transport URL and a suppression marker are stored, and
 * AddressingHandlerWrapper then skips all addressing work. Otherwise the wsa headers are parsed
 * out of the request envelope, and missing parts are filled in from the SOAPAction, the transport
 * URL and return addresses bound from the JMS reply-to and acceptor. An operation context may be
 * registered for response correlation, and the results are published as context properties for the
 * downstream AddressingHandler.
 */
package com.bradetec.ws.axis.handlers;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.ws.WSHttpOutboundHandler;
import com.bradetec.net.http.ws.prAccessor;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.rm.common.AddressBinder;
import com.bradetec.wsp.OperationContext;
import com.bradetec.wsp.OperationContextManager;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Destination;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.message.addressing.Action;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.message.addressing.EndpointReference;
import org.apache.axis.message.addressing.MessageID;
import org.apache.axis.message.addressing.To;
import org.apache.axis.types.URI;

import progress.message.broker.Config;
import progress.message.broker.MgramURLHelper;
import progress.message.jclient.Queue;
import progress.message.msg.IMgram;
import progress.message.resources.prMessageFormat;

/**
 * Holds no fields, and all state moves through MessageContext properties, so one instance can
 * serve any number of messages.
 */
public class AddressingFromJMSHandler extends BasicHandler
{

    /**
     * Expects the broker message under the "progress.message.msg.IMgram" property, because its
     * sideband data is read before any other step.
     */
    public void invoke(MessageContext mc)
            throws AxisFault
    {

        DebugObjects.getHandlerDebug().debug("AddressingFromJMSHandler:" + mc.hashCode());

        IMgram m = (IMgram)mc.getProperty("progress.message.msg.IMgram");
        Destination jmsReplyTo = null;

        // first, see if WS-Addressing headers are to be suppressed
        boolean suppressWSA = false;
        // Only a String or a Boolean value is honoured; a value of any other type leaves
        // suppression at its default of false.
        Object suppressWSAO = m.getSidebandData().getProperty("X-WS-SuppressWSAHeaders");
        if (suppressWSAO != null)
        {
            if (suppressWSAO instanceof String)
            {
                String s = (String)suppressWSAO;
                try
                {
                    // Boolean.valueOf yields true only for "true" in any letter case, so a value
                    // such as "yes" or "1" gives false.
                    suppressWSA = Boolean.valueOf(s).booleanValue();
                }
                catch (Exception ex)
                {
                    // parse error - ignore and go with default
                }
            }
            else if (suppressWSAO instanceof Boolean)
            {
                suppressWSA = ((Boolean)suppressWSAO).booleanValue();
            }
        }
        if (suppressWSA)
        {

            // The suppressed path still needs a transport URL so the message can be routed, but no
            // addressing headers are stored.
            String transportURL = evaluateTransportURL(mc);
            mc.setProperty("transport.url", transportURL);
            // AddressingHandlerWrapper.suppressWSA checks this marker case-insensitively and then
            // returns before doing any addressing work.
            mc.setProperty("COM_SONIC_WSA_SUPRESS", "true");
            return;
        }

        // normal part
        String action = null;
        Object actionPropValue = m.getSidebandData().getProperty("SOAPAction");
        try
        {
            // A null property casts without error; a non-String value throws ClassCastException,
            // which is logged as a warning and leaves action null.
            action = (String)actionPropValue;
        }
        catch (ClassCastException e)
        {
            BrokerComponent.getBrokerComponent();
            String messagePattern = prAccessor.getString("WS_OUTBOUND_PROPERTY_INVALID_TYPE");
            String message = prMessageFormat.format(
                    messagePattern,
                    new Object[]{ "SOAPAction"
                    , String.class.getName()
                    , actionPropValue.getClass().getName()});
            BrokerComponent.logMessage(message, new Integer(Config.WARNING));
        }

        if (m != null)
        {
            // The JMS reply-to destination is the source for the bound From, ReplyTo and FaultTo
            // addresses further down.
            jmsReplyTo = AddressBinder.getReplyToDestination(m);
        }

        String acceptor = null;
        Object acceptorPropValue = m.getSidebandData().getProperty("X-WS-TransportAcceptor");
        try
        {
            // Handled like SOAPAction: a non-String value is logged and the acceptor stays null,
            // which triggers the fallback below.
            acceptor = (String)acceptorPropValue;
        }
        catch (ClassCastException e)
        {
            BrokerComponent.getBrokerComponent();
            String messagePattern = prAccessor.getString("WS_OUTBOUND_PROPERTY_INVALID_TYPE");
            String message = prMessageFormat.format(
                    messagePattern,
                    new Object[]{ "X-WS-TransportAcceptor"
                    , String.class.getName()
                    , acceptorPropValue.getClass().getName()});
            BrokerComponent.logMessage(message, new Integer(Config.WARNING));
        }

        // A blank value such as "  " trims to length 0 and is treated the same as a missing one.
        if (acceptor == null || acceptor.trim().length() == 0)
        {
            // fall back to the routing acceptor of the outbound HTTP handler
            WSHttpOutboundHandler handler = (WSHttpOutboundHandler)mc.getProperty("com.bradetec.net.http.HttpOutboundHandler");
            if (handler != null)
            {
                acceptor = handler.getRoutingConnectionInfo().getRoutingAcceptor();
            }
        }

        // Computed outside the try block because it is needed both for the To header and for the
        // transport.url property at the end.
        String transportURL = evaluateTransportURL(mc);

        AddressingHeaders headers = null;
        try
        {
            List refPropsQNames = new ArrayList(0);
            String actor = null;
            boolean process = false;
            boolean remove = true;
            boolean setmuc = true;
            boolean permitParseNonSpecificAction = true;
            // The boolean options are passed by position, so the local variable order must match
            // the constructor's parameter order.
            headers = new AddressingHeaders(
                        mc.getRequestMessage().getSOAPEnvelope(),
                        actor, process, remove, setmuc, permitParseNonSpecificAction,
                        refPropsQNames);


            // if there is no action specified in the SOAP envelope, then use the SOAP action header if it is specified.
            if (headers.getAction() == null && action != null)
            {
                // Make a new 'non-specific' action uri out of the SOAP action header.
                URI unspecified = new URI(null, action, true);
                // Applied only when the envelope carried no Action, so an Action present in the
                // envelope always takes precedence over the SOAPAction header.
                headers.setAction(new Action(unspecified));
            }


            // For TerminateSequence messages, only missing To, From and ReplyTo headers are
            // filled, with the transport URL or an anonymous address, never with JMS-derived
            // addresses.
            if (synchronousAction(headers.getAction()))
            {
                // Anonymous transport for internal protocol messages
                if (headers.getTo() == null)
                {
                    headers.setTo(new To(transportURL));
                }

                if (headers.getFrom() == null)
                {
                    headers.setFrom(AddressBinder.bindAnonymous());
                }
                if (headers.getReplyTo() == null)
                {
                    headers.setReplyTo(AddressBinder.bindAnonymous());
                }
            }
            else
            {
                if (headers.getTo() == null)
                {
                    headers.setTo(new To(transportURL));
                }

                EndpointReference soapFrom = headers.getFrom();
                EndpointReference soapFaultTo = headers.getFaultTo();
                EndpointReference soapReplyTo = headers.getReplyTo();
                // One present address is enough to count as sender-assigned. For example, if only
                // FaultTo is given, From and ReplyTo stay null, because filterReturnAddress
                // returns early on null.
                boolean soapAssignedReturnAddresses = soapFrom != null || soapFaultTo != null || soapReplyTo != null;

                if (soapAssignedReturnAddresses)
                {
                    // the sender supplied return addresses, so keep them and only
                    // replace those set to the urn:REQUEST_SYSTEM_ASSIGNED constant
                    filterReturnAddress(soapFrom, AddressBinder.bindFrom(acceptor, jmsReplyTo));
                    filterReturnAddress(soapFaultTo, AddressBinder.bindFaultsTo(acceptor, jmsReplyTo));
                    filterReturnAddress(soapReplyTo, AddressBinder.bindReplyTo(acceptor, jmsReplyTo));
                }
                else
                {
                    // Without sender addresses, From is always anonymous. ReplyTo and FaultTo are
                    // bound only when a JMS reply-to exists; otherwise they stay unset.
                    headers.setFrom(AddressBinder.bindAnonymous());

                    if (jmsReplyTo != null && !jmsReplyTo.equals(""))
                    {
                        headers.setReplyTo(AddressBinder.bindReplyTo(acceptor, jmsReplyTo));
                        headers.setFaultTo(AddressBinder.bindFaultsTo(acceptor, jmsReplyTo));
                    }
                }

                Destination d = null;
                // ReplyTo takes precedence, and From is examined only when ReplyTo is absent.
                // Either one maps to a destination only when its path is one that AddressBinder
                // generated internally.
                if (headers.getReplyTo() != null)
                {
                    String path = headers.getReplyTo().getAddress().getPath();

                    if (path != null && AddressBinder.isInternallyGeneratedWSAReplyTo(path))
                    {
                        d = AddressBinder.getWSADestination(path);
                    }
                }
                else if (headers.getFrom() != null)
                {
                    String path = headers.getFrom().getAddress().getPath();

                    if (AddressBinder.isInternallyGeneratedWSAFrom(path))
                    {
                        d = AddressBinder.getWSADestination(path);
                    }
                }


                // register the operation context under the internally generated reply queue
                // so that the response can be correlated later
                if (d != null)
                {
                    if (d instanceof Queue)
                    {
                        // A context exists here only if one was already stored on the message
                        // context or the message carries a non-empty JMS correlation ID.
                        OperationContext oc = getOperationContext(mc, m);

                        if (oc != null)
                        {
                            // The queue name serves as the key, so a response arriving on that
                            // reply queue can be matched to this operation.
                            String key = ((Queue)d).getName();
                            oc.setKey(key);
                            boolean log = true;
                            OperationContextManager.getOperationContextManager().addOperationContext(oc, log);
                        }
                    }
                }
            }
        }
        catch (AxisFault af)
        {
            // An AxisFault is rethrown unchanged, and any other exception is wrapped with its text
            // so the handler chain receives an AxisFault.
            throw af;
        }
        catch (Exception e)
        {
            throw new AxisFault(e.toString(), e);
        }

        // remember the message ID that initiates the message exchange
        String corr = evaluateInitialMessageExchangeCorrelator(headers);
        if (corr != null)
        {
            mc.setProperty("COM_SONIC_WS_MESSAGEEXCHANGE_CORRELATOR", corr);
        }
        // add the headers to the request context where the AddressingHandler will pick
        // them up and do it's thing
        mc.setProperty("org.apache.axis.message.addressing.REQUEST.HEADERS", headers);
        mc.setProperty("transport.url", transportURL);

        // The value is stored as the string "false", not as a Boolean.
        mc.setProperty("addressing.setMustUnderstand", Boolean.toString(false));

    }

    /**
     * Returns the stored context, creating one only when a non-empty correlation ID is present;
     * with an empty ID the stored value, possibly null, is returned unchanged.
     */
    private OperationContext getOperationContext(MessageContext mc, IMgram m)
    {
        OperationContext oc = (OperationContext)mc.getProperty("COM_SONIC_WS_OPERATION_CONTEXT");
        String corrID = m.getSidebandData().getCorrelationID();
        if (corrID != null && corrID.length() > 0)
        {
            if (oc == null)
            {
                oc = new OperationContext();
            }
            oc.setJMSCorrelationID(corrID);
        }
        return oc;
    }

    /**
     * Changes the endpoint reference in place and replaces only its address, so the sender's other
     * EPR contents are kept. A null epr is skipped; a matching epr needs a non-null replacement.
     */
    private void filterReturnAddress(EndpointReference epr,
                                     EndpointReference replacement)
    {
        if (epr == null)
        {
            return;
        }
        if (epr.getAddress().toString().equalsIgnoreCase("urn:REQUEST_SYSTEM_ASSIGNED"))
        {
            epr.setAddress(replacement.getAddress());
        }
    }

    /**
     * True only for TerminateSequence of the 2005/02 or 2004/03 RM namespace, quoted or unquoted,
     * compared case-insensitively; a null or any other action gives false.
     */
    private boolean synchronousAction(Action action)
    {
        if (action == null)
        {
            return false;
        }
        String actionString = action.toString();
        if (actionString.equalsIgnoreCase("http://schemas.xmlsoap.org/ws/2005/02/rm/TerminateSequence") ||
                actionString.equalsIgnoreCase("http://schemas.xmlsoap.org/ws/2004/03/rm/TerminateSequence") ||
                actionString.equalsIgnoreCase("\"http://schemas.xmlsoap.org/ws/2005/02/rm/TerminateSequence\"") ||
                actionString.equalsIgnoreCase("\"http://schemas.xmlsoap.org/ws/2004/03/rm/TerminateSequence\""))
        {
            return true;
        }
        else
        {
            return false;
        }

    }

    /**
     * Prefers the message's effective destination URL. When that is null or empty, it falls back
     * to the outbound HTTP handler's routing URL, so in that case the handler property must be
     * present.
     */
    private String evaluateTransportURL(MessageContext mc)
    {

        WSHttpOutboundHandler handler = (WSHttpOutboundHandler)mc.getProperty("com.bradetec.net.http.HttpOutboundHandler");
        IMgram m = (IMgram)mc.getProperty("progress.message.msg.IMgram");
        String messageURL = MgramURLHelper.getEffectiveURLDestination(m);

        if (messageURL == null || messageURL.equals(""))
        {
            messageURL = handler.getHttpRoutingInfo().getUrlString();
        }

        return messageURL;
    }


    /**
     * Only logs; properties already set on the context by invoke are left in place.
     */
    public void onFault(MessageContext mc)
    {

        DebugObjects.getHandlerDebug()
                .debug("AddressingFromJMSHandler:onFault:" + mc.hashCode());
    }

    /**
     * Returns the MessageID text only for a message that starts an exchange. For example, headers
     * with MessageID "uuid:1" and no RelatesTo give "uuid:1", while any RelatesTo entry gives
     * null.
     */
    private String evaluateInitialMessageExchangeCorrelator(AddressingHeaders ah)
    {
        if (ah != null)
        {
            if (ah.getRelatesTo() != null && ah.getRelatesTo().size() > 0)
            {
                // a message that relates to another one does not start an exchange
                return null;
            }
            MessageID mid = ah.getMessageID();
            if (mid == null)
            {
                return null;
            }
            else
            {
                return mid.toString();
            }
        }
        return null;
    }

}
