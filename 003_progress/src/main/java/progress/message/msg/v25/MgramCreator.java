/*
 * Converts mgrams between Java objects and their version 25 wire and storage formats, and builds
 * the control mgrams that the messaging layer sends. A static initializer prepares header, payload
 * and mgram templates; builders copy or clone these, or build a fresh mgram and set its type,
 * channel and body. initializeConverter must run before reading or writing, because it loads the
 * security context, secure streams, message protection and listener that createMgram, deliver and
 * secureDeliver pass along. Operation mgrams carry child mgrams: every writer sends an int count
 * and then each child through the same method, and every reader reads the count and then the
 * children. Broker-only mgrams are built by a broker creator loaded by class name, if one is
 * present.
 */
package progress.message.msg.v25;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import progress.message.msg.IFailoverStatusNotificationHandle;
import progress.message.msg.IIDRHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.IMgramConverterHandle;
import progress.message.msg.IMgramStatusListener;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramDeliveryContext;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.xa.XidImpl;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.ESecurityInvalidLogistics;
import progress.message.zclient.FastVector;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;
import progress.message.zclient.ISecureOutputStream;
import progress.message.zclient.IStateEvent;
import progress.message.zclient.SecurityLogic;

/**
 * Holds per-connection security state set by initializeConverter, together with class-wide
 * templates that all instances share. Builders that use templates copy the arrays or clone the
 * mgram first, so the templates themselves are never changed after the static initializer
 * finishes.
 */
public class MgramCreator extends DebugObject implements IMgramConverter
{
    /**
     * Built as a guaranteed mgram with type 3 and priority 11 in the static initializer.
     */
    private static Mgram       m_guarAckMgram;
    /**
     * Static header template for acks, with type 3 and priority 11 already set. buildAck copies it
     * before setting the channel and flags.
     */
    private static byte[]      m_ackStaticHeader;
    /**
     * Dynamic header template for acks whose message length is AckPayload.ACK_PAYLOAD_LENGTH.
     * buildAck copies it and then overwrites the length with the real payload length.
     */
    private static byte[]      m_ackDynamicHeader;
    /**
     * Static header template for flow control mgrams: type 6, priority 12 and request-reply type
     * RRS_SEND.
     */
    private static byte[]      m_flowControlStaticHeader;
    /**
     * Dynamic header template whose message length is FlowControlPayload.FLOW_CONTROL_PAYLOAD_LEN.
     */
    private static byte[]      m_flowControlDynamicHeader;
    /**
     * Serialized default FlowControlPayload. buildFlowControlMgram copies it and sets only the
     * minimum priority in the copy.
     */
    private static byte[]      m_flowControlPayload;

    /**
     * Ping request template (type 0, priority 12, RRS_REQUEST, no reply-to address), cloned by
     * buildPingRequest.
     */
    private static Mgram       m_pingRequest;
    /**
     * Ping reply template matching the request template except for RRS_REPLY, cloned by
     * buildPingReply.
     */
    private static Mgram       m_pingReply;
    private static Mgram       m_flowControl;

    /**
     * Body size used by buildTxnRequest: 2 (chained flag) + 4 (tracking) + 4 (tid) + 8 (client id)
     * = 18.
     */
    private static int TXN_REQUEST_BODY_LENGTH = 18;
    /**
     * Body size used by buildTxnReply: 2 (status) + 4 (tracking) + 4 (next tid) = 10.
     */
    private static int TXN_REPLY_BODY_LENGTH = 10;

    /**
     * Stays null when the broker class cannot be loaded or instantiated. In that case every
     * broker-only builder throws EAssertFailure, and getPayloadObject skips its broker lookup.
     */
    private static IBrokerMgramCreator m_brokerMgramCreator = null;

    /**
     * Secure input stream that createMgram passes to Mgram when decoding.
     */
    private ISecureInputStream         m_sis                = null;
    /**
     * Secure output stream that the deliver paths pass down to the mgram writers.
     */
    private ISecureOutputStream        m_sos                = null;
    private ClientSecurityContext      m_csc                = null;
    private IMessageProtection         m_mp                 = null;
    private IMgramStatusListener       m_listener           = null;
    /**
     * When true, Mgram.createMgram is asked to apply its TTE/TTL conversion while decoding.
     */
    private boolean                    m_isTTEttlConvert    = false;
    /**
     * Reset at the start of every createMgram call, including the recursive calls that read the
     * children of an operation mgram.
     */
    private StreamUtilCounter          m_counter            = null;
    /**
     * Buffer for the encrypted message key. It is allocated on the first message-key delivery and
     * reused by later calls on this instance.
     */
    private byte[]                     m_encryptedMessageKey= null;
    /**
     * When true, createMgram(byte, InputStream) decodes with Mgram.createMgramNonSecure and skips
     * the security objects.
     */
    private boolean                    m_ignoreEncryption   = false;

    static
    {
        // ACK Mgram
        m_guarAckMgram = null;

        // The ack header arrays are built once here and then treated as read-only, because
        // buildAck copies them before it changes the channel, length or flags.
        m_ackStaticHeader  = StaticHeader.getDefaultByteArray();
        {
            // The header is created without an owning mgram because only its byte form is kept.
            DynamicHeader dh = new DefaultDynamicHeader(null);
            dh.setMessageLength(AckPayload.ACK_PAYLOAD_LENGTH);
            m_ackDynamicHeader = dh.toByteArray();
        }
        StaticHeader.setType((byte)3, m_ackStaticHeader);
        StaticHeader.setPriority((byte)11, m_ackStaticHeader);

        m_guarAckMgram = new Mgram(false);
        m_guarAckMgram.setStaticHeader(StaticHeader.getDefaultByteArray());
        m_guarAckMgram.setDynamicHeader( new DefaultDynamicHeader(m_guarAckMgram));
        m_guarAckMgram.setPayload(new AckPayload(m_guarAckMgram));
        m_guarAckMgram.setGuarenteed(0L);
        m_guarAckMgram.setType((byte)3);
        m_guarAckMgram.setPriority((byte)11);
        // sync is called after the header fields are set so the mgram's encoded state matches
        // them.
        m_guarAckMgram.sync();

        // Ping request Mgram
        m_pingRequest = new Mgram(false);
        m_pingRequest.setStaticHeader(StaticHeader.getDefaultByteArray());
        DynamicHeader dh1 = new DefaultDynamicHeader(m_pingRequest);
        m_pingRequest.setDynamicHeader(dh1);

        DefaultPayload payload = new DefaultPayload(m_pingRequest);
        payload.setReplyToAddressFormat(Mgram.AF_NONE);
        m_pingRequest.setPayload(payload);
        m_pingRequest.setType((byte)0);
        m_pingRequest.setPriority((byte)12);
        m_pingRequest.setRequestReplyType(Mgram.RRS_REQUEST);
        // Syncing the template before any clone lets each cloned ping start from encoded headers,
        // so only the channel and body need setting.
        m_pingRequest.sync();

        m_pingReply = new Mgram(false);
        m_pingReply.setStaticHeader(StaticHeader.getDefaultByteArray());
        m_pingReply.setDynamicHeader( new DefaultDynamicHeader(m_pingReply));

        DefaultPayload payload1 = new DefaultPayload(m_pingReply);
        payload1.setReplyToAddressFormat(Mgram.AF_NONE);
        m_pingReply.setPayload(payload1);

        // Ping reply Mgram
        m_pingReply.setType((byte)0);
        m_pingReply.setPriority((byte)12);
        m_pingReply.setRequestReplyType(Mgram.RRS_REPLY);
        m_pingReply.sync();

        // FlowControl Mgram
        m_flowControl = new Mgram(false);

        m_flowControlStaticHeader  = StaticHeader.getDefaultByteArray();
        {
            DynamicHeader dh = new DefaultDynamicHeader(null);
            dh.setMessageLength(FlowControlPayload.FLOW_CONTROL_PAYLOAD_LEN);
            m_flowControlDynamicHeader = dh.toByteArray();
        }
        StaticHeader.setType((byte)6, m_flowControlStaticHeader);
        StaticHeader.setPriority((byte)12, m_flowControlStaticHeader);
        StaticHeader.setRequestReplyType(Mgram.RRS_SEND,
                                         m_flowControlStaticHeader);
        // The payload is encoded once from a default FlowControlPayload that has no owning mgram.
        m_flowControlPayload = new FlowControlPayload(null).toByteArray();

        {
            //Check if a subclass has been set up
            try
            {
                // Loaded reflectively so this class still works when the broker implementation is
                // absent. Any failure is swallowed and leaves m_brokerMgramCreator null.
                Class brokerCreator = Class.forName("progress.message.msg.v25.broker.MgramCreator");
                m_brokerMgramCreator = (IBrokerMgramCreator) brokerCreator.newInstance();
            }
            catch (Exception e)
            {
            }

        }

    }

    public MgramCreator()
    {
        super("MgramCreator");
    }

    @Override
    public void initializeConverter(Hashtable properties)
    {
        m_csc = (ClientSecurityContext) properties.get(MgramConstants.CLIENT_SECURITY_CONTEXT);
        m_sis = (ISecureInputStream) properties.get(MgramConstants.SECURE_INPUT_STREAM);
        m_sos = (ISecureOutputStream) properties.get(MgramConstants.SECURE_OUTPUT_STREAM);
        m_mp = (IMessageProtection) properties.get(MgramConstants.MESSAGE_PROTECTION);
        m_listener = (IMgramStatusListener) properties.get(MgramConstants.MGRAM_STATUS_LISTENER);

        Boolean tteTTL = (Boolean) properties.get(MgramConstants.TTE_TTL_CONVERT);
        if (tteTTL != null)
        {
            m_isTTEttlConvert = tteTTL.booleanValue();
        }
        Boolean ignoreEncryption = (Boolean)properties.get(MgramConstants.IGNORE_SECURITY);
        if (ignoreEncryption != null)
        {
            m_ignoreEncryption = ignoreEncryption.booleanValue();
        }
        m_counter = new StreamUtilCounter(true);
    }


    @Override
    public IMgram createMgram(InputStream is) throws IOException, EMgramVersionMismatch,
                                             EMgramFormatError
    {

        if (m_counter != null)
        {
            m_counter.resetCounter();
        }
        // This variant does not check m_ignoreEncryption; it always uses the secure decoding path.
        IMgram m = Mgram.createMgram(is, m_sis, m_mp, m_csc,
                                     m_listener, m_counter, m_isTTEttlConvert);
        if (m.supportsOperationHandle())
        {
            int size = StreamUtil.readInt(is);
            for (int count = 0; count < size; ++count)
            {
                IMgram payload = createMgram(is);
                m.getOperationHandle().addMgram(payload);
            }
        }
        return m;
    }

    @Override
    public IMgram createMgram(byte version, InputStream is) throws IOException,
            EMgramVersionMismatch, EMgramFormatError
    {
        if (m_counter != null)
        {
            m_counter.resetCounter();
        }
        IMgram m;
        if (!m_ignoreEncryption)
        {
            m = Mgram.createMgram(version, is, m_sis, m_mp, m_csc, m_listener, m_counter,
                                  m_isTTEttlConvert);
        }
        else
        {
            m = Mgram.createMgramNonSecure(version, is, m_listener, m_counter, m_isTTEttlConvert);
        }
        // As in createMgram(InputStream), the children of an operation mgram follow it; each
        // carries its own version byte, so it is read with version -1.
        if (m.supportsOperationHandle())
        {
            int size = StreamUtil.readInt(is);
            for (int count = 0; count < size; ++count)
            {
                IMgram payload = createMgram((byte) -1, is);
                m.getOperationHandle().addMgram(payload);
            }
        }
        return m;
    }


    private void writeMgramToNetworkStream(IMgram m,
                                       OutputStream os) throws IOException
    {
        m.writeMgramToNetworkStream(os, m_csc, m_sos, m_mp, null);
    }

    @Override
    public void deliver(IMgram m,
                        OutputStream os) throws IOException
    {
        deliver(m, -1, os, null);
    }

    @Override
    public void deliver(IMgram mParam, int channel,
                        OutputStream os, MgramDeliveryContext ctx) throws IOException
    {
        IMgram m = mParam;
        m.writeMgramToNetworkStream(os, channel, m_csc, m_sos, m_mp, ctx);
        if (m.supportsOperationHandle())
        {
            LinkedList ll = m.getOperationHandle().getMgramList();
            if (ll != null)
            {
                StreamUtil.writeInt(ll.size(),os);
                for (int count = 0; count < ll.size(); ++count)
                {
                    // The loop variable is reused for the child; the parent has already been fully
                    // written, so no later step reads it.
                    m = (IMgram)ll.get(count);
                     deliver(m, channel, os, null);
                }
            }
            else
            {
                StreamUtil.writeInt(0, os);
            }
        }
    }


    @Override
    public void secureDeliver(IMgram m, int channel, ClientSecurityContext csc,  
                    OutputStream os, MgramDeliveryContext ctx ) throws IOException
    {
        // Message key protected mgrams, session key protected mgrams, and everything else
        // are each written out in their own way.

        if ( m.isSecure() && (SecurityLogic.isMKeyMacHeader(m.getSecurity()) ||
             SecurityLogic.isMKeyDigest(m.getSecurity())) )
        {
            messageKeySlicedDelivery(m, channel, csc, os);
        }
        else if ( m.isSecure() && (SecurityLogic.isSKeyDigest(m.getSecurity()) ||
                  SecurityLogic.isSKeyEncryption(m.getSecurity())) )
        {
            sessionKeySlicedDelivery(m, channel, csc, os);
        }
        else
        {
            m.writeMgramToNetworkStream(os, channel, csc, m_sos, m_mp, ctx);
            deliverSecureOperationPayloads(m, channel, csc, os);
        }
    }

    private void messageKeySlicedDelivery(IMgram m, int channel,
                                   ClientSecurityContext csc, OutputStream os)
        throws IOException
    {
        IMgramConverterHandle mch = m.getMgramConverterHandle();
        mch.recalculatePad(m_mp);
        if (m_encryptedMessageKey == null)
        {
            // The buffer length is the protection's output size for a key of the secret key
            // length, so the encrypted key fits.
            m_encryptedMessageKey = new byte[m_mp.getOutputSize(m_mp.getSecretKeyLength())];
        }
        m.getBrokerHandle().encryptMessageKey(m_encryptedMessageKey, m_mp);
        StaticHeader.writeToStream(os, mch.getInternalStaticHeader(), channel, true);
        mch.getInternalDynamicHeader().writeToStream(os, m_mp, m_encryptedMessageKey, null, null);
        mch.getInternalPayload().writeToStream(os);
        deliverSecureOperationPayloads(m, channel, csc, os);
    }

    private void deliverSecureOperationPayloads(IMgram mParam, int channel,
                                                ClientSecurityContext csc, OutputStream os) throws IOException
    {
        IMgram m = mParam;
        if (m.supportsOperationHandle())
        {
            LinkedList ll = m.getOperationHandle().getMgramList();
            if (ll != null)
            {
                StreamUtil.writeInt(ll.size(),os);
                for (int count = 0; count < ll.size(); ++count)
                {
                    m = (IMgram)ll.get(count);
                     secureDeliver(m, channel, csc, os, null);
                }
            }
            else
            {
                StreamUtil.writeInt(0, os);
            }
        }
    }

    private void sessionKeySlicedDelivery(IMgram m, int channel,
                                   ClientSecurityContext csc, OutputStream os)
        throws IOException
    {
        IMgramConverterHandle mch = m.getMgramConverterHandle();
        mch.recalculatePad(m_mp);
        byte[] mac = null;
        if (SecurityLogic.isSKeyDigest(m.getSecurity()))
        {
            mac = mch.calculateMac(csc.getDigestKey(), m_mp);
        }
        StaticHeader.writeToStream(os, mch.getInternalStaticHeader(), channel, true);
        mch.getInternalDynamicHeader().writeToStream(os, m_mp, null, mac, null);
        m.writePayloadToStream(os, m_sos);
        deliverSecureOperationPayloads(m, channel, csc, os);
    }

    @Override
    public IMgram unserialize(InputStream os, boolean tteTTLConvert) throws IOException
    {
        return unserialize(os);
    }

    public IMgram unserialize(InputStream is) throws IOException
    {
        IMgram m =  Mgram.unserialize(is);
        if (m.supportsOperationHandle())
        {
            int size = StreamUtil.readInt(is);
            for (int count = 0; count < size; ++count)
            {
                StreamUtil.readByte(is);
                IMgram payload = unserialize(is);
                m.getOperationHandle().addMgram(payload);
            }
        }
        return m;
    }

    @Override
    public void serialize(OutputStream os, IMgram m, boolean tteTTLConvert) throws IOException
    {
        serialize(os, m);
    }

    public void serialize(OutputStream os, IMgram m) throws IOException
    {
        m.getBrokerHandle().serialize(os, false);
        if (m.supportsOperationHandle())
        {
            IOperationHandle ioh = m.getOperationHandle();
            LinkedList ll = ioh.getMgramList();
            // When the list is null, a count of 0 is written, as deliver does, because
            // unserialize always reads a count for an operation mgram.
            if (ll != null)
            {
                int size = ll.size();
                StreamUtil.writeInt(size, os);
                for (int count = 0; count < size; ++count)
                {
                    IMgram payload = (IMgram)ll.get(count);
                    serialize(os, payload);
                }
            }
            else
            {
                StreamUtil.writeInt(0, os);
            }
        }
    }

	public void writeMgramToStreamNonSecure(OutputStream os, IMgram m, boolean tteTTLConvert) throws IOException
	{
	}

    /**
     * Builds an mgram directly from its encoded bytes with the Mgram(byte[]) constructor.
     */
    public IMgram createMgram(byte[] data) throws IOException, EMgramVersionMismatch,
                                          EMgramFormatError
    {
        return new Mgram(data);
    }

    public IMgram createMgram(boolean initialize)
    {
        return new Mgram(initialize);
    }

    /**
     * Convenience form that builds a non-guaranteed, non-transacted ack with ack tracking 0 and
     * tid 0.
     */
    public static IMgram buildAck(long tracking,
                                  long clientID,
                                  short err, int channel)
    {
        return buildAck(tracking, clientID, err, false, 0L, false, 0, channel);
    }

    public static IMgram buildAck(long msgTracking,
                                  long clientID,
                                  short err, boolean guaranteed,
                                  long ackTracking,
                                  boolean txn, int tid, int channel)
    {
        Mgram ack = null;
        ack = new Mgram(false);

        byte[] staticHeader = new byte[m_ackStaticHeader.length];
        System.arraycopy(m_ackStaticHeader, 0, staticHeader, 0, m_ackStaticHeader.length);
        byte[] dynamicHeader = new byte[m_ackDynamicHeader.length];
        System.arraycopy(m_ackDynamicHeader, 0, dynamicHeader, 0, m_ackDynamicHeader.length);
        StaticHeader.setChannel(channel, staticHeader);
        ack.setStaticHeader(staticHeader);
        ack.setDynamicHeaderCache(dynamicHeader);
        byte[] payload =
        AckPayload.createPayload(msgTracking, clientID,
                                 err, guaranteed, ackTracking,
                                 txn, tid);
        //Reset the payload length
        DefaultDynamicHeader.setMessageLength(payload.length, dynamicHeader);
        if (guaranteed)
        {
            StaticHeader.setGuarenteed(guaranteed, staticHeader);
        }
        if (txn)
        {
            StaticHeader.setTxn(txn, staticHeader);
        }
        ack.setPayloadCache(payload);

        return ack;
    }

    public IMgram buildQAck(long msgTracking,
                                  long clientID,
                                  short err, boolean guaranteed,
                                  long ackTracking,
                                  boolean txn, int tid, int channel)
    {
        IMgram ack = null;
        ack = buildAck(msgTracking, clientID, err, guaranteed, ackTracking, txn, tid, channel);
        ack.setType((byte)14);
        return ack;
    }

    public IMgram buildQueueGetRequestMgram(boolean secure, int channel, short receiveType,
                                            int prefetchCount, String subject)
    {
      Mgram qGetRequestMgram = new Mgram(true);

      qGetRequestMgram.setType((byte)13);

      qGetRequestMgram.setChannel(channel);

      qGetRequestMgram.setSubject(subject, 3);

      byte[] body = new byte[2 + 4];
      int p = 0;

      ArrayUtil.writeShort(body, p, receiveType); p += 2;
      ArrayUtil.writeInt(body, p, prefetchCount);
      qGetRequestMgram.setBody(body);
      if (secure)
      {
        qGetRequestMgram.setMgramSecure(null);
        qGetRequestMgram.setSecurityAttribute((byte)0);
      }

      qGetRequestMgram.sync();

      return qGetRequestMgram;
    }

    public IMgram buildQueueOpenRemoteReceiverMgram(boolean secure, int channel,
                                                    String subject, String msgSelector)
    {
      Mgram qOpenRemoteReceiverMgram = new Mgram(true);

      qOpenRemoteReceiverMgram.setType((byte)30);

      return updateAndSync(qOpenRemoteReceiverMgram, channel, subject, msgSelector, secure);
    }



    public IMgram buildQueueCloseRemoteReceiverMgram(boolean secure, int channel,
                                                     String subject, String msgSelector)
    {
      Mgram qCloseRemoteReceiverMgram = new Mgram(true);

      qCloseRemoteReceiverMgram.setType((byte)31);

      return updateAndSync(qCloseRemoteReceiverMgram, channel, subject, msgSelector, secure);
    }

    private Mgram updateAndSync(Mgram qCloseRemoteReceiverMgram, int channel, String subject,
                                String msgSelector, boolean secure)
    {
      qCloseRemoteReceiverMgram.setChannel(channel);
      qCloseRemoteReceiverMgram.setSubject(subject, 3);

      qCloseRemoteReceiverMgram.setRouteLimit(1);

      byte[] body = null;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      try
      {
        // A null selector is written as an empty string
        StreamUtil.writeUTF(msgSelector == null ? "" : msgSelector, baos);
      }
      catch (IOException ioe)
      {
        // The exception is only printed. The body is then whatever the stream holds, and the mgram
        // is still built and returned.
        ioe.printStackTrace();
      }
      body = baos.toByteArray();

      qCloseRemoteReceiverMgram.setBody(body);
      if (secure)
      {
        qCloseRemoteReceiverMgram.setMgramSecure(null);
        qCloseRemoteReceiverMgram.setSecurityAttribute((byte)0);
      }

      qCloseRemoteReceiverMgram.sync();
      return qCloseRemoteReceiverMgram;
    }

    public IMgram buildPingRequest(byte[] payload, int channel)
    {
        IMgram ping = null;
        try
        {
           ping = (IMgram)m_pingRequest.clone();
        }
        catch (CloneNotSupportedException e)
        {
        }
        ping.setChannel(channel);
        ping.setBody(payload);
        return ping;
    }

    public IMgram buildPingReply(IMgram m)
    {
        IMgram ping = null;
        try
        {
           ping = (IMgram)m_pingReply.clone();
        }
        catch (CloneNotSupportedException e)
        {
        }
        ping.setChannel(m.getChannel());
        ping.setBody(m.getRawBody());
        return ping;
    }

    public IMgram buildDisconnectRequest(int channel, boolean forceDisconnect)
    {
        Mgram disconnect = new Mgram(true);
        disconnect.setType((byte)7);
        disconnect.setPriority((byte)0);
        disconnect.setRequestReplyType(Mgram.RRS_REQUEST);
        disconnect.setChannel(channel);
        disconnect.setReplyToAddressFormat(Mgram.AF_NONE);
        byte[] body = new byte[1];
        body[0] = (byte) (forceDisconnect ? 1 : 0);
        disconnect.setBody(body);

        return disconnect;
    }

    public IMgram buildFlowControlMgram(byte minPriority, int channel)
    {
        Mgram flowControl = new Mgram(false);
        //Copy the static payload and modify
        byte[] flowControlPayload = new byte[m_flowControlPayload.length];
        System.arraycopy(m_flowControlPayload, 0, flowControlPayload,
                        0, m_flowControlPayload.length);
        byte[] flowControlDynamicHeader = new byte[m_flowControlDynamicHeader.length];
        System.arraycopy(m_flowControlDynamicHeader,
                         0,
                         flowControlDynamicHeader, 0,
                         m_flowControlDynamicHeader.length);
        byte[] flowControlStaticHeader = new byte[m_flowControlStaticHeader.length];
        System.arraycopy(m_flowControlStaticHeader,
                         0,
                         flowControlStaticHeader, 0, m_flowControlStaticHeader.length);
        FlowControlPayload.setMinPriority(minPriority, flowControlPayload);
        StaticHeader.setChannel(channel, flowControlStaticHeader);
        flowControl.setStaticHeader(flowControlStaticHeader);
        flowControl.setDynamicHeaderCache(flowControlDynamicHeader);
        flowControl.setPayloadCache(flowControlPayload);

        return flowControl;
    }


    public IMgram buildVersionMgram(int channel, byte version)
    {
        Mgram versionMgram = new Mgram(true);
        versionMgram.setType((byte)4);
        versionMgram.setVersion(version);
        versionMgram.setChannel(channel);
        versionMgram.setPostV22();
        return versionMgram;
    }

    public IMgram buildVersionMgram(int channel, byte version, byte sessionVer)
    {
        Mgram versionMgram = new Mgram(true);
        versionMgram.setType((byte)4);
        versionMgram.setVersion(version);
        versionMgram.setChannel(channel);
        versionMgram.setPostV22();
        versionMgram.setSessionVer(sessionVer);
        return versionMgram;
    }

    public IMgram buildConnectMgram(byte[] payload, int channel)
    {
        Mgram connectMgram = new Mgram(true);
        connectMgram.setType((byte)1);
        connectMgram.setRequestReplyType(Mgram.RRS_SEND);
        connectMgram.setChannel(channel);
        connectMgram.setBody(payload);
        return connectMgram;
    }

    public IMgram buildErrorMgram(int errcode, int errinfo, IMgram m, int channel)
    {
        Mgram error = new Mgram(false);
        error.setStaticHeader(StaticHeader.getDefaultByteArray());
        error.setDynamicHeader(new DefaultDynamicHeader(error));
        error.setPayload(new ErrorPayload(error));
        if ((m != null) && m.hasID())
            error.setID(m.getID());
        error.setType((byte)-1);
        error.setChannel(channel);
        error.getErrorHandle().setErrCode(errcode);
        error.getErrorHandle().setErrInfo(errinfo);
        return error;
    }

    public IMgram buildTxnRequest(boolean chained, int tid, int tracking, long clientId, int channel)
    {
        Mgram txnRequest = new Mgram(true);
        txnRequest.setType((byte)8);
        txnRequest.setRequestReplyType(Mgram.RRS_SEND);
        txnRequest.setPriority((byte)0);
        txnRequest.setChannel(channel);
        byte[] body = new byte[TXN_REQUEST_BODY_LENGTH];
        int p = 0;
        p = writeShortIntLong(body, chained, clientId, p, tid, tracking);

        txnRequest.setBody(body);
        return txnRequest;
    }

    public IMgram buildTxnReply(short status, int nextTid, int tracking, int channel)
    {
        Mgram txnReply = new Mgram(true);
        txnReply.setType((byte)8);
        txnReply.setRequestReplyType(Mgram.RRS_REPLY);
        txnReply.setPriority((byte)10);
        txnReply.setChannel(channel);
        byte[] body = new byte[TXN_REPLY_BODY_LENGTH];
        int p = 0;
        ArrayUtil.writeShort(body, p, status);
        p += 2;
        ArrayUtil.writeInt(body, p, tracking);
        p += 4;
        ArrayUtil.writeInt(body, p, nextTid);
        p += 4;
        txnReply.setBody(body);
        return txnReply;
    }

    /**
     * Method buildExtendedTxnRequest.
     * builds an Extended Txn Request from the given parameters
     * @param chained - whether to chain request to a transaction
     * @param tid - transaction ID
     * @param tracking - message tracking ID
     * @param clientId - requesting client id
     * @param channel - channel to send request to
     * @param xid - XID of request
     * @param op - op associated with XA method
     * @return the Txn request
     */
    public IMgram buildExtendedTxnRequest(boolean chained, int tid, int tracking, long clientId, int channel, XidImpl xid, int op)
    {
        Mgram txnRequest = new Mgram(true);
        txnRequest.setType((byte)26);
        txnRequest.setRequestReplyType(Mgram.RRS_SEND);
        txnRequest.setPriority((byte)0);
        txnRequest.setChannel(channel);
        // 4 (op) + 2 (chained) + 4 (tracking) + 4 (tid) + 8 (client id) + the XID's own memory
        // size.
        int EXTENDED_TXN_REQUEST_BODY_LENGTH =       4 +
                                                     2 +
                                                     4 +
                                                     4 +
                                                     8 +
                                                     xid.getMemorySize();

        byte[] body = new byte[EXTENDED_TXN_REQUEST_BODY_LENGTH];
        int p = 0;
        //op
        ArrayUtil.writeInt(body, p, op);
        p += 4;
        //chain flag, tracking, tid, clientid
        p = writeShortIntLong(body, chained, clientId, p, tid, tracking);
        // Adding the client id's 8 bytes gives 22, where the XID body begins.
        p += 8;
        //xid
        xid.writebody(body,p);
        txnRequest.setBody(body);

        return txnRequest;
    }

    // Returns the offset of the client id, not the offset past it
    private static int writeShortIntLong(byte[] body, boolean chained, long clientId, int pParam,
                                         int tid, int tracking)
    {
        int p = pParam;
        ArrayUtil.writeShort(body, p, (short)(chained?1:0));
        p += 2;
        ArrayUtil.writeInt(body, p, tracking);
        p += 4;
        ArrayUtil.writeInt(body, p, tid);
        p += 4;
        ArrayUtil.writeLong(body, p, clientId);
        return p;
    }

    public IMgram buildGRConvertMgram(long code, long clientid, int channel, long token)
    {
        if (m_brokerMgramCreator != null)
        {
            return m_brokerMgramCreator.buildGRConvertMgram(code, clientid, channel, token);
        }
        else
        {
            throw new EAssertFailure("Cannot create GR convert mgram without broker");
        }
    }

    public IMgram buildFailoverStatusNotification(int state, String[] redundantURLs)
    {
        Mgram status = new Mgram(true);
        status.setType((byte)21);
        status.setPriority((byte)10);
        status.setChannel(0);
        status.setRouteLimit(1);
        status.setMgramNonSecure();
        status.setPayload(new FailoverStatusNotificationPayload(status));
        IFailoverStatusNotificationHandle handle = status.getFailoverStatusNotificationHandle();
        handle.setState(state);
        handle.setRedundantURLs(redundantURLs);
        status.sync();
        return status;
    }

    public IMgram buildOperationMgram(int operationType)
    {
        Mgram operation = new Mgram(true);
        operation.setType((byte)25);
        operation.getOperationHandle().setOperationType(operationType);
        return operation;
    }

    public IMgram buildIDRAckMgram()
    {
        Mgram m = initMGram();
        IIDRHandle handle = m.getIDRHandle();
        handle.setSubType((byte)3);
        m.sync();
        return m;
    }

    public List buildIDRMgramList(boolean isRequest, boolean needsResponseOnLast,
                                  boolean senderHasDoubt, List dnrPubSub, List dnrPTP, List ugaPubSub, List ugaPTP)
    {
        Vector l = new Vector();
        byte subType = (isRequest ? (byte)1 :
                       (byte)2);

        //send all of the lists, in one message
        Mgram m = initMGram();
        IIDRHandle handle = m.getIDRHandle();
        handle.setSubType(subType);
        handle.setMore(false);
        handle.setSenderHasDoubt(senderHasDoubt);
        handle.setResponseRequired(needsResponseOnLast);
        handle.setDNRPTP(dnrPTP);
        handle.setDNRPubSub(dnrPubSub);
        handle.setUGAPTP(ugaPTP);
        handle.setUGAPubSub(ugaPubSub);

        m.sync();
        l.add(m);

        return l;
}

    private static Mgram initMGram()
    {
        Mgram m = new Mgram(true);
        m.setType((byte)23);
        m.setPriority((byte)10);
        m.setRouteLimit(1);
        m.setMgramNonSecure();
        m.setPayload(new IDRPayload(m));
        return m;
    }

	public IMgram buildFirstMessageNotification(long clientID)
	{
		IMgram m = buildOperationMgram(1);
		try
		{
			m.getPayloadOutputStreamHandle().writeLong(clientID);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		return m;
	}

    public IMgram buildDeliveryFinished(long clientID)
    {
        IMgram m = buildOperationMgram(21);
        try
        {
            m.getPayloadOutputStreamHandle().writeLong(clientID);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        return m;
    }

    public IMgram buildLastMessageNotification(long clientID)
    {
        IMgram m = buildOperationMgram(2);
        try
        {
            m.getPayloadOutputStreamHandle().writeLong(clientID);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        return m;
    }


	public IMgram buildSingleTargetMessage(long clientID, IMgram msg)
	{
		if (DEBUG) debug("building single target op mgram");

		IMgram m = buildOperationMgram(3);
		try
		{
			m.getPayloadOutputStreamHandle().writeLong(clientID);
			m.getOperationHandle().addMgram(msg);

			m.setPriority(msg.getPriority());
            		m.setDiscardable(msg.isDiscardable());
            		m.setTTE(msg.getTTE());
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		return m;
	}


    public IMgram buildLBSTargetMessage(IMgram m, FastVector targets)
    {
		if (DEBUG) debug("building LBS op mgram");

		// The first entry holds the number of client IDs that follow it
		int hops = ((Integer)targets.m_data[0]).intValue();

		IMgram wrapper = buildOperationMgram(((hops == 1) ?
                                              13 :
											  14));
		DataOutput out = wrapper.getPayloadOutputStreamHandle();

        // Copy header attributes from the wrapped mgram
        wrapper.setRouteLimit(m.getRouteLimit());
        wrapper.setPriority(m.getPriority());
        wrapper.setDiscardable(m.isDiscardable());
  		wrapper.setTTE(m.getTTE());
    	if (m.isGuarenteed()) {
            wrapper.setGuarenteed(m.getGuarenteedTrackingNum());
        }
        
    	if (m.isSecure()) {

            // The wrapper gets m's protection and a security attribute built from m's public
            // attributes with a first argument of 4. An invalid combination is rethrown as
            // EAssertFailure.
            wrapper.setMgramSecure(m.getMessageProtection());

            try {
    		    wrapper.setSecurityAttribute(SecurityLogic.AttribsFromPublic((byte)4,
                                                                             SecurityLogic.getPubAttr(m.getSecurity())));
            }
            catch (ESecurityInvalidLogistics il) {
                throw new EAssertFailure(il.getMessage());
            }
         }

        try {

	    	out.writeInt(hops);
	    	for (int i = 1; i <= hops; ++i) {
	    		//clientIDs
    			out.writeLong(((Long)targets.m_data[i]).longValue());
            }
	    	// number of remaining entries
	    	out.writeInt(targets.m_count - (++hops));
	    		//queuenames
	    	for (int j = hops; j < targets.m_count; ++j) {
    			out.writeUTF((String)targets.m_data[j]);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		// m is added as the only child after the payload is written, so serialize and deliver emit
		// it after the wrapper.
		wrapper.getOperationHandle().addMgram(m);
		return wrapper;
	}

	public IMgram buildDisconnectReply(int channel, boolean reject)
	{
	    if (m_brokerMgramCreator != null)
	    {
	        return m_brokerMgramCreator.buildDisconnectReply(channel, reject);
	    }
	    else
	    {
	        throw new EAssertFailure("Cannot create DisconnectReply without broker");
	    }
	}

	public IMgram buildTxnEOFMarker()
	{
        if (m_brokerMgramCreator != null)
        {
            return m_brokerMgramCreator.buildTxnEOFMarker();
        }
        else
        {
            throw new EAssertFailure("Cannot create TxnEOFMarker without broker");
        }
	}

    public IMgram buildRemoteRestorePhasesDoneMgram(long clientID)
    {
		IMgram m = buildOperationMgram(20);
		try
		{
			m.getPayloadOutputStreamHandle().writeLong(clientID);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		return m;
    }

	public IMgram buildResumeMgram(int channel, byte[] utfDestination, int utfLength, boolean routing)
	{
	    if (m_brokerMgramCreator != null)
        {
            return m_brokerMgramCreator.buildResumeMgram(channel, utfDestination, utfLength, routing);
        }
        else
        {
            throw new EAssertFailure("Cannot create Resume without broker");
        }
	}

	public IMgram buildBlockMgram(int channel, byte[] utfDestination, int utfLength, boolean routing)
	{
	    if (m_brokerMgramCreator != null)
        {
            return m_brokerMgramCreator.buildBlockMgram(channel, utfDestination, utfLength, routing);
        }
        else
        {
            throw new EAssertFailure("Cannot create Block without broker");
        }
	}

	public IMgram buildNack(long tracking, int channel)
	{
	    if (m_brokerMgramCreator != null)
        {
            return m_brokerMgramCreator.buildNack(tracking, channel);
        }
        else
        {
            throw new EAssertFailure("Cannot create Nack without broker");
        }
	}

	public IMgram buildRouteRequest(int channel, int requestType, long requestTime,
                                    int infoCount, byte[] routeInfo)
	{
        if (m_brokerMgramCreator != null)
        {
            return m_brokerMgramCreator.buildRouteRequest(channel, requestType, requestTime,
                                                                 infoCount, routeInfo);
        }
        else
        {
            throw new EAssertFailure("Cannot create Route Request without broker");
        }
	}

	public IMgram buildIBConvertMgram(long token, int channel)
	{
        if (m_brokerMgramCreator != null)
        {
            return m_brokerMgramCreator.buildIBConvertMgram(token, channel);
        }
        else
        {
            throw new EAssertFailure("Cannot create IB Convert without broker");
        }
	}

	public IMgram buildStateEventMgram(IStateEvent event, boolean tteTTLConvert)
	{
	    if (m_brokerMgramCreator != null)
        {
            return m_brokerMgramCreator.buildStateEventMgram(event, tteTTLConvert);
        }
        else
        {
            throw new EAssertFailure("Cannot create StateEvent without broker");
        }
	}

	public static Payload getPayloadObject(byte type, Mgram m)
	{
	    Payload result = null;
		switch (type)
		{
		    case 3:
		    case 14:
                result = new AckPayload(m);
                break;
		    case -1:
                result = new ErrorPayload(m);
		        break;
		    case 4:
		        // version mgrams carry no payload object
		        return null;
            case 23:
                result = new IDRPayload(m);
                break;
            case 6:
                result = new FlowControlPayload(m);
                break;
            case 18:
            case 19:
                result = new QueueFlowControlPayload(m);
                break;

            case 21:
                result = new FailoverStatusNotificationPayload(m);
                break;
			case 20:
				result = new NackPayload(m);
				break;
		}

        if (result == null && m_brokerMgramCreator != null)
        {
            result = m_brokerMgramCreator.getPayloadObject(type, m);
        }
        if (result == null)
        {
            result = new DefaultPayload(m);
        }
	    return result;
	}

    @Override
    public byte getVersion()
    {
        return 25;
    }
}
