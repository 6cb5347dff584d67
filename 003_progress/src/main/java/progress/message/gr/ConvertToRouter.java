package progress.message.gr;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.Cipher;

import progress.message.broker.Acceptor;
import progress.message.broker.AcceptorHolder;
import progress.message.broker.AddrUtil;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.client.EGeneralException;
import progress.message.crypto.DES;
import progress.message.crypto.SHA;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.SecurityConfig;
import progress.message.zclient.Session;

/**
 * The passive side of the routing convert protocol, bound to "$SYS.GR.CONVERT". A remote
 * broker (RouterConnect) that connected as a client asks to turn its connection into a routing
 * connection:
 * <ul>
 * <li>BEGIN (1): the request carries the remote node and broker names, the URL to connect back
 *     to it, the node it expects to reach, the common name of this broker's certificate as the
 *     remote saw it and (from session version 27) its FT peer URL. The remote broker is
 *     registered, the passive guaranteed ack exchange is set up, and the reply carries success,
 *     this node and broker name, the user this broker uses on the remote node, the convert
 *     token and this broker's FT peer URL. A refused request is answered with false and a
 *     code (-6: the connecting user has no permission for its node).</li>
 * <li>CHALLENGE (3): the token, then a nonce encrypted with the password of the user this
 *     broker uses on the remote node. The reply proves the password: true and the encrypted
 *     SHA digest of the nonce and the known secret.</li>
 * </ul>
 */
final class ConvertToRouter extends DebugObject implements IMessageHandler
{
    static final byte BEGIN     = 1;
    static final byte CHALLENGE = 3;

    /** code of a refused BEGIN: the connecting user may not route for its node */
    private static final int NODE_PERMISSION_DENIED = -6;
    /** code of a refused BEGIN for any other reason */
    private static final int CONVERT_REFUSED = -1;

    /**
     * The most recently constructed handler replaces any earlier one. getInstance returns null
     * until one has been constructed.
     */
    private static ConvertToRouter s_instance = null;

    private final AgentRegistrar m_reg;
    private final RouterManager m_rtmgr;

    /** remote node of each BEGIN that is waiting for its challenge, by token */
    private final Hashtable m_pendingChallenges = new Hashtable();

    ConvertToRouter(AgentRegistrar reg, RouterManager rtmgr)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "ConvertToRouter" : null);
        m_reg = reg;
        m_rtmgr = rtmgr;
        // This takes the class lock that static synchronized getInstance uses, so the assignment
        // is seen there.
        synchronized (ConvertToRouter.class) {
            s_instance = this;
        }
    }

    /**
     * @return the handler the router manager bound
     */
    static synchronized ConvertToRouter getInstance()
    {
        return s_instance;
    }

    public void handleMessage(Session session, Envelope envelope)
    {
        // Only requests are answered; anything else is dropped without a reply.
        if (!envelope.isRequest())
            return;

        Message request = envelope.getMessage();
        Message reply = new Message();
        try {
            byte op = request.readByte();
            switch (op) {
                case BEGIN:
                    begin(envelope, request, reply);
                    break;
                case CHALLENGE:
                    challenge(request, reply);
                    break;
                default:
                    reply.writeBoolean(false);
                    // An unknown op gets the same answer as a failed request.
                    reply.writeInt(CONVERT_REFUSED);
                    break;
            }
        } catch (Exception e) {
            if (DEBUG) debug("convert request refused: " + e);
            // A fresh message discards whatever the failed step already wrote, so a half-written
            // success is never sent.
            reply = new Message();
            reply.writeBoolean(false);
            reply.writeInt(CONVERT_REFUSED);
        }

        // Each request gets one reply attempt. A failed reply is only shown in debug output.
        try {
            session.reply(reply, envelope);
        } catch (Exception e) {
            if (DEBUG) debug("unable to reply to convert request: " + e);
        }
    }

    private void begin(Envelope envelope, Message request, Message reply)
        throws IOException, EGeneralException
    {
        String remoteNode = request.readUTF();
        String remoteBroker = request.readUTF();
        String reverseUrl = request.readUTF();
        String expectedNode = request.readUTF();
        String myCertificateCommonName = request.readUTF();
        String remoteFtPeerUrl = null;
        // A remote that sends no FT peer part also gets none back, so the reply matches what that
        // remote reads.
        boolean withFtPeer = request.available() > 0;
        if (withFtPeer && request.readBoolean())
            remoteFtPeerUrl = request.readUTF();

        if (DEBUG) debug("BEGIN from node " + remoteNode + ", broker " + remoteBroker
                         + ", reverse URL " + reverseUrl);

        // A remote that expected to reach another node name is refused before anything is
        // registered.
        if (!Config.ROUTING_NODE_NAME.equals(expectedNode)) {
            refuse(reply, CONVERT_REFUSED);
            return;
        }

        // the user the remote broker connected as
        long requestId = AddrUtil.getIdFromDirectedSubject(envelope.getReplySubject());
        String connectedUser = m_reg.getClientSecurityContext(requestId).getUid();

        // Node permission is checked only when security is enabled.
        if (Config.ENABLE_SECURITY && !m_rtmgr.checkNodePermission(connectedUser, remoteNode)) {
            refuse(reply, NODE_PERMISSION_DENIED);
            return;
        }

        String userIdToRemote = m_rtmgr.getUserIDForNode(remoteNode, myCertificateCommonName);
        long rcid = AddrUtil.stringToClientId(connectedUser,
                                              RouterManager.getRouterAppID(remoteNode, remoteBroker));
        RemoteBroker remote = m_rtmgr.register(rcid, reverseUrl, remoteFtPeerUrl, remoteNode, remoteBroker,
                                               userIdToRemote, m_rtmgr.getPasswordForNode(remoteNode));
        long token = remote.brokerAckExchange(myCertificateCommonName);
        remote.setToken(token);
        // A token is recorded only with security on. Without it, every CHALLENGE is answered
        // false.
        if (Config.ENABLE_SECURITY)
            m_pendingChallenges.put(Long.valueOf(token), remoteNode);

        reply.writeBoolean(true);
        reply.writeUTF(Config.ROUTING_NODE_NAME);
        reply.writeUTF(Config.BROKER_NAME);
        reply.writeUTF(userIdToRemote);
        reply.writeLong(token);
        // The flag written here tells the remote whether a URL follows.
        if (withFtPeer) {
            String ftPeerUrl = getFtPeerReverseUrl(remoteNode);
            reply.writeBoolean(ftPeerUrl != null);
            if (ftPeerUrl != null)
                reply.writeUTF(ftPeerUrl);
        }
    }

    private void challenge(Message request, Message reply)
        throws IOException
    {
        long token = request.readLong();
        // Removing the token makes it good for one challenge only. A repeated or unknown token is
        // answered false, with no code after it.
        String remoteNode = (String) m_pendingChallenges.remove(Long.valueOf(token));
        if (remoteNode == null) {
            reply.writeBoolean(false);
            return;
        }

        // The length from the request sizes both the ciphertext and the nonce buffers.
        int len = request.readInt();
        byte[] cipherText = new byte[len];
        request.read(cipherText);

        byte[] testPattern = ProgressPasswordUser.computeTestPattern(m_rtmgr.getPasswordForNode(remoteNode));
        byte[] pwdKey = new byte[8];
        // The DES key is the 8 bytes at offsets 6 to 13 of the node password's test pattern. The
        // remote broker must derive the same key.
        System.arraycopy(testPattern, 6, pwdKey, 0, 8);

        DES des = new DES();
        des.init(Cipher.DECRYPT_MODE, pwdKey);
        byte[] nonce = new byte[len];
        des.doFinal(cipherText, 0, len, nonce, 0);

        SHA sha = new SHA();
        sha.add(nonce);
        // The digest covers the nonce and then the known secret, in that order.
        sha.add(SecurityConfig.KNOWN_SECRET);
        byte[] hash = sha.digest();

        // the digest padded to whole DES blocks
        byte[] clearText = new byte[hash.length + DES.computePad(hash.length)];
        // Pad bytes stay zero because new Java arrays are zero-filled. For example, a 20-byte
        // digest becomes 24 bytes with 4 zero bytes at the end.
        System.arraycopy(hash, 0, clearText, 0, hash.length);
        byte[] response = new byte[clearText.length];
        des = new DES();
        des.init(Cipher.ENCRYPT_MODE, pwdKey);
        des.doFinal(clearText, 0, clearText.length, response, 0);

        reply.writeBoolean(true);
        // The length prefix lets the remote read exactly the encrypted blocks.
        reply.writeInt(response.length);
        reply.write(response);
    }

    private static void refuse(Message reply, int code) throws IOException
    {
        reply.writeBoolean(false);
        reply.writeInt(code);
    }

    /**
     * The URL at which the FT peer (standby) of this broker accepts routing connections from
     * the node: the external or plain URL of the routing acceptor configured for the node, else
     * the peer's primary acceptor's external URL, its default routing URL or its URL.
     *
     * @param nodeName the remote routing node
     * @return the URL, null if this broker is not replicated or its peer has no acceptors
     */
    String getFtPeerReverseUrl(String nodeName)
    {
        // Only a replicated broker has an FT peer to report.
        if (!Config.REPLICATED)
            return null;
        BrokerComponent component = BrokerComponent.getBrokerComponent();
        if (component == null || component.getProperties() == null)
            return null;
        AcceptorHolder holder = (AcceptorHolder) component.getProperties().get("FTPEER_ACCEPTOR_HOLDER");
        if (holder == null)
            return null;

        String url = null;
        RoutingConnectionInfo routeInfo = m_reg.getRoutingConfig().getRoutingConnection(nodeName);
        String acceptorName = routeInfo == null ? null : routeInfo.getRoutingAcceptor();
        // An acceptor name that is blank after trimming counts as not configured.
        if (acceptorName != null && acceptorName.trim().length() > 0) {
            Enumeration tables = holder.getAcceptors();
            // The search stops after the first table that yields a URL. The break below only
            // leaves the inner loop.
            while (url == null && tables.hasMoreElements()) {
                Enumeration acceptors = ((Hashtable) tables.nextElement()).elements();
                while (acceptors.hasMoreElements()) {
                    Acceptor acceptor = (Acceptor) acceptors.nextElement();
                    if (acceptorName.equals(acceptor.getAcceptorName())) {
                        url = nonEmpty(acceptor.getExternalURL());
                        // A matching acceptor with no usable URL lets the search go on through
                        // later tables and then the fallbacks.
                        if (url == null)
                            url = nonEmpty(acceptor.getURL());
                        break;
                    }
                }
            }
        }
        // Fallback order: primary external URL, then default routing URL, then primary URL.
        Acceptor primary = holder.getPrimaryAcceptor();
        if (url == null && primary != null)
            url = nonEmpty(primary.getExternalURL());
        if (url == null)
            url = nonEmpty(holder.getDefaultRoutingURL());
        if (url == null && primary != null)
            url = nonEmpty(primary.getURL());
        return url;
    }

    private static String nonEmpty(String s)
    {
        // A string of only whitespace counts as empty. A non-empty string is returned untrimmed.
        return (s == null || s.trim().length() == 0) ? null : s;
    }
}
