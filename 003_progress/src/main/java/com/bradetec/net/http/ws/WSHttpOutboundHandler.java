package com.bradetec.net.http.ws;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.ConfigurationException;
import com.bradetec.net.http.HttpConfigInfo;
import com.bradetec.net.http.HttpLock;
import com.bradetec.net.http.HttpOutRequest;
import com.bradetec.net.http.HttpOutResponse;
import com.bradetec.net.http.HttpServiceException;
import com.bradetec.net.http.InvalidSoapContentException;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.UnsupportedJMSMessageTypeException;
import com.bradetec.net.http.soap.SOAPUtils;
import com.bradetec.net.http.soap.SoapHttpOutboundHandler;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.axis.handlers.AddressingFromJMSHandler;
import com.bradetec.ws.axis.handlers.AddressingHandlerWrapper;
import com.bradetec.ws.axis.handlers.ApplicationResponseHandler;
import com.bradetec.ws.axis.handlers.LogHandler;
import com.bradetec.ws.axis.handlers.NullifyRecorder;
import com.bradetec.ws.axis.handlers.PolicyFromJMSHandler;
import com.bradetec.ws.axis.handlers.RMHandler;
import com.bradetec.ws.axis.handlers.SOAPFixer;
import com.bradetec.ws.axis.handlers.SecurityHandler;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.SimpleChain;
import org.apache.axis.client.AxisClient;

import progress.message.broker.MgramURLHelper;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.msg.IMgram;
import progress.message.broker.Config;

/**
 * Routes JMS messages to web services. Each message becomes a SOAP request that runs through the
 * outbound Axis chain: WS-Addressing headers and the message's policy are taken from the JMS
 * message, WS-RM and WS-Security applied, and the request posted by HTTPSender; the response runs
 * back through security, WS-RM and addressing, and ApplicationResponseHandler acknowledges the
 * JMS message (or dead-queues it) and sends any reply. WS-RM resends go through the same chain.
 */
public class WSHttpOutboundHandler extends SoapHttpOutboundHandler
{
    /**
     * One engine, sender and pair of chains serve every message and every resend of this handler.
     * Per-message state must therefore live in the MessageContext.
     */
    private final AxisClient m_engine = new AxisClient();
    private final SimpleChain m_requestChain = new SimpleChain();
    private final HTTPSender m_sender = new HTTPSender();
    private final SimpleChain m_responseChain = new SimpleChain();

    public WSHttpOutboundHandler(RoutingConnectionInfo connectInfo, HttpConfigInfo config)
        throws ConfigurationException, HttpServiceException
    {
        super(connectInfo, config, true); // true: no WS delegate of our own

        LogHandler log = null;
        // The log handler is added only if protocol debugging is on when the handler is built.
        // Turning it on later adds nothing.
        if (DebugObjects.getProtocolDebug().getDebug())
        {
            log = new LogHandler(BrokerComponent.getBrokerComponent().getBrokerName() + ".wsoutbound.log");
        }

        // Order matters. Addressing and policy are read from the JMS message before WS-RM and
        // addressing use them. SecurityHandler follows every handler that adds headers, and the
        // log sees the request last, as posted.
        m_requestChain.addHandler(new NullifyRecorder());
        m_requestChain.addHandler(new AddressingFromJMSHandler());
        m_requestChain.addHandler(new PolicyFromJMSHandler());
        m_requestChain.addHandler(new RMHandler());
        m_requestChain.addHandler(new AddressingHandlerWrapper());
        m_requestChain.addHandler(new SOAPFixer());
        m_requestChain.addHandler(new SecurityHandler());
        if (log != null)
        {
            m_requestChain.addHandler(log);
        }

        // The response chain runs in reverse. The log sees the response as received, and security
        // is applied before WS-RM and addressing read the headers. ApplicationResponseHandler
        // comes last so it acts on the final result.
        if (log != null)
        {
            m_responseChain.addHandler(log);
        }
        m_responseChain.addHandler(new SecurityHandler());
        m_responseChain.addHandler(new RMHandler());
        m_responseChain.addHandler(new AddressingHandlerWrapper());
        m_responseChain.addHandler(new ApplicationResponseHandler());
    }

    public HttpOutRequest getHttpOutRequest(IMgram m)
    {
        return new WSHttpOutRequest();
    }

    public HttpOutResponse getHttpOutResponse(IMgram m)
    {
        return new WSHttpOutResponse();
    }

    /**
     * Sends one message through the outbound chain. The chain's handlers complete the exchange
     * (acknowledge, dead-queue, reply); a failure the chain did not handle is completed here.
     */
    public void sendMgram(IMgram mgram, Thread dispatchThread)
    {
        // The lock starts at 610, the same code used below for generic failures. completeFailed
        // treats 610 as still replaceable.
        HttpLock lock = new HttpLock(610);
        // A content reply is awaited only for synchronous requests.
        lock.setContentReplyExpected(isSyncRequest(mgram));
        WSHttpOutRequest request = (WSHttpOutRequest)getHttpOutRequest(mgram);
        WSHttpOutResponse response = (WSHttpOutResponse)getHttpOutResponse(mgram);

        MessageContext mc = null;
        try
        {
            request.buildRequest(mgram, this);

            mc = new MessageContext(m_engine);
            mc.setSOAPConstants(SOAPUtils.getSoapConstants(request.getSoapVersion()));
            mc.setRequestMessage(request.getAxisMessage());
            // Code inside the chain reaches this exchange only through these property keys. A
            // renamed key must also be renamed wherever it is read.
            mc.setProperty("progress.message.msg.IMgram", mgram);
            mc.setProperty("com.bradetec.net.http.HttpOutboundHandler", this);
            mc.setProperty("com.bradetec.net.http.HttpLock", lock);
            mc.setProperty("com.bradetec.net.http.HttpOutRequest", request);
            mc.setProperty("com.bradetec.net.http.HttpOutResponse", response);
            mc.setProperty("HTTP_OUT_REQUEST_PROPERTIES", request.getProperties());
            // The target is resolved for each message, so one node can post to different URLs.
            mc.setProperty("transport.url", getTransportURL(mgram));

            invokeAxis(mc);
        }
        catch (AxisFault af)
        {
            // Only faults that no handler marked as processed get here (see invokeAxis).
            completeFailed(lock, mgram, request, response, 610, af.getFaultString());
        }
        catch (UnsupportedJMSMessageTypeException e)
        {
            completeFailed(lock, mgram, request, response, 613, e.getMessage());
        }
        catch (InvalidSoapContentException e)
        {
            completeFailed(lock, mgram, request, response, 615, e.getMessage());
        }
        catch (MessageHandlingException e)
        {
            completeFailed(lock, mgram, request, response, 610, e.getMessage());
        }
        catch (Throwable t)
        {
            // Errors are caught too. They are logged, and the message is still completed rather
            // than left without an outcome.
            BrokerComponent.getComponentContext().logMessage(t, Config.WARNING);
            completeFailed(lock, mgram, request, response, 610, t.getMessage());
        }
    }

    /**
     * Sends again a WS-RM message whose earlier send was not acknowledged.
     */
    public void resendAxis(MessageContext mc) throws AxisFault
    {
        // The context from the first send is reused, so the lock, request and response set in
        // sendMgram still apply.
        invokeAxis(mc);
    }

    /**
     * Completes an exchange: acknowledges or dead-queues the JMS message by the lock's status and
     * sends the reply the response holds, if one is due.
     */
    public void onResponse(HttpLock lock, IMgram mgram, WSHttpOutRequest request, WSHttpOutResponse response)
    {
        // The JMS message is acknowledged or dead-queued before any reply is sent.
        ackOrDmq(lock, mgram);
        if (request != null)
        {
            response.saveUndeliveredHeaders(request.getInvalidHeaders());
        }
        handleResponse(lock, mgram, null, response);
    }

    private void completeFailed(HttpLock lock, IMgram mgram, WSHttpOutRequest request, WSHttpOutResponse response,
                                int code, String message)
    {
        // The code is replaced only while the lock still holds 610 or a code below 300. For
        // example, a lock a handler set to 615 keeps 615, while a lock at 200 takes the new code.
        if (lock.getErrorType() == 610 || lock.getErrorType() < 300)
        {
            lock.setError(code);
        }
        if (message != null)
        {
            lock.setMessage(message);
        }
        response.setIsInternal(true);
        // Code and message are read back from the lock after the update, so the reply matches the
        // lock.
        response.setResponseCode(lock.getErrorType());
        response.setResponseMessage(lock.getMessage());
        onResponse(lock, mgram, request, response);
    }

    /** the URL of the message (X-HTTP-DestinationURL), else the node's routing URL */
    private String getTransportURL(IMgram mgram)
    {
        String url = MgramURLHelper.getEffectiveURLDestination(mgram);
        // An empty destination URL counts as none.
        if (url == null || url.length() == 0)
        {
            url = getHttpRoutingInfo().getUrlString();
        }
        return url;
    }

    /**
     * Runs the request chain, posts the request (unless a handler already answered it locally and
     * passed the pivot), then runs the response chain. A fault that a handler marked as processed
     * is not rethrown.
     */
    private void invokeAxis(MessageContext mc) throws AxisFault
    {
        AxisMessageContextApplier.applyCurrentMessageContext(mc);
        boolean sent = false;
        try
        {
            m_requestChain.invoke(mc);
            // A handler that answered locally has already passed the pivot. Then nothing is
            // posted, and the response chain processes the local answer.
            if (!mc.getPastPivot())
            {
                sent = true;
                m_sender.invoke(mc);
                // The pivot is passed only after a successful post. In the catch, "sent and not
                // past pivot" therefore means the post itself failed.
                mc.setPastPivot(true);
            }
            m_responseChain.invoke(mc);
        }
        catch (AxisFault af)
        {
            if (sent && !mc.getPastPivot())
            {
                // the send failed: the request handlers get their fault callbacks
                m_requestChain.onFault(mc);
            }
            // Objects are compared by identity, so only that exact fault object counts as handled.
            // Any other fault is rethrown.
            if (mc.getProperty("COM_SONIC_WS_AXISFAULT_PROCESSED") != af)
            {
                throw af;
            }
            DebugObjects.getHandlerDebug().debug("WSHttpOutboundHandler: fault handled: " + af.getFaultString());
        }
    }
}
