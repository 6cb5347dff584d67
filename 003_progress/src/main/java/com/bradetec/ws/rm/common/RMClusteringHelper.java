package com.bradetec.ws.rm.common;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.jms.Destination;
import javax.servlet.http.HttpServletRequest;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.client.AxisClient;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.soap.SOAP12Constants;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpClientContext;
import com.bradetec.net.http.HttpClientContextManager;
import com.bradetec.net.http.ws.ForwardedWSHttpInRequest;
import com.bradetec.net.http.ws.WSHttpProtocolHandler;
import com.bradetec.ws.rm.protocol.ReliableHeaders;
import com.bradetec.ws.rm.protocol.SequenceAcknowledgement;
import com.bradetec.ws.rm.protocol.SequenceFault;
import com.bradetec.ws.rm.receiver.fsm.RMReceiveSequence;
import com.bradetec.ws.rm.sender.fsm.AckEvent;
import com.bradetec.ws.rm.sender.fsm.RMSendSequence;
import com.bradetec.ws.util.WSAClusteringHelper;

import progress.message.broker.Acceptor;
import progress.message.broker.AcceptorHolder;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.broker.HTTPAcceptor;
import progress.message.broker.IClientContext;
import progress.message.interbroker.Interbroker;
import progress.message.interbroker.InterbrokerSession;
import progress.message.net.http.server.HttpConnectionHandler;
import progress.message.net.http.server.IHttpRequestHandler;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Label;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.Session;

/**
 * Shares the state of reliable SOAP sequences between the brokers of a cluster. A broker
 * publishes acknowledgements (type 1), sequence terminations (type 2) and sequence faults
 * (type 3) it receives to all its neighbours, and forwards to the owning broker a sequence
 * message that arrived at a broker that does not hold the sequence.
 * <p>
 * Every message starts with the version, the name of the sending broker and the sequence id;
 * acknowledgements and faults then carry the SOAP message, and a forwarded message carries the
 * HTTP request's details, the sender's security context and the SOAP message.
 */
public class RMClusteringHelper
{
    public static final String RM_SUBJECT_PREFIX = "$ISYS.WSRM.";

    public static final String RM_ACK_SUBJECT = RM_SUBJECT_PREFIX + "ack";

    public static final String RM_TERMINATION_SUBJECT = RM_SUBJECT_PREFIX + "termination";

    public static final String RM_FAULT_SUBJECT = RM_SUBJECT_PREFIX + "fault";

    public static final String RM_INBOUND_MESSAGE_SUBJECT = RM_SUBJECT_PREFIX + "inboundMessage";

    /**
     * These codes only pick the subject in broadcast and the handler bound in
     * setupPropagationHandlers. The type is never written into the message body.
     */
    private static final int TYPE_ACK = 1;

    private static final int TYPE_TERMINATION = 2;

    private static final int TYPE_FAULT = 3;

    private final RMManager m_manager;

    /**
     * Set by subscribePropagationSubjects. Until then, forward and broadcast fail inside their try
     * blocks, and the failure is only logged as a warning.
     */
    private InterbrokerSession m_ssn;

    public RMClusteringHelper(RMManager manager)
    {
        m_manager = manager;
    }

    /**
     * Subscribes, on the interbroker session, to the subjects neighbours publish on.
     */
    public void subscribePropagationSubjects() throws IOException
    {
        m_ssn = Interbroker.getInterbroker().getIBSession();
        Label reliablelab = new Label();
        reliablelab.setPersistent(true);
        m_ssn.submitSubscription(RM_ACK_SUBJECT, reliablelab);
        m_ssn.submitSubscription(RM_TERMINATION_SUBJECT, reliablelab);
        m_ssn.submitSubscription(RM_FAULT_SUBJECT, reliablelab);
        m_ssn.submitSubscription(RM_INBOUND_MESSAGE_SUBJECT, reliablelab);
    }

    /**
     * Binds the handlers of the propagated messages on the broker's admin connection.
     */
    public void setupPropagationHandlers() throws IOException
    {
        Connection conn = AgentRegistrar.getAgentRegistrar().getAdminConnection();
        MessageHandler mh = new MessageHandler(new IMessageHandler() {
            public void handleMessage(Session s, Envelope env)
            {
                // messages on other subjects are not ours
            }
        });
        mh.setName("WS-RM clustering handler");
        // Each subject has its own handler instance, and the type given here decides how that
        // handler reads the body.
        mh.bind(RM_ACK_SUBJECT, new PropagationHandler(TYPE_ACK));
        mh.bind(RM_TERMINATION_SUBJECT, new PropagationHandler(TYPE_TERMINATION));
        mh.bind(RM_FAULT_SUBJECT, new PropagationHandler(TYPE_FAULT));
        mh.bind(RM_INBOUND_MESSAGE_SUBJECT, new InboundMessageHandler());
        mh.setGuaranteed(true);
        conn.addMessageHandler(mh);
    }

    /**
     * @return true for a known client that is an interbroker link
     */
    public boolean isNeighbor(long brokerId)
    {
        // Any failure looking up the client counts as "not a neighbour", so callers never see an
        // exception.
        try
        {
            IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient(brokerId);
            return (cc != null && cc.isInterbroker());
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Publishes a sequence message to the broker that holds its sequence.
     */
    public void forward(long brokerId, progress.message.zclient.Message msg)
    {
        try
        {
            // This changes the caller's message, which keeps the inbound subject afterwards.
            msg.setSubject(RM_INBOUND_MESSAGE_SUBJECT);
            // Goes to that one broker only, whereas broadcast publishes to all neighbours.
            m_ssn.publish(brokerId, msg, 0, true);
        }
        catch (Exception ex)
        {
            // During shutdown, publish failures are dropped without a log entry.
            if (!Broker.isInShutdown())
                BrokerComponent.getComponentContext().logMessage(ex, BrokerComponent.getLevelWarning().intValue());
        }
    }

    /**
     * Publishes an acknowledgement (1), termination (2) or fault (3) to the neighbours.
     */
    public void broadcast(int type, progress.message.zclient.Message msg)
    {
        try
        {
            // An unknown type fails before anything is published.
            switch (type)
            {
                case TYPE_ACK:
                    msg.setSubject(RM_ACK_SUBJECT);
                    break;
                case TYPE_TERMINATION:
                    msg.setSubject(RM_TERMINATION_SUBJECT);
                    break;
                case TYPE_FAULT:
                    msg.setSubject(RM_FAULT_SUBJECT);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown reliable sequence propagation type: " + type);
            }
            m_ssn.publish(msg, 0, true);
        }
        catch (IllegalArgumentException e)
        {
            // Rethrown so that the generic catch below does not turn a caller error into a logged
            // warning.
            throw e;
        }
        catch (Exception ex)
        {
            if (!Broker.isInShutdown())
                BrokerComponent.getComponentContext().logMessage(ex, BrokerComponent.getLevelWarning().intValue());
        }
    }

    /**
     * Writes the SOAP message into the broker message: its length and then its bytes.
     */
    public static void soapToSonicMessage(org.apache.axis.Message soap, progress.message.zclient.Message sonic)
        throws Exception
    {
        // The layout written here must match soapFromSonicMessage, which the propagation and
        // inbound handlers use to read it back.
        WSAClusteringHelper.soapToSonicMessage(soap, sonic);
    }

    /**
     * Applies an acknowledgement, termination or fault that a neighbour received.
     */
    class PropagationHandler implements IMessageHandler
    {
        private final int m_type;

        PropagationHandler(int type)
        {
            m_type = type;
        }

        public void handleMessage(Session s, Envelope env)
        {
            try
            {
                progress.message.zclient.Message me = env.getMessage();
                // The version is read only to move past it and is never checked.
                me.readShort();
                String origin = me.readUTF();
                // what this broker published itself was applied here already
                if (origin.equalsIgnoreCase(Config.BROKER_NAME))
                {
                    return;
                }
                // Read for every type so the stream stays aligned. For acknowledgements it goes
                // unused, because each acknowledgement in the SOAP message names its own sequence.
                String seqId = me.readUTF();
                switch (m_type)
                {
                    case TYPE_ACK:
                        applyAck(WSAClusteringHelper.soapFromSonicMessage(me));
                        break;
                    case TYPE_TERMINATION:
                        applyTermination(seqId);
                        break;
                    // Only TYPE_FAULT reaches here, since these three types are the only ones
                    // bound.
                    default:
                        applyFault(seqId, readOptionalSoap(me));
                        break;
                }
            }
            catch (Exception ex)
            {
                // A failure drops only this message. The handler stays bound for the next one.
                BrokerComponent.getComponentContext().logMessage("Failure in RMManager:" + ex, ex,
                                                                 BrokerComponent.getLevelWarning().intValue());
            }
        }
    }

    /**
     * A fault may come without its SOAP message; the read then fails and null is returned.
     */
    private static org.apache.axis.Message readOptionalSoap(progress.message.zclient.Message me)
    {
        try
        {
            // Any exception counts as "no SOAP message", so a corrupt body also leads to the
            // generic sequence-terminated fault.
            return WSAClusteringHelper.soapFromSonicMessage(me);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Replays each acknowledgement in a propagated SOAP message on the local send sequence it
     * names. Acknowledgements for sequences not held here are skipped.
     */
    private void applyAck(org.apache.axis.Message soap) throws Exception
    {
        ReliableHeaders rh = new ReliableHeaders();
        rh.fromSOAPEnvelope(soap.getSOAPEnvelope());
        Vector acks = rh.getSequenceAcknowledgements();
        // A message without acknowledgement headers changes nothing.
        if (acks == null)
        {
            return;
        }
        MessageContext mc = soap.getMessageContext();
        // Events need a context. A message read back from the broker message may carry none, so a
        // client-side context is built around it.
        if (mc == null)
        {
            mc = new MessageContext(new AxisClient());
            mc.setRequestMessage(soap);
        }
        Iterator it = acks.iterator();
        while (it.hasNext())
        {
            SequenceAcknowledgement sa = (SequenceAcknowledgement) it.next();
            RMSendSequence support = m_manager.getRMSendSequenceSupport(sa.getIdentifier().getIdentifier());
            if (support != null)
            {
                // Executed directly on this handler's thread, not queued for the manager's
                // dispatch threads.
                AckEvent ae = new AckEvent();
                ae.setSequence(support);
                ae.setContext(mc);
                ae.setAcknowledgement(sa);
                ae.execute();
            }
        }
    }

    /**
     * The sequence ended normally elsewhere: the local copies are dropped without a fault.
     */
    private void applyTermination(String seqId)
    {
        RMSendSequence send = m_manager.getRMSendSequenceSupport(seqId);
        if (send != null)
        {
            send.markForTermination(null);
            send.uncirculateSequence(true);
            m_manager.removeRMSequenceSupport(send);
        }
        // The same id is looked up as both a send and a receive sequence, and either or both may
        // be held here.
        RMReceiveSequence receive = m_manager.getRMReceiveSequenceSupport(seqId);
        if (receive != null)
        {
            receive.markForTermination(null);
            receive.uncirculateSequence();
            m_manager.removeRMSequenceSupport(receive);
        }
        // Cleared even when neither sequence is held here, so data pending for the id is still
        // dropped.
        m_manager.clearPendingSequencedData(seqId);
    }

    /**
     * The sequence faulted elsewhere: the local copies are faulted without sharing the fault
     * again, and dropped.
     */
    private void applyFault(String seqId, org.apache.axis.Message flt)
    {
        RMSendSequence send = m_manager.getRMSendSequenceSupport(seqId);
        if (send != null)
        {
            send.markForTermination(null);
            if (flt != null)
            {
                send.faultSequence(flt, true, false);
            }
            else
            {
                // When the fault came without its SOAP message, a sequence-terminated fault for
                // this id is built locally.
                AxisFault f = SequenceFault.makeSequenceTerminatedFault(send.getConstants(), seqId);
                send.faultSequence(f, true, false);
            }
            m_manager.removeRMSequenceSupport(send);
        }
        RMReceiveSequence receive = m_manager.getRMReceiveSequenceSupport(seqId);
        if (receive != null)
        {
            // The receive side is only dropped, not faulted, just as on termination.
            receive.markForTermination(null);
            receive.uncirculateSequence();
            m_manager.removeRMSequenceSupport(receive);
        }
        m_manager.clearPendingSequencedData(seqId);
    }

    /**
     * Runs a sequence message forwarded by a neighbour through the local web service handler, as
     * if it had arrived here over HTTP, under the identity of the original sender.
     */
    class InboundMessageHandler implements IMessageHandler
    {
        public void handleMessage(Session s, Envelope env)
        {
            try
            {
                // Fields must be read in exactly the order the forwarding broker wrote them.
                // Skipping a read misaligns every later one.
                progress.message.zclient.Message me = env.getMessage();
                me.readShort();
                String origin = me.readUTF();
                // A broker ignores a message it forwarded itself.
                if (origin.equalsIgnoreCase(Config.BROKER_NAME))
                {
                    return;
                }
                // sequence id
                me.readUTF();

                // Used as the target only when the SOAP message has no To address.
                String requestURL = me.readUTF();
                // request path
                me.readUTF();
                int contentLength = me.readInt();
                String characterEncoding = me.readUTF();
                String contentType = me.readUTF();
                String method = me.readUTF();
                String action = me.readUTF();

                // These three reads must stay in this order: HTTP properties, then the security
                // context, then the SOAP message.
                Hashtable ht = WSHttpProtocolHandler.readPropertySetFromStream(me);
                ClientSecurityContext csc = ClientSecurityContext.getClientSecurityContext(me, (short) -1);
                org.apache.axis.Message axisMsg = WSAClusteringHelper.soapFromSonicMessage(me);

                ProgressPasswordUser ppu;
                // Without a security bean, the user is rebuilt from the uid with an empty
                // password. With one, the bean supplies the user.
                if (AgentRegistrar.getAgentRegistrar().getSecurityBean() == null)
                {
                    ppu = new ProgressPasswordUser(csc.getUid(), "");
                }
                else
                {
                    ppu = AgentRegistrar.getAgentRegistrar().getSecurityBean().getUser(csc.getUid());
                }
                HttpClientContext hctx = HttpClientContextManager.getInstance().connect(ppu);
                // If the user cannot be connected, the message is dropped without a log entry.
                if (hctx == null)
                {
                    return;
                }

                // A Jetty request with no channel or input is filled from the forwarded fields, so
                // the handler lookup and the SOAP stack see the HTTP details.
                Request req = new Request(null, null);
                req.setContextPath(requestURL);
                req.setMethod(method);
                req.setContentType(contentType);
                req.getHttpFields().add(HttpHeader.CONTENT_LENGTH, "" + contentLength);
                // An empty encoding string leaves the request's encoding unset.
                if (characterEncoding.length() > 0)
                {
                    req.setCharacterEncoding(characterEncoding);
                }
                Enumeration flds = ht.keys();
                while (flds.hasMoreElements())
                {
                    String key = (String) flds.nextElement();
                    req.getHttpFields().add(key, (String) ht.get(key));
                }

                AddressingHeaders ah = new AddressingHeaders(axisMsg.getSOAPEnvelope());
                // The To address takes precedence, so the acceptor is matched on where the message
                // was addressed rather than where it arrived.
                String target = ah.getTo() != null ? ah.getTo().toString() : requestURL;

                WSHttpProtocolHandler ph = locateHandler(req, target);
                // If no local HTTP acceptor serves the target, the message is dropped.
                if (ph == null)
                {
                    return;
                }
                // Defaults to SOAP 1.1 and switches only when the message's constants are SOAP
                // 1.2.
                String soapVersion = "SOAP 1.1";
                if (axisMsg.getMessageContext().getSOAPConstants() instanceof SOAP12Constants)
                {
                    soapVersion = "SOAP 1.2";
                }
                ForwardedWSHttpInRequest wsreq = new ForwardedWSHttpInRequest(req, axisMsg, soapVersion, action);

                MessageContext mc = ph.establishContext();
                mc.setRequestMessage(axisMsg);
                String path = new org.apache.axis.types.URI(target).getPath();
                // Internally generated WS-Addressing paths map to a JMS destination, which is
                // passed to the stack under DEST.
                if (AddressBinder.isInternallyGeneratedWSAAddress(path))
                {
                    Destination dest = AddressBinder.getWSADestination(path);
                    mc.setProperty("DEST", dest);
                }
                mc.setProperty("com.bradetec.net.http.HttpClientContext", hctx);
                mc.setProperty("com.bradetec.net.http.HttpInRequest", wsreq);
                mc.setSOAPActionURI(action);
                ph.sendToSOAPStack(mc, hctx);
            }
            catch (Exception ex)
            {
                // A failure drops only this forwarded message. The handler stays bound.
                BrokerComponent.getComponentContext().logMessage("Failure in RMManager:" + ex, ex,
                                                                 BrokerComponent.getLevelWarning().intValue());
            }
        }

        /**
         * The web service handler of the first HTTP acceptor whose URL (external URL if set) the
         * target address starts with.
         */
        private WSHttpProtocolHandler locateHandler(HttpServletRequest req, String hostUrl) throws IOException
        {
            // The holder yields tables of acceptors, and each table is searched in turn.
            Enumeration e = AcceptorHolder.getAcceptorHolder().getAcceptors();
            while (e.hasMoreElements())
            {
                Hashtable ht = (Hashtable) e.nextElement();
                Enumeration e2 = ht.elements();
                while (e2.hasMoreElements())
                {
                    Acceptor a = (Acceptor) e2.nextElement();
                    if (!(a instanceof HTTPAcceptor))
                        continue;
                    HTTPAcceptor ha = (HTTPAcceptor) a;
                    String u = ha.getExternalURL();
                    if (u == null)
                        u = ha.getURL();
                    if (!hostUrl.startsWith(u))
                        continue;
                    HttpConnectionHandler han = ha.getHttpConnectionHandler();
                    IHttpRequestHandler hndlr = han.loadMatchingHandler(null, req, null, null);
                    // If a matching acceptor's handler for this request is not a web service
                    // handler, the search moves on to the next acceptor.
                    if (hndlr instanceof WSHttpProtocolHandler)
                    {
                        return (WSHttpProtocolHandler) hndlr;
                    }
                }
            }
            return null;
        }
    }
}
