/*
 * Carries SOAP messages between brokers of a cluster over the interbroker session on one reserved
 * subject, and on the receiving broker hands them to the local web-service HTTP handler that
 * serves the message's WS-Addressing To address. start() must run before forward(), because it
 * sets the session that forward() publishes on; setUpAdminHandlers() registers the receiving side
 * on the admin connection. Each inbound message is read in a fixed order: a short, the origin
 * broker name, host URL, path, content length, character encoding, content type, method, action, a
 * property set, a client security context, and last the SOAP payload as written by
 * soapToSonicMessage. The receiving handler rebuilds an HTTP request from these fields and passes
 * the SOAP message into the matched handler's SOAP stack.
 */
package com.bradetec.ws.util;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpClientContext;
import com.bradetec.net.http.HttpClientContextManager;
import com.bradetec.net.http.soap.SonicSoapVerifier;
import com.bradetec.net.http.ws.ForwardedWSHttpInRequest;
import com.bradetec.net.http.ws.WSHttpProtocolHandler;
import com.bradetec.ws.rm.common.AddressBinder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.axis.MessageContext;
import org.apache.axis.client.AxisClient;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.soap.SOAP12Constants;
import org.apache.axis.soap.SOAPConstants;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.w3c.dom.NodeList;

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

public class WSAClusteringHelper
{
    public static final short VERSION = 0;
    public static final String WSA_SUBJECT_PREFIX = "$ISYS.WSA.";
    /**
     * The subscription, the admin handler binding and forward() all use this subject, so they must
     * agree on it.
     */
    public static final String WSA_INBOUND_MESSAGE_SUBJECT = WSA_SUBJECT_PREFIX+"inboundMessage";

    /**
     * Assigned only in subscribePropagationSubjects; until start() has run it is null, and
     * forward() then fails inside its try and only logs.
     */
    private InterbrokerSession m_ssn;

    /**
     * Returns the instance held by the agent registrar rather than creating a new one.
     */
    public static WSAClusteringHelper getWSAClusteringHelper ()
    {
        return AgentRegistrar.getAgentRegistrar().getWSAClusteringHelper();
    }

    private int m_localId = Config.BROKER_NAME.hashCode();

    /**
     * Subscribes to the WSA clustering subjects on the interbroker session.
     */
    public void start()
    {
        // Subscription failures are printed and swallowed, so start() returns normally even when
        // nothing was subscribed.
        try {
            subscribePropagationSubjects();
        }
        catch (IOException ioe) {ioe.printStackTrace(); }
    }

    void subscribePropagationSubjects ()
        throws IOException
    {
      m_ssn = Interbroker.getInterbroker().getIBSession();
      Label       reliablelab;

      reliablelab = new Label();
      reliablelab.setPersistent(true);

      Label unreliablelab = new Label();
      unreliablelab.setPersistent(false);
      unreliablelab.setGuaranteed(false);
      // Only the persistent label is used for the subscription.
      m_ssn.submitSubscription(WSA_INBOUND_MESSAGE_SUBJECT, reliablelab);
     }

    public void setUpAdminHandlers ()
        throws IOException
    {
        Connection conn = AgentRegistrar.getAgentRegistrar().getAdminConnection();
        // The default callback does nothing; the real work is done by the WSAInboundMessageHandler
        // bound to the subject below.
        MessageHandler mh = new MessageHandler(new IMessageHandler(){
            public void handleMessage(Session s, Envelope env) {
                // nop
            }
        });
        mh.setName("WSA clustering handler");
        mh.bind(WSA_INBOUND_MESSAGE_SUBJECT, new WSAInboundMessageHandler());
        mh.setGuaranteed(true);
        conn.addMessageHandler(mh);
    }

    /**
     * Serializes the whole Axis message into memory first so its byte count can be written ahead
     * of the bytes; for a 300-byte message the Sonic message gets writeInt(300) followed by those
     * 300 bytes, the layout soapFromSonicMessage reads back.
     */
    public static void soapToSonicMessage (org.apache.axis.Message soap, progress.message.zclient.Message sonic)
        throws Exception
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        soap.writeTo(bos);

        byte [] msg = bos.toByteArray();

        sonic.writeInt(msg.length);
        sonic.write(msg);
    }

    public static org.apache.axis.Message soapFromSonicMessage (progress.message.zclient.Message sonic)
        throws Exception
    {
        String contentType = "text/xml";

        int length = sonic.readInt();
        // A negative length is rejected before any buffer is allocated.
        if (length < 0) {
            throw new IOException("Invalid SOAP message length: " + length);
        }
        ByteArrayInputStream bin = new ByteArrayInputStream(readMessageBytes(sonic, length));

        SonicSoapVerifier verifier = new SonicSoapVerifier(bin, contentType);
        SOAPMessage sm = verifier.getSoapMessage();
        SOAPConstants sc = verifier.getSoapConstants();
        // The Axis message wraps the envelope of the SOAP message produced by the verifier, which
        // also detects the SOAP version.
        org.apache.axis.Message axisMsg = new org.apache.axis.Message(sm.getSOAPPart().getEnvelope());

        // Attaching a fresh context with the detected SOAP constants lets handleMessage later read
        // the version through axisMsg.getMessageContext().
        MessageContext mctx = new MessageContext(new AxisClient());
        mctx.setSOAPConstants(sc);
        mctx.setRequestMessage(axisMsg);

        return axisMsg;
    }

    // reads the given number of bytes in chunks so that memory grows with the data actually present
    private static byte[] readMessageBytes (progress.message.zclient.Message sonic, int length)
        throws Exception
    {
        // Buffers are sized by the chunk, not by the declared length; for length 20000 it reads
        // 8192, 8192, then replaces the array with one of 3616 for the last pass, and for length 0
        // the loop never runs and an empty array is returned.
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
        byte [] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            if (n < chunk.length) {
                chunk = new byte[n];
            }
            sonic.read(chunk);
            bos.write(chunk, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

    // handler for WSA messages forwarded from other brokers
    class WSAInboundMessageHandler
        implements IMessageHandler
    {
        /**
         * Scans every acceptor group, keeps only HTTP acceptors whose external URL (or plain URL
         * when none is set) is a prefix of hostUrl, and asks each one's connection handler for a
         * handler matching req. The first match that is a WSHttpProtocolHandler is returned; other
         * matches are passed over, and null means no local acceptor serves the address.
         */
        private WSHttpProtocolHandler locateHandler (HttpServletRequest req, final String hostUrl)
            throws IOException
        {
            Enumeration e = AcceptorHolder.getAcceptorHolder().getAcceptors();

            while (e.hasMoreElements()) {
                Hashtable ht = (Hashtable) e.nextElement();

                Enumeration e2 = ht.elements();

                while (e2.hasMoreElements()) {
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

                    if (hndlr != null) {
                        if (hndlr instanceof WSHttpProtocolHandler) {
                            return (WSHttpProtocolHandler) hndlr;
                        }
                    }
                }
            }

            return null;
        }

        private String getNodeValue (String ns, String tag, SOAPPart part)
        {
            NodeList list = part.getElementsByTagNameNS(ns, tag);
            if (list != null && list.getLength() > 0) {
                return list.item(0).getFirstChild().toString();
            }
            return null;
        }

        /**
         * Fields are consumed strictly in the order the sender wrote them, so reordering any read
         * misaligns every later field and the SOAP payload.
         */
        public void handleMessage(Session s, Envelope env)
        {
            try {
                // version
                env.getMessage().readShort();
                // Messages whose origin equals this broker's name, compared case-insensitively,
                // are dropped so a broker does not process its own forwarded traffic.
                String origin = env.getMessage().readUTF();

                if (origin.equalsIgnoreCase(Config.BROKER_NAME)) {
                    return;
                }

                progress.message.zclient.Message me = env.getMessage();

                // hostURL
                String hostURL = me.readUTF();

                // path
                me.readUTF();

                int contentLength = me.readInt();
                String characterEncoding = me.readUTF();
                String contentType = me.readUTF();
                String method = me.readUTF();
                String action = me.readUTF();

                // These properties become the HTTP header fields of the rebuilt request below.
                Hashtable ht = WSHttpProtocolHandler.readPropertySetFromStream(me);

                // The security context sits between the property set and the SOAP payload, so it
                // must be read here before soapFromSonicMessage.
                ClientSecurityContext csc = ClientSecurityContext.getClientSecurityContext(env.getMessage(), (short) -1);

                org.apache.axis.Message axisMsg = soapFromSonicMessage(env.getMessage());

                AddressingHeaders ah = new AddressingHeaders(axisMsg.getSOAPEnvelope());
                // The WS-Addressing To address, not the forwarded host URL, is what selects the
                // local handler.
                String wsaTo = ah.getTo().toString();

                ProgressPasswordUser ppu;

                // Without a security bean the user is built from the uid with an empty password;
                // otherwise the bean supplies the user.
                if (AgentRegistrar.getAgentRegistrar().getSecurityBean() == null) {
                    ppu = new ProgressPasswordUser(csc.getUid(), "");
                }
                else {
                    ppu = AgentRegistrar.getAgentRegistrar().getSecurityBean().getUser(csc.getUid());
                }

                HttpClientContext hctx = HttpClientContextManager.getInstance().connect(ppu);

                // If no client context can be connected for the user, the message is dropped
                // without logging.
                if (hctx == null) {
                    return;
                }

                // A Jetty request with no connection is filled with the forwarded metadata so
                // handler matching and the SOAP stack see an HTTP-like request.
                Request req = new Request(null, null);
                req.setContextPath(hostURL);
                req.setMethod(method);
                req.setContentType(contentType);
                req.getHttpFields().add(HttpHeader.CONTENT_LENGTH, "" + contentLength);
                req.setCharacterEncoding(characterEncoding);

                Enumeration flds = ht.keys();

                while (flds.hasMoreElements()) {
                    String key = (String) flds.nextElement();
                    req.getHttpFields().add(key, (String) ht.get(key));
                }

                WSHttpProtocolHandler ph = locateHandler(req, wsaTo);

                // When no matching handler exists the message is dropped silently.
                if (ph != null) {

                    String SOAPVER = "SOAP 1.1";

                    // The version string reflects the constants attached in soapFromSonicMessage;
                    // anything other than SOAP 1.2 is reported as SOAP 1.1.
                    if (axisMsg.getMessageContext().getSOAPConstants() instanceof SOAP12Constants) {
                        SOAPVER = "SOAP 1.2";
                    }

                    ForwardedWSHttpInRequest wsreq = new ForwardedWSHttpInRequest(req, axisMsg, SOAPVER, action);

                    MessageContext mc = ph.establishContext();
                    mc.setRequestMessage(axisMsg);

                    org.apache.axis.types.URI u = new org.apache.axis.types.URI(wsaTo);

                    // Only internally generated WSA addresses get their destination attached under
                    // the DEST property.
                    if (AddressBinder.isInternallyGeneratedWSAAddress(u.getPath())) {
                        Destination dest = AddressBinder.getWSADestination(u.getPath());
                        mc.setProperty("DEST", dest);
                    }

                    mc.setProperty("com.bradetec.net.http.HttpClientContext", hctx);
                    mc.setProperty("com.bradetec.net.http.HttpInRequest", wsreq);

                    mc.setSOAPActionURI(action);

                    ph.sendToSOAPStack(mc, hctx);
                }
            }
            catch (Exception ex) {
                // Any failure while decoding or dispatching is logged as a warning and the message
                // is not processed further here.
                BrokerComponent.getComponentContext().logMessage("Failure in RMManager:"+ex, ex, BrokerComponent.getLevelWarning().intValue());
            }
        }
    }

    /**
     * True only when a client context exists for the id and it is an interbroker connection; any
     * exception during lookup yields false.
     */
    public boolean isNeighbor(long brokerId)
    {
        try {
            IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient(brokerId);

            return (cc != null && cc.isInterbroker());
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets the reserved subject so the receiving broker's bound handler picks the message up, then
     * publishes it directly to that broker; failures are logged unless the broker is shutting
     * down.
     */
    public void forward(long brokerId, progress.message.zclient.Message msg)
    {
        try {
            msg.setSubject(WSA_INBOUND_MESSAGE_SUBJECT);
            m_ssn.publish(brokerId, msg, 0, true);
        }
        catch (Exception ex) {
            if (!Broker.isInShutdown())
                BrokerComponent.getComponentContext().logMessage(ex, BrokerComponent.getLevelWarning().intValue());
        }
    }
}
