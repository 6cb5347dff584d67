package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import progress.message.msg.IAckHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.IMgramStatusListener;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramDeliveryContext;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;
import progress.message.zclient.prAccessor;

/**
 * Factory class for creation of Z-Mgrams.
 *
 * This class is used to create the various [version + type] specific mgrams
 * as well as the convenience APIs used to build specific mgrams.
 *
 */
public class MgramCreator implements IMgramConverter
{
    /** Prebuilt responses for efficiency */
    private static Mgram m_ackMgram             = null;
    /**
     * These templates are built once when the class loads; the builders clone them rather than
     * change them, so they are shared across threads.
     */
    private static Mgram m_guarAckMgram         = null;
    private static Mgram m_pingRequest          = null;
    private static Mgram m_pingReply            = null;
    private static Mgram m_flowControl          = null;

    /**
     * 18 bytes: a 2-byte chained flag, a 4-byte tracking number, a 4-byte tid and an 8-byte client
     * id (2+4+4+8).
     */
    private static int TXN_REQUEST_BODY_LENGTH  = 18;

    private byte[] m_buffer                              = null;
    private ISecureInputStream m_sis                     = null;
    private ClientSecurityContext m_csc                  = null;
    private IMessageProtection m_mp                      = null;
    private IMgramStatusListener m_listener              = null;
    private boolean m_isTTEttlConvert                    = false;

    /**
     * Each template is synced after setup so its headers carry the correct lengths before any
     * clone is taken.
     */
    static
    {
        /* Ack */
        m_ackMgram = createMgram();
        m_ackMgram.setPayload(new AckPayload(m_ackMgram));
        m_ackMgram.setType((byte) 3);
        m_ackMgram.setPriority((byte) 11);
        m_ackMgram.sync();

        /* Guaranteed Ack */
        m_guarAckMgram = createMgram();
        m_guarAckMgram.setPayload(new AckPayload(m_guarAckMgram));
        // Starts with a guaranteed tracking number of 0; buildAck replaces it with the real ack
        // tracking number.
        m_guarAckMgram.setGuarenteed(0);
        m_guarAckMgram.setType((byte) 3);
        m_guarAckMgram.setPriority((byte) 11);
        m_guarAckMgram.sync();

        /* Ping Request */
        m_pingRequest = createAndPopulateMgram();
        m_pingRequest.setRequestReplyType(Mgram.RRS_REQUEST);
        m_pingRequest.sync();

        /* Ping Reply */
        m_pingReply = createAndPopulateMgram();
        m_pingReply.setRequestReplyType(Mgram.RRS_REPLY);
        m_pingReply.sync();

        /* F/C */
        m_flowControl = createMgram();
        m_flowControl.setPayload(new FlowControlPayload(m_flowControl));
        m_flowControl.setType((byte) 6);
        m_flowControl.setPriority((byte) 12);
        m_flowControl.setRequestReplyType(Mgram.RRS_SEND);
        m_flowControl.sync();
    }

    /** Configure this converter from the given properties. */
    public void initializeConverter(Hashtable properties)
    {
        // A property that is missing leaves the field null; only the TTE/TTL flag keeps its
        // default of false when absent.
        m_csc           = (ClientSecurityContext)properties.get(MgramConstants.CLIENT_SECURITY_CONTEXT);
        m_sis           = (ISecureInputStream)properties.get(MgramConstants.SECURE_INPUT_STREAM);
        m_mp            = (IMessageProtection)properties.get(MgramConstants.MESSAGE_PROTECTION);
        m_listener      = (IMgramStatusListener)properties.get(MgramConstants.MGRAM_STATUS_LISTENER);
        Boolean tteTTL  = (Boolean)properties.get(MgramConstants.TTE_TTL_CONVERT);
        if(tteTTL != null)
            m_isTTEttlConvert = tteTTL.booleanValue();
    }

    /**
     * create a zclient m based on a stream
     *
     * @param   ms Stream over tcp/ssl
     * @return   returns a inherited zclient m
     * @exception   IOException
     * @exception EMgramVersionMismatch can be handled by requiring client to resend the mgram.
     */
    public IMgram createMgram(InputStream ms) throws IOException, EMgramVersionMismatch,EMgramFormatError
    {
        // m_buffer is never assigned in this class, so it is always passed as null.
        return Mgram.createMgram(ms,
            m_buffer,
            m_sis,
            m_mp,
            m_csc,
            m_isTTEttlConvert);
    }

    public IMgram createMgram(byte version,InputStream ms) throws IOException, EMgramVersionMismatch,EMgramFormatError
    {
        // This overload always returns null, whatever the version or stream.
        return null;
    }

    public void secureDeliver(IMgram m,
                              int socketHandle,
                              ClientSecurityContext csc,
                              java.io.OutputStream dos,
                              MgramDeliveryContext dcxt)
        throws java.io.IOException
    {
        return;
    }

    public void deliver(IMgram zm,
                        int socketHandle,
                        java.io.OutputStream dos,
                        MgramDeliveryContext dcxt)
        throws java.io.IOException
    {
        return;
    }

    public void deliver(IMgram m,
                        java.io.OutputStream dos)
        throws java.io.IOException
    {
        return;
    }

    /**
     * create Z-Mgram from a Data Input Stream
     *
     * @return  Z-Mgram
     */
    public IMgram unserialize(InputStream di)
    {
        return null;
    }


    /**
     * create Z-Mgram from a Data Input Stream
     *
     * @return  Z-Mgram
     */
    public IMgram unserialize(InputStream di, boolean tteOrTTLConvert)
    {
        return null;
    }

    /**
     * write Z-Mgram to stream without security.
     *
     * @param   os   where Z-Mgram needs to be sent
     * @param   m    the mgram to write
     */
    public  void writeMgramToStreamNonSecure(OutputStream os, IMgram m, boolean tteOrTTLConvert)
        throws IOException
    {}


    /**     * convert Z-Mgram to an Ouput Stream
     *
     * @param   os   where Z-Mgram needs to be sent
     * @param   zmgram    the mgram to write converted
     */
    public void serialize(OutputStream os, IMgram zmgram, boolean ttetyp)
        throws IOException
    {
    }

    /**
     * create Z-Mgram from a byte array
     *
     * @return  Z-Mgram
     */
    public IMgram createMgram(byte[] buf)
        throws IOException, EMgramVersionMismatch,EMgramFormatError
    {
        // Parses a whole Z-Mgram from the buffer; format or version errors come from the Mgram
        // constructor.
        return new Mgram(buf);
    }

    /**
     * create Z-Mgram
     *
     * @return  Z-Mgram
     */
    public IMgram createMgram(boolean initializeSubProtocols)
    {
        return new Mgram(initializeSubProtocols);
    }

    /**
     * build an ack message
     */
    public static IMgram buildAck(long trackingNum,
        long clientID,
        short err,
        int channel)
    {
        return (buildAck(trackingNum,
                            clientID,
                            err,
                            false,
                            0,
                            false,
                            0,
                            channel));
    }

    /**
     * build an ack message
     */
    public static IMgram buildAck(long trackingNum,
        long clientID,
        short err,
        boolean guaranteed,
        long ackTrackingNum,
        boolean txn,
        int tid,
        int channel)
    {
        IMgram m = null;

        // Clones the template first, so the changes below never touch the shared template.
        m = buildGuarenteedAck(guaranteed);

        m.setChannel(channel);

        if (guaranteed)
        {
            m.setGuarenteed(ackTrackingNum);
        }

        if (txn)
        {
            m.setTxn(tid);
        }

        IAckHandle ah = m.getAckHandle();

        ah.setTrackingNumber(trackingNum);
        ah.setErr(err);
        ah.setClientID(clientID);

        // Sync after all fields are set so the headers reflect the final length.
        m.sync();

        return m;
    }

        /**
        * build an ack message
        */
       public IMgram buildQAck(long trackingNum,
           long clientID,
           short err,
           boolean guaranteed,
           long ackTrackingNum,
           boolean txn,
           int tid,
           int channel)
       {
           IMgram m = null;

           m = buildGuarenteedAck(guaranteed);

           // Type 14 is the same ack layout as type 3; getPayloadObject maps both to AckPayload.
           m.setType((byte) 14);

           m.setChannel(channel);

           if (guaranteed)
           {
               m.setGuarenteed(ackTrackingNum);
           }

           if (txn)
           {
               m.setTxn(tid);
           }

           IAckHandle ah = m.getAckHandle();

           ah.setTrackingNumber(trackingNum);
           ah.setErr(err);
           ah.setClientID(clientID);
           m.sync();

           return m;
       }
    /**
     * build an ack message.
     *
     * @param   guaranteed indicates whether or not the Z-Mgram being ack'd
     * is guaranteed or not.
     * @return   Z-Mgram
     */
    private static IMgram buildGuarenteedAck(boolean guaranteed)
    {
        // If clone fails, m stays null and the caller's first call on it throws
        // NullPointerException.
        IMgram m = null;
        if (guaranteed)
        {
            try
            {
                m = (IMgram) m_guarAckMgram.clone();
            }
            catch (CloneNotSupportedException ignore)
            {
            }
        }
        else
        {
            try
            {
                m = (IMgram) m_ackMgram.clone();
            }
            catch (CloneNotSupportedException ignore)
            {
            }
        }

        return m;
    }

    /**
     * build ping Z-Mgram
     *
     * @param   bodyBytes
     * @param   channel
     * @return  constructed Z-Mgram for PING
     */
    public IMgram buildPingRequest(byte[] bodyBytes, int channel)
    {
        IMgram m = null;
        try
        {
            // Clone so the shared ping template keeps its empty body and channel.
            m = (IMgram) m_pingRequest.clone();
        }
        catch (CloneNotSupportedException ignore)
        {
        }
        m.setChannel(channel);
        m.setBody(bodyBytes);
        m.sync();
        return m;
    }

    /**
     * build reply to ping request
     *
     * @param   req
     * @return  constructed Z-Mgram for ping reply
     */
    public IMgram buildPingReply(IMgram req)
    {
        IMgram m = null;
        try
        {
            m = (IMgram) m_pingReply.clone();
        }
        catch (CloneNotSupportedException ignore)
        {
        }

        m.setChannel(req.getChannel());
        // The reply echoes the request's raw body and channel unchanged.
        m.setBody(req.getRawBody());
        m.sync();

        return m;
    }

    /**
     * build disconnect Z-Mgram
     *
     * @param   channel
     * @param   forceDisconnect
     * @return  constructed Z-Mgram for disconnect
     */
    public IMgram buildDisconnectRequest(int channel, boolean forceDisconnect)
    {
        Mgram m = new Mgram(true);

        m.setType((byte) 7);
        m.setPriority((byte) 0);
        m.setRequestReplyType(Mgram.RRS_REQUEST);
        m.setChannel(channel);
        m.setReplyToAddressFormat(Mgram.AF_NONE);

        byte[] b = new byte[1];

        // The body is one byte: 1 forces the disconnect, 0 does not.
        b[0] = (byte)(forceDisconnect ? 1 : 0);

        m.setBody(b);

        m.sync();
        return m;
    }

    /**
     * build flow control Z-Mgram
     *
     * @param   minPriority
     * @param   channel
     * @return  constructed flow control Z-Mgram
     */
    public IMgram buildFlowControlMgram(byte minPriority, int channel)
    {
        IMgram m = null;
        try
        {
            m = (IMgram) m_flowControl.clone();
        }
        catch (CloneNotSupportedException ignore)
        {
        }

        // Set the priority on the clone's own payload; Cloneable here may leave the payload shared
        // with the template, depending on Mgram.clone.
        m.getFlowControlHandle().setMinPriority(minPriority);
        m.setChannel(channel);
        m.sync();
        return m;
    }

    /**
     * build version Z-Mgram
     *
     * @param   channel
     * @param   version
     * @return  constructed Z-Mgram for version
     */
    public IMgram buildVersionMgram(int channel, byte version)
    {
        Mgram m = new Mgram(true);
        m.setType((byte) 4);
        m.setVersion(version);
        m.setChannel(channel);
        m.setPostV22();
        m.sync();

        return m;
    }

    public IMgram buildVersionMgram(int channel, byte version, byte sessionVer)
    {
        Mgram m = new Mgram(true);
        m.setType((byte) 4);
        m.setVersion(version);
        m.setChannel(channel);
        m.setPostV22();
        m.setSessionVer(sessionVer);
        m.sync();

        return m;
    }

    /**
     * build connect Z-Mgram
     *
     * @param   bodyBytes
     * @param   channel
     * @return  constructed Z-Mgram for connect
     */
    public IMgram buildConnectMgram(byte[] bodyBytes, int channel)
    {
        Mgram m = new Mgram(true);

        m.setType((byte) 1);
        m.setRequestReplyType(Mgram.RRS_SEND);
        m.setChannel(channel);
        m.setBody(bodyBytes);
        m.sync();
        return m;
    }

    /**
     * build error Z-Mgram
     *
     * @param   errcode
     * @param   errinfo
     * @param   reply
     * @param   channel
     * @return  constructed Z-Mgram for error
     */
    public IMgram buildErrorMgram(int errcode, int errinfo, IMgram reply, int
        channel)
    {
        // Built fresh rather than from a template, because the ID copied from the reply differs
        // each time.
        Mgram em = createMgram();
        em.setPayload(new ErrorPayload(em));
        // The ID is copied only if the reply has one; otherwise the error has none.
        if ((reply != null) && (reply.hasID()))
        {
            em.setID(reply.getID());
        }

        em.setType((byte) -1);
        em.setChannel(channel);
        em.getErrorHandle().setErrCode(errcode);
        em.getErrorHandle().setErrInfo(errinfo);
        em.sync();
        return em;
    }

    /**
     * build commit Z-Mgram. Not supported by this version.
     *
     * @param   xo
     * @param   chained
     * @param   tid
     * @param   tracking
     * @param   clientId
     * @param   channel
     * @return  constructed Z-Mgram for commit transaction request
     */
    public IMgram buildCommitTxnRequest(boolean xo, boolean chained, int
        tid, int tracking, long clientId, int channel)
    {
        // Transaction commit, begin and abort requests are not supported by this version and
        // always throw.
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * build no duplicates commit Z-Mgram. Not supported by this version.
     *
     * @param   xo
     * @param   chained
     * @param   tid
     * @param   tracking
     * @param   clientId
     * @param   channel
     * @param   transactionId
     * @param   lifespan
     * @return  constructed Z-Mgram for commit transaction request
     */
    public IMgram buildNoDupCommitTxnRequest(boolean xo, boolean chained,
            int tid, int tracking, long clientId, int channel,
            String transactionId, long lifespan)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * build no duplicates commit Z-Mgram. Not supported by this version.
     *
     * @param   xo
     * @param   chained
     * @param   tid
     * @param   tracking
     * @param   clientId
     * @param   channel
     * @param   transactionId
     * @param   lifespan
     * @param   channelStatus
     * @param   channelID
     * @return  constructed Z-Mgram for commit transaction request
     */
    public IMgram buildNoDupChannelCommitTxnRequest(boolean xo,
            boolean chained, int tid, int tracking, long clientId,
            int channel, String transactionId, long lifespan,
            int channelStatus, String channelID)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * build begin transaction Z-Mgram. Not supported by this version.
     *
     * @param   xo
     * @param   tracking
     * @param   clientId
     * @param   channel
     * @return  constructed Z-Mgram for begin transaction request
     */
    public IMgram buildBeginTxnRequest(boolean xo, int tracking, long clientId,
        int channel)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * build abort transaction Z-Mgram. Not supported by this version.
     *
     * @param   xo
     * @param   chained
     * @param   tid
     * @param   tracking
     * @param   clientId
     * @param   channel
     * @return  constructed Z-Mgram for abort transaction request
     */
    public IMgram buildAbortTxnRequest(boolean xo, boolean chained, int
        tid, int tracking, long clientId, int channel)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * build transaction Z-Mgram
     *
     * @param   chained
     * @param   tid
     * @param   tracking
     * @param   clientId
     * @param   channel
     * @return  constructed Z-Mgram for transaction request
     */
    public IMgram buildTxnRequest(boolean chained,
        int tid,
        int tracking, long clientId, int channel)
    {
        Mgram m = new Mgram(true);

        m.setType((byte) 8);
        m.setRequestReplyType(Mgram.RRS_SEND);
        m.setPriority((byte) 0);
        m.setChannel(channel);

        byte[] body = new byte[TXN_REQUEST_BODY_LENGTH];

        // body layout: chained flag (short), tracking (int), tid (int), client id (long)
        int p = 0;
        ArrayUtil.writeShort(body, p, (short) (chained ? 1 : 0));
        p += 2;
        ArrayUtil.writeInt(body, p, tracking);
        p += 4;
        ArrayUtil.writeInt(body, p, tid);
        p += 4;
        // The client id goes at offset 10, right after the 2+4+4 bytes before it, and fills the
        // buffer to 18.
        ArrayUtil.writeLong(body, p, clientId);
        m.setBody(body);

        m.sync();
        return m;
    }

    private static Mgram createMgram()
    {
        // false means the sub-protocols are left empty; the headers are attached right below.
        Mgram m = new Mgram(false);
        m.setStaticHeader(new StaticHeader());
        m.setDynamicHeader(new DefaultDynamicHeader(m));

        return m;
    }

    private static Mgram createAndPopulateMgram()
    {
        Mgram m = createMgram();
        DefaultPayload dp = new DefaultPayload(m);
        dp.setReplyToAddressFormat(Mgram.AF_NONE);
        m.setPayload(dp);

        m.setType((byte) 0);
        m.setPriority((byte) 12);
        return m;
    }

    public byte getVersion()
    {
        // This converter always reports protocol version 24.
        return 24;
    }

    /**
     * get a version specific payload object for a given message type
     *
     * This method is called immediately after the static-header information
     * is parsed from the stream.
     *
     * This method will create
     * an instance of a payload object that maps to a specific
     * Z-Mgram type and version.
     * <p>
     * @param    messageType get a Payload object for this Message Type.
     * @param zm the Z-Mgram the payload belongs to
     * @return the Payload object associated with the messageType,
     * a default payload for other types, or null for a version message.
     */
    public static Payload getPayloadObject(byte messageType,
        Mgram zm)
    {
        Payload p = null;

        switch (messageType)
        {

        case 3 :
        case 14 :
            p = new AckPayload(zm);
            break;

        // Version mgrams have no payload object; the caller has to handle the null.
        case 4 :
            // this is NULL since our Mgram Creator CANNOT create the
            // correct initialized Map Payload. The Mgram Creator
            // correctly identifies that the version of this Mgram is not
            // supported and thus will create a default Mgram and return
            // a null payload.
            return null;

        case -1 :
            p = new ErrorPayload(zm);
            break;

        case 6 :
            p = new FlowControlPayload(zm);
            break;

        case 18 :
        case 19 :
            p = new QueueFlowControlPayload(zm);
            break;

        case 20 :
            p = new NackPayload(zm);
            break;
        }

        // Any type not listed falls back to a default payload.
        if (p == null)
        {
            p = new DefaultPayload(zm);
        }

        return p;
    }



}
