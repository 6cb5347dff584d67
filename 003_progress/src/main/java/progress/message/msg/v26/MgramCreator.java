/*
 * Converts version-26 mgrams between byte streams and objects, and builds the control mgrams that
 * are exchanged over a connection. A converter instance must be configured by initializeConverter.
 * The security context, secure streams, message protection and counter set there are then used by
 * the reading methods (createMgram) and the writing methods (deliver, secureDeliver). Both
 * directions recurse: an mgram that supports an operation handle is followed on the stream by an
 * int count and that many nested mgrams, which the same methods read or write. The static builders
 * copy or clone header and payload templates prepared once in the static initializer. Builders
 * that need broker-side classes delegate to a creator that is loaded by reflection only inside a
 * broker, and throw EAssertFailure elsewhere.
 */
package progress.message.msg.v26;

import java.util.LinkedList;
import java.util.List;

import progress.message.msg.IConnectionSyncHandle;
import progress.message.msg.IExtendedTXNRequestHandle;
import progress.message.msg.IFailoverStatusNotificationHandle;
import progress.message.msg.IIDRHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverterHandle;
import progress.message.msg.IMgramStatusListener;
import progress.message.msg.IOperationHandle;
import progress.message.msg.ITXNRequestHandle;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramDeliveryContext;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.ArrayUtil;
import progress.message.util.AutoVec;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.xa.XidImpl;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.ESecurityInvalidLogistics;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISaverOp;
import progress.message.zclient.ISecureInputStream;
import progress.message.zclient.ISecureOutputStream;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.IStateEvent;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.SessionConfig;

/**
 * Instances hold the conversion state set by initializeConverter, while the static templates and
 * the broker creator are shared by every instance and every static builder; the builders copy or
 * clone the templates rather than change them.
 */
public class MgramCreator extends progress.message.zclient.DebugObject implements progress.message.msg.IMgramConverter
{

    // used for creating ack mgrams from scratch
    private static Mgram m_guarAckMgram = null;
    /**
     * Serialized ack header templates; buildAck, buildSplitDeliveryAck and buildWindowAck copy
     * these arrays before writing channel, length and flags, so the shared originals keep the
     * contents given in the static initializer.
     */
    private static byte[] m_ackStaticHeader = null;
    private static byte[] m_ackDynamicHeader = null;
    /**
     * Static header templates that differ from the ack template only in their type byte, 33 and
     * 36; both are paired with m_ackDynamicHeader when an ack is built.
     */
    private static byte[] m_windowAckStaticHeader = null;
    private static byte[] m_splitDeliveryAckStaticHeader = null;

    /**
     * Flow control byte templates: a static header, a dynamic header whose length equals the fixed
     * flow control payload length, and the serialized default payload; buildFlowControlMgram
     * copies all three.
     */
    private static byte[] m_flowControlStaticHeader = null;
    private static byte[] m_flowControlDynamicHeader = null;
    private static byte[] m_flowControlPayload = null;

    /**
     * Ping templates cloned by buildPingRequest and buildPingReply; they share the same default
     * setup and differ only in their request/reply type.
     */
    private static Mgram m_pingRequest = null;
    private static Mgram m_pingReply = null;

    private static Mgram m_flowControl = null;
    /**
     * Body size for buildTxnReply: a short status (2 bytes) plus a tracking int (4) plus a next
     * TID int (4) gives 10 bytes.
     */
    private static int TXN_REPLY_BODY_LENGTH = 10;
    /**
     * Body size for buildTxnActiveReply: a short status (2), a tracking int (4), a ttl long (8)
     * and a next TID int (4) give 18 bytes.
     */
    private static int TXN_ACTIVE_REPLY_BODY_LENGTH = 18;
    
    /**
     * Security objects taken from the properties in initializeConverter; they stay null until that
     * call, and the read and write paths pass them straight on to Mgram and its handles.
     */
    private ISecureInputStream m_sis = null;
    private ISecureOutputStream m_sos = null;
    private ClientSecurityContext m_csc = null;
    private IMessageProtection m_mp = null;
    private IMgramStatusListener m_listener = null;
    /**
     * Passed to Mgram's read methods as the TTE-TTL conversion flag; it is false unless the
     * properties hold a Boolean for TTE_TTL_CONVERT.
     */
    private boolean m_isTTEttlConvert = false;
    /**
     * Counter handed to each read; resetData zeroes it before every mgram is read, including each
     * nested one.
     */
    private StreamUtilCounter m_counter = null;
    /**
     * Reusable buffer for the encrypted message key, allocated on the first message-key delivery
     * with a size taken from m_mp at that moment.
     */
    private byte[] m_encryptedMessageKey = null;
    /**
     * When true, the versioned createMgram reads with the non-secure path; it is set from the
     * IGNORE_SECURITY property.
     */
    private boolean m_ignoreEncryption = false;
    /**
     * Loaded in the static initializer only when SessionConfig.IN_BROKER is true. While it is
     * null, every broker-only builder throws EAssertFailure and getPayloadObject has no broker
     * fallback.
     */
    private static IBrokerMgramCreator m_brokerMgramCreator = null;
    
    
    public MgramCreator()
    {
        super("MgramCreator");
    }
    
    /**
     * Must run before any read or write, because the stream methods use the fields set here. A key
     * missing from the table leaves its field null, and an absent Boolean leaves its flag false.
     * Each call replaces m_counter with a new counter.
     */
    public void initializeConverter(java.util.Hashtable properties)
    {
        
        m_csc = 
            (ClientSecurityContext)properties.get(
            MgramConstants.CLIENT_SECURITY_CONTEXT);
                
        m_sis = 
            (ISecureInputStream)properties.get(
            MgramConstants.SECURE_INPUT_STREAM);

        m_sos = 
            (ISecureOutputStream)properties.get(
            MgramConstants.SECURE_OUTPUT_STREAM);

        m_mp = 
            (IMessageProtection)properties.get(
            MgramConstants.MESSAGE_PROTECTION);
        
        m_listener =
            (IMgramStatusListener)properties.get(
            MgramConstants.MGRAM_STATUS_LISTENER);
        
        
        Boolean tteTTL = 
            (Boolean)properties.get(MgramConstants.TTE_TTL_CONVERT);
        
        if(tteTTL != null)
            m_isTTEttlConvert = tteTTL.booleanValue();
        
        Boolean ignoreEncryption = 
            (Boolean)properties.get(MgramConstants.IGNORE_SECURITY);
        
        if(ignoreEncryption != null)
            m_ignoreEncryption = ignoreEncryption.booleanValue();
        
        m_counter = new StreamUtilCounter(true);
    }
    
    /**
     * Reads one mgram, and any nested mgrams, through the secure read path of Mgram.
     */
    public final IMgram createMgram(java.io.InputStream is) 
        throws java.io.IOException, EMgramVersionMismatch, EMgramFormatError
    {
        return createMgram(is,false);
    }

    /**
     * Reads the outer mgram with or without security, detaches the status listener, and then reads
     * nested operation mgrams by recursion, adding them in stream order.
     */
    private final IMgram createMgram(java.io.InputStream is,boolean ignoreSecurity) 
        throws java.io.IOException, EMgramVersionMismatch, EMgramFormatError
    {
        // This only resets the counter; the null it returns is replaced in both branches below.
        Mgram m = resetData();
        
        if(!ignoreSecurity)
        {
            m = Mgram.createMgram(
                is,m_sis,m_mp,
                m_csc,m_listener,m_counter,m_isTTEttlConvert);
        }
        else
        {
            m = Mgram.createMgramNonSecure(
                is,m_listener,m_counter,m_isTTEttlConvert);
        }
        
        // detach the status listener
        m.setStatusListener(null);
        
        if(m.supportsOperationHandle())
        {
            // read the contained operation mgrams
            int size = StreamUtil.readInt(is);
            
            for(int count=0;count<size;count++)
            {
                // Nested mgrams are always read with security, whatever ignoreSecurity was for the
                // outer mgram, and each recursive call resets m_counter again.
                IMgram payload = createMgram(is,false);
                m.getOperationHandle().addMgram(payload);
            }
        }
        
        return m;
    }
    
    /**
      * Create a Mgram from a networkStream
      */
    public IMgram createMgram(byte version,java.io.InputStream is) 
        throws java.io.IOException, EMgramVersionMismatch, EMgramFormatError
    {
        // m_ignoreEncryption decides between the secure and non-secure read here, whereas the
        // unversioned public overload always reads securely.
        return createMgram(version,is,m_ignoreEncryption);
    }

    /**
     * Follows the same flow as the unversioned reader, but passes the stream version byte on to
     * Mgram for the outer mgram.
     */
    private IMgram createMgram(byte version,java.io.InputStream is,boolean ignoreSecurity)
        throws java.io.IOException, EMgramVersionMismatch, EMgramFormatError
    {
        Mgram m = resetData();
        
        if(!ignoreSecurity)
        {
            m = Mgram.createMgram(
                version,is,m_sis,m_mp,
                m_csc,m_listener,m_counter,m_isTTEttlConvert);
        }
        else
        {
            m = Mgram.createMgramNonSecure(
                version,is,m_listener,m_counter,m_isTTEttlConvert);
        }

        // detach the status listener
        m.setStatusListener(null);
        
        if(m.supportsOperationHandle())
        {
            int size = StreamUtil.readInt(is);
            
            for(int count=0;count<size;count++)
            {
                // Nested mgrams are read with version -1 rather than the outer version, and with
                // m_ignoreEncryption rather than this call's ignoreSecurity argument.
                IMgram payload = createMgram(
                    (byte)-1,is,m_ignoreEncryption);
                m.getOperationHandle().addMgram(payload);
            }
        }
        
        return m;
    }

    /**
     * Resets the read counter if initializeConverter has created it, and always returns null;
     * callers use the result only as a starting value before assigning the real mgram.
     */
    private Mgram resetData()
    {
        if(m_counter != null)
            m_counter.resetCounter();
        
        Mgram m = null;
        
        return m;
    }

    /**
     * Writes with this converter's security context, secure output stream and message protection,
     * but without a channel argument.
     */
    private void writeMgramToNetworkStream(IMgram m,java.io.OutputStream os, MgramDeliveryContext ctx)
        throws java.io.IOException
    {        
        m.writeMgramToNetworkStream(os,m_csc,m_sos,m_mp,ctx);
    }
    
    /**
     * Delivers on channel -1 with no context, so no protocol correction takes place and
     * checkGuarFormatIsCorrect never wraps the mgram.
     */
    public void deliver(IMgram mParam,java.io.OutputStream os)
        throws java.io.IOException
    {
        deliver(mParam,-1,os,null);
    }

    /**
     * A null mgram writes nothing. Otherwise the protocol adapter may replace the mgram, the guar
     * format may be wrapped, the mgram is written, and nested operation mgrams follow with the
     * same channel and context.
     */
    public void deliver(IMgram mParam,int channel,java.io.OutputStream os, MgramDeliveryContext ctx)
        throws java.io.IOException
    {
        IMgram m = mParam;
        
        if(m == null)
            return;
        
        // When the adapter reports corrections, the original mgram is not written. Each corrected
        // mgram it queued is delivered in order with a null context, so it is neither corrected
        // again nor wrapped.
        if(ctx != null && ctx.protocolAdapter != null)
            if(ctx.protocolAdapter.makeProtocolCorrections(m,ctx))
            {
                while(ctx.protocolAdapter.hasCorrected()) {
                    deliver(ctx.protocolAdapter.getNextCorrected(),channel,os,null); }
    
                // don't use this one
                return;
            }
        
        // cover for any formatting errors
        m = checkGuarFormatIsCorrect(ctx,m);
        
        // This writes whatever checkGuarFormatIsCorrect returned; when it wrapped the mgram, the
        // wrapper is written here and the original sits in the wrapper's operation list.
        m.writeMgramToNetworkStream(os,channel,m_csc,m_sos,m_mp,ctx);

        // The count is written as 0 when there is no list, so an operation mgram is always
        // followed by a count for the reader. Once ctx.guarFormatCorrected is set, later mgrams
        // delivered with the same context are not wrapped again.
        if(m.supportsOperationHandle())
        {
            LinkedList ll = m.getOperationHandle().getMgramList();

            if(ll != null)
            {
                StreamUtil.writeInt(ll.size(),os);
                
                for(int count=0;count<ll.size();count++)
                {
                    m  = (IMgram)ll.get(count);                    
                    deliver(m,channel,os,ctx);
                }
            }
            else
                StreamUtil.writeInt(0,os);
        }
    }

    /**
     * Public entry for security-aware delivery with the caller's security context; security is
     * always applied on this entry.
     */
    public void secureDeliver(
        IMgram mParam,int channel,ClientSecurityContext csc,
        java.io.OutputStream os, MgramDeliveryContext ctx)
        throws java.io.IOException
    {
        secureDeliver(mParam,channel, csc, os, false, ctx);        
    }

    /**
     * Same null check, protocol correction and guar-format handling as deliver, then a choice
     * between a message-key write, a session-key write or a whole-mgram write, based on the
     * mgram's security attribute.
     */
    private void secureDeliver(
        IMgram mParam,int channel,ClientSecurityContext csc,
        java.io.OutputStream os,boolean ignoreSecurity, MgramDeliveryContext ctx)
        throws java.io.IOException 
    {
        IMgram m = mParam;
        
        if(m == null)
            return;
        
        if(ctx != null && ctx.protocolAdapter != null)
            if(ctx.protocolAdapter.makeProtocolCorrections(m,ctx))
            {
                while(ctx.protocolAdapter.hasCorrected()) {
                    secureDeliver(ctx.protocolAdapter.getNextCorrected(),channel,csc,os,ignoreSecurity, null); }
                
                // don't use this one
                return;
            }
        
        // cover for any formatting errors
        m = checkGuarFormatIsCorrect(ctx,m);
    
        // Message-key protection (MAC header or digest) is checked first, then session-key digest
        // or encryption; anything else falls to the whole-mgram write. Each branch writes the
        // nested mgrams after the outer one.
        if(m.isSecure() && 
            (SecurityLogic.isMKeyMacHeader(m.getSecurity()) ||
            SecurityLogic.isMKeyDigest(m.getSecurity())) && 
            !ignoreSecurity)
        {        
            messageKeySlicedDelivery(m,channel,csc,os, ctx);
        }
        else if(m.isSecure() && 
            (SecurityLogic.isSKeyDigest(m.getSecurity()) ||
            SecurityLogic.isSKeyEncryption(m.getSecurity())) && !ignoreSecurity)
        {        
            sessionKeySlicedDelivery(m,channel,csc,os, ctx);
        }
        else
        {
            // With ignoreSecurity the plain form is written; otherwise the mgram's own writer uses
            // the caller's csc together with this converter's m_sos and m_mp.
            if(ignoreSecurity)
                m.writeMgramToNetworkStreamNonSecure(os,channel,true,ctx);
            else
                m.writeMgramToNetworkStream(os,channel,csc,m_sos,m_mp,ctx);
            
            deliverSecureOperationPayloads(m,channel,csc,os,false,ctx);
        }
    }
    
    /**
     * Wraps m with buildGuarFormatMgram only when its broker handle flags the guar format as
     * incorrect and a context exists that has not had a correction yet. Setting the flag on ctx
     * limits this to one wrap per context. With a null ctx, m is returned unchanged.
     */
    private static IMgram checkGuarFormatIsCorrect(MgramDeliveryContext ctx,IMgram m)
    {
        if(m.getBrokerHandle().isGuarFormatIncorrect() && ctx != null && !ctx.guarFormatCorrected)
        {
            m = buildGuarFormatMgram(m);
            ctx.guarFormatCorrected = true;
        }
        
        return m;
    }
    
    /**
      * Deliver the Mgram to the ostream
      * @param m the mgram
      * @param os the output stream
      */
    private void messageKeySlicedDelivery(IMgram m,int channel,ClientSecurityContext csc,java.io.OutputStream os, MgramDeliveryContext ctx) throws java.io.IOException
    {
        // Writes the static header with the channel, then a dynamic header carrying the encrypted
        // message key and no MAC, then the payload with no secure stream, and finally the nested
        // mgrams.
        IMgramConverterHandle mch = m.getMgramConverterHandle();
        mch.recalculatePad(m_mp);
        
        // Allocated once per converter, from the output size for the secret key length, and
        // reused; each message's key is encrypted into it before the dynamic header that carries
        // it is written.
        if(m_encryptedMessageKey == null)
            m_encryptedMessageKey = new byte[m_mp.getOutputSize(m_mp.getSecretKeyLength())];
        
        m.getBrokerHandle().encryptMessageKey(m_encryptedMessageKey,m_mp);
        StaticHeader.writeToStream(os,mch.getInternalStaticHeader(),channel,true);
        mch.getInternalDynamicHeader().writeToStream(os,m_mp,m_encryptedMessageKey, null, ctx);
        m.writePayloadToStream(os,null);
        deliverSecureOperationPayloads(m,channel,csc,os,false, ctx);
    }
    
    /**
     * Uses the same nested framing as deliver: a count (0 when there is no list), then each nested
     * mgram. Here each one goes through secureDeliver, so it chooses its own security path.
     */
    private void deliverSecureOperationPayloads(IMgram m,int channel,ClientSecurityContext csc,
        java.io.OutputStream os,boolean ignoreSecurity, MgramDeliveryContext ctx)
        throws java.io.IOException
    {
        if(m.supportsOperationHandle())
        {
            LinkedList ll = m.getOperationHandle().getMgramList();

            if(ll != null)
            {
                StreamUtil.writeInt(ll.size(),os);
                
                for(int count=0;count<ll.size();count++)
                {
                    m = (IMgram)ll.get(count);
                    secureDeliver(m,channel,csc,os,ignoreSecurity,ctx);
                }
            }
            else
                StreamUtil.writeInt(0,os);
        }
    }

    /**
      * Deliver the Mgram to the ostream
      * @param m the mgram
      * @param os the output stream
      */
    private void sessionKeySlicedDelivery(IMgram m,int channel,ClientSecurityContext csc,java.io.OutputStream os, MgramDeliveryContext ctx) throws java.io.IOException
    {
        IMgramConverterHandle mch = m.getMgramConverterHandle();
        mch.recalculatePad(m_mp);
        
        byte[] mac = null;
        // A MAC is computed with the session digest key only for digest security; with session
        // encryption the dynamic header receives a null MAC.
        if(SecurityLogic.isSKeyDigest(m.getSecurity()))
            mac = mch.calculateMac(csc.getDigestKey(),m_mp);
        
        StaticHeader.writeToStream(os,mch.getInternalStaticHeader(),channel,true);
        mch.getInternalDynamicHeader().writeToStream(os,m_mp,null,mac, ctx);
        // Unlike the message-key path, the payload is written through m_sos.
        m.writePayloadToStream(os,m_sos);
        deliverSecureOperationPayloads(m,channel,csc,os,false,ctx);
    }
    
    /**
     * Reads a stored mgram without TTE-TTL conversion.
     */
    public IMgram unserialize(java.io.InputStream is) 
        throws java.io.IOException, progress.message.zclient.EMgramFormatError
    {
        return unserialize(is,false);
    }
    
    /**
     * Reads a stored mgram through Mgram.unserialize and, for operation mgrams, its nested ones,
     * passing tteTTLConvert down to each level.
     */
    public IMgram unserialize(java.io.InputStream is,boolean tteTTLConvert) 
        throws java.io.IOException, progress.message.zclient.EMgramFormatError
    {
        IMgram m = Mgram.unserialize(is,tteTTLConvert);
        
        if(m.supportsOperationHandle())
        {
            int size = StreamUtil.readInt(is);
            
            for(int count=0;count<size;count++)
            {
                // skip the byte preceding each contained mgram
                StreamUtil.readByte(is);
                // A nested mgram is read by this same method, so its own nested mgrams are handled
                // at any depth.
                IMgram payload = unserialize(is,tteTTLConvert);
                m.getOperationHandle().addMgram(payload);
            }
        }            
        
        return m;
    }


    /**
     * Serializes without TTE-TTL conversion.
     */
    public void serialize(java.io.OutputStream os,IMgram m) 
        throws java.io.IOException
    {
        serialize(os,m,false);
    }

    /**
     * Writes the mgram through its broker handle, then, for operation mgrams, an int count (0 when
     * there is no list) and each nested mgram by recursion in list order.
     */
    public void serialize(java.io.OutputStream os,IMgram m,boolean tteTTLConvert) 
        throws java.io.IOException
    {
        // write out the staticHeader and dynamicHeader
        m.getBrokerHandle().serialize(os,tteTTLConvert);

        // write out the contained operation mgrams
        if(m.supportsOperationHandle())
        {
            IOperationHandle ioh = m.getOperationHandle();                
            LinkedList ll = ioh.getMgramList();

            if(ll != null)
            {
                int size = ll.size();
                StreamUtil.writeInt(size,os);
                java.util.Iterator iter = ll.iterator();

                while(iter.hasNext())
                {
                    IMgram payload = (IMgram)iter.next();
                    serialize(os,payload,tteTTLConvert);
                }
            }
            else
            {
                StreamUtil.writeInt(0,os);
            }
        }            
    }
    
    /**
     * Builds an mgram directly from a byte array; none of the converter's security objects or its
     * counter are involved.
     */
    public IMgram createMgram(byte[] data) 
        throws java.io.IOException, EMgramVersionMismatch, EMgramFormatError
    {
        return new Mgram(data);
    }

    public IMgram createMgram(boolean initialize)
    {
        return new Mgram(initialize);
    }
    
    /**
     * Runs once at class load. It builds the ack, window-ack, split-delivery-ack, ping and flow
     * control templates and, inside a broker, loads the broker creator used by the broker-only
     * builders.
     */
    static
    {
        m_ackStaticHeader = StaticHeader.getDefaultByteArray();
        // The header is built without an owning mgram only to serialize a length equal to the
        // fixed ack payload length; buildAck later overwrites that length with the real payload
        // size.
        DynamicHeader dh = new DefaultDynamicHeader(null);
        dh.setMessageLength(AckPayload.ACK_PAYLOAD_LENGTH);
        m_ackDynamicHeader = dh.toByteArray();

        StaticHeader.setType((byte)3,m_ackStaticHeader);
        StaticHeader.setPriority((byte)11,m_ackStaticHeader);

        // Unlike the byte templates, this ack is built as a full object with headers, an
        // AckPayload, tracking number 0, type 3 and priority 11, and then synced.
        m_guarAckMgram = new Mgram(false);
        m_guarAckMgram.setStaticHeader(StaticHeader.getDefaultByteArray());
        m_guarAckMgram.setDynamicHeader(new DefaultDynamicHeader(m_guarAckMgram));
        m_guarAckMgram.setPayload(new AckPayload(m_guarAckMgram));
        m_guarAckMgram.setGuarenteed(0);
        m_guarAckMgram.setType((byte)3);
        m_guarAckMgram.setPriority((byte)11);
        m_guarAckMgram.sync();
        
        m_windowAckStaticHeader = StaticHeader.getDefaultByteArray();
        StaticHeader.setType((byte)33,m_windowAckStaticHeader);
        StaticHeader.setPriority((byte)11,m_windowAckStaticHeader);
        
        m_splitDeliveryAckStaticHeader = StaticHeader.getDefaultByteArray();
        StaticHeader.setType((byte)36,m_splitDeliveryAckStaticHeader);
        StaticHeader.setPriority((byte)11,m_splitDeliveryAckStaticHeader);
        
        // Both ping templates get their payload, type and priority from populateMgramData and are
        // synced before any clone is made from them.
        m_pingRequest = new Mgram(false);
        m_pingRequest.setStaticHeader(
            StaticHeader.getDefaultByteArray());
        DynamicHeader dh1 = new DefaultDynamicHeader(m_pingRequest);
        m_pingRequest.setDynamicHeader(dh1);
        populateMgramData(m_pingRequest);
        m_pingRequest.setRequestReplyType(Mgram.RRS_REQUEST);
        m_pingRequest.sync();

        m_pingReply = new Mgram(false);
        m_pingReply.setStaticHeader(
            StaticHeader.getDefaultByteArray());
        m_pingReply.setDynamicHeader(new DefaultDynamicHeader(m_pingReply));
        populateMgramData(m_pingReply);
        m_pingReply.setRequestReplyType(Mgram.RRS_REPLY);
        m_pingReply.sync();


        // Flow control templates use type 6, priority 12 and the send request/reply type, with a
        // dynamic header length equal to FLOW_CONTROL_PAYLOAD_LEN to match the serialized default
        // payload.
        m_flowControl = new Mgram(false);
        m_flowControlStaticHeader = StaticHeader.getDefaultByteArray();
        DynamicHeader dh2 = new DefaultDynamicHeader(null);
        dh2.setMessageLength(FlowControlPayload.FLOW_CONTROL_PAYLOAD_LEN);
        m_flowControlDynamicHeader = dh2.toByteArray();
        StaticHeader.setType((byte)6,m_flowControlStaticHeader);
        StaticHeader.setPriority((byte)12,m_flowControlStaticHeader);
        StaticHeader.setRequestReplyType(Mgram.RRS_SEND,m_flowControlStaticHeader);
        m_flowControlPayload = new FlowControlPayload(null).toByteArray();

        // Inside a broker, the broker-side creator is loaded by class name; any exception, such as
        // the class being absent, is caught and leaves m_brokerMgramCreator null.
        if (SessionConfig.IN_BROKER)
        {
            try
            {
                Class brokerCreator = Class.forName(
                    "progress.message.msg.v26.broker.MgramCreator");
                m_brokerMgramCreator = ((IBrokerMgramCreator)
                    brokerCreator.newInstance());
            }
            catch (Exception e)
            {
                // do nothing no broker VM
            }
        }
    }

    /**
     * Gives a template a DefaultPayload with reply format 0, type 0 and priority 12.
     */
    private static void populateMgramData(Mgram result)
    {
        DefaultPayload payload = new DefaultPayload(result);
        payload.setReplyFormat(0);
        result.setPayload(payload);
        result.setType((byte)0);
        result.setPriority((byte)12);
    }

    
    /**
     * Overloads of buildAck fill the missing fields with defaults: clientID -1L, guaranteed and
     * txn false, and ackTracking and tid 0.
     */
    public static IMgram buildAck(long tracking,long clientID,short err,int channel)
    {
        return buildAck(tracking,clientID,err,false,0,false,0,channel); 
    }

    public static IMgram buildAck(long tracking,short err,int channel)
    {
        return buildAck(tracking,-1L,err,false,0,false,0,channel);
    }

    public static IMgram buildAck(long msgTracking,short err,
        boolean guaranteed,long ackTracking,boolean txn,int tid,int channel)
    {
        return buildAck(msgTracking,-1L,err,guaranteed,ackTracking,txn,tid,channel);
    }

    /**
     * Copies the shared header templates, so that setting the channel, length and flags on one ack
     * never touches the templates or other acks. The payload bytes come from
     * AckPayload.createPayload, and the dynamic header length is set from their actual size. The
     * guaranteed and txn bits are written only when true; false leaves the template's value.
     */
    public static IMgram buildAck(long msgTracking,long clientID,short err,
        boolean guaranteed,long ackTracking,boolean txn,int tid,int channel)
    {
        Mgram ack = null;

        // create copies of all pieces of this ack
        ack = new Mgram(false);
        
        byte[] staticHeader = new byte[m_ackStaticHeader.length];
        System.arraycopy(m_ackStaticHeader,0,staticHeader,0,m_ackStaticHeader.length);

        byte[] dynamicHeader = new byte[m_ackDynamicHeader.length];
        System.arraycopy(m_ackDynamicHeader,0,dynamicHeader,0,m_ackDynamicHeader.length);

        StaticHeader.setChannel(channel,staticHeader);
        
        ack.setStaticHeader(staticHeader);
        ack.setDynamicHeaderCache(dynamicHeader);
        byte[] payload = AckPayload.createPayload(msgTracking,clientID,err,
            guaranteed,ackTracking,txn,tid);
        DefaultDynamicHeader.setMessageLength(payload.length,dynamicHeader);

        if(guaranteed)
            StaticHeader.setGuarenteed(guaranteed,staticHeader);

        if(txn)
            StaticHeader.setTxn(txn,staticHeader);

        ack.setPayloadCache(payload);
        return ack;
    }

    /**
     * Split-delivery ack with the default guaranteed, tracking, txn and tid values.
     */
    public static IMgram buildSplitDeliveryAck(long tracking,long clientID,short err,int channel, short subjectTracking)
    {
        return buildSplitDeliveryAck(tracking,clientID,err,false,0,false,0,channel,subjectTracking); 
    }

    public static IMgram buildSplitDeliveryAck(long msgTracking,long clientID,short err,
        boolean guaranteed,long ackTracking,boolean txn,int tid,int channel, short subjectTracking)
    {
        Mgram ack = null;

        // create copies of all pieces of this ack
        ack = new Mgram(false);
        
        byte[] staticHeader = new byte[m_splitDeliveryAckStaticHeader.length];
        System.arraycopy(m_splitDeliveryAckStaticHeader,0,staticHeader,0,m_splitDeliveryAckStaticHeader.length);

        byte[] dynamicHeader = new byte[m_ackDynamicHeader.length];
        System.arraycopy(m_ackDynamicHeader,0,dynamicHeader,0,m_ackDynamicHeader.length);

        StaticHeader.setChannel(channel,staticHeader);
        
        ack.setStaticHeader(staticHeader);
        ack.setDynamicHeaderCache(dynamicHeader);
        // Built like buildAck, but from the type-36 header template and with a payload that also
        // carries subjectTracking.
        byte[] payload = AckPayload.
          createSplitDeliveryPayload(msgTracking,clientID,err,
                                     guaranteed,ackTracking,txn,tid, subjectTracking);
        
        DefaultDynamicHeader.setMessageLength(payload.length,dynamicHeader);

        if(guaranteed)
            StaticHeader.setGuarenteed(guaranteed,staticHeader);

        if(txn)
            StaticHeader.setTxn(txn,staticHeader);

        ack.setPayloadCache(payload);
        return ack;
    }

    /**
     * Builds an ordinary ack and then changes its type to 14; getPayloadObject maps 14 to
     * AckPayload as well, so its payload is parsed the same way.
     */
    public static IMgram buildQAck(long msgTracking,long clientID,short err,
        boolean guaranteed,long ackTracking,boolean txn,int tid,int channel)
    {
        IMgram ack = null;
        ack = buildAck(msgTracking,clientID,err,guaranteed,ackTracking,txn,tid,channel);
        ack.setType((byte)14);
        return ack;
    }
    
    /**
     * Built like buildAck, but from the type-33 template, with receipt and storage tracking
     * numbers in the payload instead of a message tracking number and a client ID.
     */
    public static IMgram buildWindowAck(long receiptTracking,long storageTracking,short err,
        boolean guaranteed,long ackTracking,boolean txn,int tid,int channel)
    {
        Mgram ack = new Mgram(false);
        byte[] staticHeader = new byte[m_windowAckStaticHeader.length];
        System.arraycopy(m_windowAckStaticHeader,
            0,staticHeader,0,m_windowAckStaticHeader.length);

        byte[] dynamicHeader = new byte[m_ackDynamicHeader.length];
        System.arraycopy(m_ackDynamicHeader,0,
            dynamicHeader,0,m_ackDynamicHeader.length);
        
        StaticHeader.setChannel(channel,staticHeader);

        ack.setStaticHeader(staticHeader);
        ack.setDynamicHeaderCache(dynamicHeader);
        byte[] payload = AckPayload.createWindowAckPayload(
            receiptTracking,storageTracking,err,guaranteed,ackTracking,txn,tid);
        DefaultDynamicHeader.setMessageLength(payload.length,dynamicHeader);

        if(guaranteed)
            StaticHeader.setGuarenteed(guaranteed,staticHeader);

        if(txn)
            StaticHeader.setTxn(txn,staticHeader);

        ack.setPayloadCache(payload);
        return ack;
    }
    
    /**
     * Returns an object-built mgram of type 28 with priority 11 and an AckListPayload; unlike most
     * builders, it is not synced here.
     */
    public static IMgram buildAckList()
    {
        Mgram result = new Mgram(false);
        result.setStaticHeader(StaticHeader.getDefaultByteArray());
        result.setDynamicHeader(new DefaultDynamicHeader(result));
        result.setPayload(new AckListPayload(result));
        result.setType((byte)28);
        result.setPriority((byte)11);
        return result;
    }
    
    /**
     * Builds a type-13 request on the given channel and subject, with a binary body and optional
     * security, then syncs it.
     */
    public static IMgram buildQueueGetRequestMgram(boolean secure, int channel,
        short receiveType, int prefetchCount, progress.message.zclient.ISubject subject, boolean remoteGet)
    {
        Mgram qGetRequestMgram = new Mgram(true);
        qGetRequestMgram.setType((byte)13);
        qGetRequestMgram.setChannel(channel);
        qGetRequestMgram.setSubject(subject, 5);
        // Priority 10 is set only for remote gets; otherwise the priority from new Mgram(true)
        // remains.
        if (remoteGet)
            qGetRequestMgram.setPriority((byte)10);
        // The body is 6 bytes: receiveType as a short at offset 0 and prefetchCount as an int at
        // offset 2.
        byte[] body = new byte[6];
        int p = 0;
        ArrayUtil.writeShort(body, p, receiveType);
        p += 2;
        ArrayUtil.writeInt(body, p, prefetchCount);
        qGetRequestMgram.setBody(body);
        // For secure requests the mgram is marked secure with a null protection and security
        // attribute 0 before sync.
        if(secure)
        {
            qGetRequestMgram.setMgramSecure(null);
            qGetRequestMgram.setSecurityAttribute((byte)0);
        }
        qGetRequestMgram.sync();
        return qGetRequestMgram;
    }
    
    /**
     * Open and close remote receiver requests differ only in type, 30 or 31; populateAndSync fills
     * in the rest.
     */
    public static IMgram buildQueueOpenRemoteReceiverMgram(boolean secure, int channel,
        progress.message.zclient.ISubject subject, String msgSelector)
    {
        Mgram qOpenRemoteReceiverMgram = new Mgram(true);
        qOpenRemoteReceiverMgram.setType((byte)30);
        return populateAndSync(qOpenRemoteReceiverMgram, channel, subject, msgSelector, secure);
    }

    public static IMgram buildQueueCloseRemoteReceiverMgram(boolean secure, int channel,
        progress.message.zclient.ISubject subject, String msgSelector)
    {
        Mgram qCloseRemoteReceiverMgram = new Mgram(true);
        qCloseRemoteReceiverMgram.setType((byte)31);
        return populateAndSync(qCloseRemoteReceiverMgram, channel, subject, msgSelector, secure);
    }

    /**
     * Sets the channel, the subject, route limit 1 and priority 10, then makes the body the
     * message selector in StreamUtil UTF form, using the empty string for a null selector. An
     * IOException is printed and the body is whatever bytes were written. Security is applied as
     * for the queue get request, then the mgram is synced.
     */
    private static Mgram populateAndSync(Mgram qCloseRemoteReceiverMgram, int channel,
        progress.message.zclient.ISubject subject, String msgSelector, boolean secure)
    {
        qCloseRemoteReceiverMgram.setChannel(channel);
        qCloseRemoteReceiverMgram.setSubject(subject, 5);
        qCloseRemoteReceiverMgram.setRouteLimit(1);
        qCloseRemoteReceiverMgram.setPriority((byte)10);
        byte[] body = null;
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        try
        {
            StreamUtil.writeUTF((msgSelector == null ? "" : msgSelector), baos);
        }
        catch (java.io.IOException ioe)
        {
            ioe.printStackTrace();
        }
        body = baos.toByteArray();
        qCloseRemoteReceiverMgram.setBody(body);
        if(secure)
        {
            qCloseRemoteReceiverMgram.setMgramSecure(null);
            qCloseRemoteReceiverMgram.setSecurityAttribute((byte)0);
        }
        qCloseRemoteReceiverMgram.sync();
        return qCloseRemoteReceiverMgram;
    }
    
    /**
     * Builds a ping IMgram.
     */
    public static IMgram buildPingRequest(byte[] payload,int channel)
    {
        // Each ping is a clone of the shared template, so only the clone's channel and body
        // change.
        IMgram ping = createClone(m_pingRequest);
        ping.setChannel(channel);
        ping.setBody(payload);
        return ping;
    }
    
    /**
     * Build a Ping Reply IMgram.
     */
    public static IMgram buildPingReply(IMgram m)
    {
        // The reply copies the request's channel and raw body onto a clone of the reply template.
        IMgram ping = createClone(m_pingReply);
        ping.setChannel(m.getChannel());
        ping.setBody(m.getRawBody());
        return ping;
    }
    
    /**
     * Uses Mgram.unprotectedClone; if that throws CloneNotSupportedException, null is returned.
     */
    private static IMgram createClone(Mgram template)
    {
        IMgram ping = null;
        try
        {
            ping = (IMgram)template.unprotectedClone();
        }
        catch (CloneNotSupportedException e)
        {
            
        }
        return ping;
    }
    
    /**
     * Type-7 request with priority 0 and reply format 0; its one-byte body is 1 to force the
     * disconnect and 0 otherwise.
     */
    public static IMgram buildDisconnectRequest(int channel, boolean forceDisconnect)
    {
        Mgram disconnect = new Mgram(true);
        disconnect.setType((byte)7);
        disconnect.setPriority((byte)0);
        disconnect.setRequestReplyType(Mgram.RRS_REQUEST);
        disconnect.setChannel(channel);
        disconnect.setReplyFormat(0);
        byte[] body = new byte[1];
        body[0] = (byte) (forceDisconnect ? 0x01 : 0x00);
        disconnect.setBody(body);
        return disconnect;
    }

    /**
     * After copying, minPriority is written into the payload copy and the channel into the static
     * header copy. The mgram is assembled from cached bytes only, with no payload object attached.
     */
    public static IMgram buildFlowControlMgram(byte minPriority,int channel)
    {
        Mgram flowControl = new Mgram(false);

        // copy the cached payload and headers so that this mgram
        // can be changed without touching the templates
        byte[] flowControlPayload = new byte[m_flowControlPayload.length];
        System.arraycopy(
            m_flowControlPayload,0,flowControlPayload,
            0,m_flowControlPayload.length);
        
        byte[] flowControlDynamicHeader = new byte[m_flowControlDynamicHeader.length];
        System.arraycopy(
            m_flowControlDynamicHeader,0,flowControlDynamicHeader,
            0,m_flowControlDynamicHeader.length);
        
        byte[] flowControlStaticHeader = new byte[m_flowControlStaticHeader.length];
        System.arraycopy(m_flowControlStaticHeader,0,
            flowControlStaticHeader,0,m_flowControlStaticHeader.length);
        
        FlowControlPayload.setMinPriority(minPriority,flowControlPayload);
        StaticHeader.setChannel(channel,flowControlStaticHeader);

        flowControl.setStaticHeader(flowControlStaticHeader);
        flowControl.setDynamicHeaderCache(flowControlDynamicHeader);
        flowControl.setPayloadCache(flowControlPayload);
            
        return flowControl;
    }
    
    /**
     * Uses Mgram.CURR_VERSION as the version.
     */
    public static IMgram buildVersionMgram(int channel)
    {
        return buildVersionMgram(channel,Mgram.CURR_VERSION);
    }

    /**
     * Build a version IMgram for the given channel.
     */
    public static IMgram buildVersionMgram(int channel,byte version)
    {
        // Each version overload sets type 4, the version, the channel and the post-V22 marker;
        // later overloads add the session version, then the stream version and flags.
        // getPayloadObject returns no payload object for type 4.
        Mgram versionMgram = new Mgram(true);
        versionMgram.setType((byte)4);
        versionMgram.setVersion(version);
        versionMgram.setChannel(channel);
        versionMgram.setPostV22();
        return versionMgram;
    }

    /**
     * Build a version IMgram for the given channel.
     */
    public static IMgram buildVersionMgram(int channel,byte version,byte sessionVer)
    {
        Mgram versionMgram = new Mgram(true);
        versionMgram.setType((byte)4);
        versionMgram.setVersion(version);
        versionMgram.setChannel(channel);
        versionMgram.setPostV22();
        versionMgram.setSessionVer(sessionVer);
        return versionMgram;
    }

    /**
     * Build a version IMgram for the given channel.
     */
    public static IMgram buildVersionMgram(int channel, byte version, byte sessionVer, byte streamVersion, byte streamFlags)
    {
        Mgram versionMgram = new Mgram(true);
        versionMgram.setType((byte)4);
        versionMgram.setVersion(version);
        versionMgram.setChannel(channel);
        versionMgram.setPostV22();
        versionMgram.setSessionVer(sessionVer);
        versionMgram.setStreamVersion(streamVersion);
        versionMgram.setStreamFlags(streamFlags);
        return versionMgram;
    }

    /**
     * Builds a Connect IMgram for the given channel.
     */
    public static IMgram buildConnectMgram(byte[] payload,int channel)
    {
        // Type-1 send on the given channel, with the caller's bytes as the body.
        Mgram connectMgram = new Mgram(true);
        connectMgram.setType((byte)1);
        connectMgram.setRequestReplyType(Mgram.RRS_SEND);
        connectMgram.setChannel(channel);
        connectMgram.setBody(payload);
        
        return connectMgram;
    }
    
    /**
     * Built as an object with default headers and an ErrorPayload, type -1, and the given code and
     * info. The ID is copied from m only when m is not null and has one.
     */
    public static IMgram buildErrorMgram(int errcode,int errinfo,IMgram m,int channel)
    {
        Mgram error = new Mgram(false);
        error.setStaticHeader(StaticHeader.getDefaultByteArray());
        error.setDynamicHeader(new DefaultDynamicHeader(error));
        error.setPayload(new ErrorPayload(error));
        
        if(m != null && m.hasID())
            error.setID(m.getID());
        
        error.setType((byte)-1);
        error.setChannel(channel);
        error.getErrorHandle().setErrCode(errcode);
        error.getErrorHandle().setErrInfo(errinfo); 
        return error;
    }

    /**
     * Same result as buildCommitTxnRequest with xo false.
     */
    public static IMgram buildTxnRequest(boolean chained, int tid, int tracking, 
        long clientId, int channel)
    {
        return buildGenericTxnRequest(
            MgramConstants.TX_REQUEST_COMMIT_SUBTYPE,false,chained,tid,tracking,clientId,channel,
            null,-1,false,-1,null);
    }

    public static IMgram buildCommitTxnRequest(boolean xo, boolean chained, int tid, 
        int tracking,long clientId, int channel)
    {
        return buildGenericTxnRequest(
            MgramConstants.TX_REQUEST_COMMIT_SUBTYPE,xo,chained,tid,tracking,clientId,channel,
            null,-1,false,-1,null);
    }

    /**
     * A no-dup commit adds a transaction ID and a lifespan, while the channel fields keep the
     * defaults of status -1 and a null ID.
     */
    public static IMgram buildNoDupCommitTxnRequest(boolean xo, boolean chained, int tid, 
        int tracking,long clientId, int channel, String transactionId,
        long lifespan)
    {
        return buildGenericTxnRequest(
            MgramConstants.TX_REQUEST_COMMIT_NO_DUP_SUBTYPE,xo,chained,tid,tracking,clientId,channel,
            transactionId,lifespan,false,-1,null);
    }

    /**
     * Channel no-dup commit: carries the transaction ID and lifespan plus the channel status and
     * channel ID.
     */
    public static IMgram buildNoDupChannelCommitTxnRequest(boolean xo, boolean chained, int tid,
        int tracking,long clientId, int channel, String transactionId,
        long lifespan, int channelStatus, String channelID)
    {
        return buildGenericTxnRequest(
                               MgramConstants.TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE,
                               xo,chained,tid,tracking,clientId,channel,
                               transactionId,lifespan,true,channelStatus,channelID);
    }

    /**
     * Delete passes tid -1, lifespan 0 and channel status -1, keeping only the transaction ID and
     * channel ID. This builder and the update builder are instance methods, unlike the other
     * transaction builders.
     */
    public IMgram buildNoDupChannelDeleteTxnRequest(boolean xo, int tracking,
       long clientId, int channel, String transactionId, String channelID)
    {
        return buildGenericTxnRequest(
                               MgramConstants.TX_REQUEST_DELETE_CHANNEL_NO_DUP_SUBTYPE,
                               xo,false,-1,tracking,clientId,channel,
                               transactionId,0,true,-1,channelID);
    }

    /**
     * Update passes tid -1 and chained false, with the given lifespan, channel status and channel
     * ID.
     */
    public IMgram buildNoDupChannelUpdateTxnRequest(boolean xo,
        int tracking,long clientId, int channel, String transactionId,
        long lifespan, int channelStatus, String channelID)
    {
        return buildGenericTxnRequest(
                               MgramConstants.TX_REQUEST_UPDATE_CHANNEL_NO_DUP_SUBTYPE,
                               xo,false,-1,tracking,clientId,channel,
                               transactionId,lifespan,true,channelStatus,channelID);
    }

        
    /**
     * Begin passes tid -1 and chained false, and no transaction or channel data.
     */
    public static IMgram buildBeginTxnRequest(
        boolean xo,int tracking,long clientId,int channel) 
    {
        return buildGenericTxnRequest(
            MgramConstants.TX_REQUEST_BEGIN_SUBTYPE,xo,false,-1,tracking,clientId,channel,
            null,-1,false,-1,null);
    }
    
    /**
     * Abort carries the chained flag and the TID of the transaction being ended.
     */
    public static IMgram buildAbortTxnRequest(
        boolean xo,boolean chained, int tid, int tracking, long clientId, int channel)
    {
        return buildGenericTxnRequest(
            MgramConstants.TX_REQUEST_ABORT_SUBTYPE,xo,chained,tid,tracking,clientId,channel,
            null,-1,false,-1,null);
    }

    /**
     * Every transaction request is built here: type 8, send, priority 0, with a TXNRequestPayload
     * whose handle receives every field before sync. The short typ is the request subtype held in
     * the payload handle, separate from the mgram type 8.
     */
    public static IMgram buildGenericTxnRequest(
         short typ,boolean xo, boolean chained, 
        int tid, int tracking, long clientId, int channel, String transactionId,
        long lifespan, boolean isChannel, int channelStatus, String channelID)
    {
        Mgram txnRequest = new Mgram(true);
        txnRequest.setType((byte)8);
        txnRequest.setRequestReplyType(Mgram.RRS_SEND);
        txnRequest.setPriority((byte)0);
        txnRequest.setChannel(channel);
        txnRequest.setPayload(new TXNRequestPayload(txnRequest));
        ITXNRequestHandle handle = txnRequest.getTXNRequestHandle();
        handle.setType(typ);
        handle.setXonce(xo);
        handle.setChained(chained);
        handle.setTID(tid);
        handle.setReplyTracking(tracking);
        handle.setClientId(clientId);
        handle.setTransactionId(transactionId);
        handle.setLifespan(lifespan);
        handle.setChannelState(channelStatus);
        handle.setChannelID(channelID);
        txnRequest.sync();
        return txnRequest;
    }    
    
    /**
     * Type-8 reply with priority 10 whose body is written by hand rather than through a payload
     * object.
     */
    public static IMgram buildTxnReply(short status, int nextTid, int tracking, int channel)
    {
        Mgram txnReply = new Mgram(true);
        txnReply.setType((byte)8);
        txnReply.setRequestReplyType(Mgram.RRS_REPLY);
        txnReply.setPriority((byte)10);
        txnReply.setChannel(channel);
        // Layout of the TXN_REPLY_BODY_LENGTH bytes: status at offset 0, tracking at 2 and next
        // TID at 6; p ends at 10, the full length.
        byte[] body = new byte[TXN_REPLY_BODY_LENGTH];
        int p = 0;
        ArrayUtil.writeShort(body, p, status);
        p += 2;
        ArrayUtil.writeInt(body,p,tracking);
        p += 4;
        ArrayUtil.writeInt(body,p,nextTid);
        p += 4;
        txnReply.setBody(body);
        return txnReply;
    }    
    
    /**
     * The status is fixed at 13, and ttl goes in as a long between tracking and next TID, at
     * offsets 0, 2, 6 and 14, so p ends at 18.
     */
    public static IMgram buildTxnActiveReply(long ttl,int nextTid, int tracking, int channel)
    {
        Mgram txnReply = new Mgram(true);
        txnReply.setType((byte)8);
        txnReply.setRequestReplyType(Mgram.RRS_REPLY);
        txnReply.setPriority((byte)10);
        txnReply.setChannel(channel);
        byte[] body = new byte[TXN_ACTIVE_REPLY_BODY_LENGTH];
        int p = 0;
        ArrayUtil.writeShort(body, p, (short)13);
        p += 2;
        ArrayUtil.writeInt(body,p,tracking);
        p += 4;
        ArrayUtil.writeLong(body,p,ttl);
        p += 8;
        ArrayUtil.writeInt(body,p,nextTid);
        p += 4;
        txnReply.setBody(body);
        return txnReply;
    }    
        
    
    /**
     * Type-26 send with an ExtendedTXNRequestPayload that carries an op and an Xid instead of a
     * subtype; getPayloadObject recreates this payload for non-reply type-26 mgrams.
     */
    public IMgram buildExtendedTxnRequest(boolean xo, boolean chained, int tid, 
        int tracking,long clientId, int channel, XidImpl xid, int op)
    {
        Mgram txnRequest = new Mgram(true);
        txnRequest.setType((byte)26);
        txnRequest.setRequestReplyType(Mgram.RRS_SEND);
        txnRequest.setPriority((byte)0);
        txnRequest.setChannel(channel);
        txnRequest.setPayload(new ExtendedTXNRequestPayload(txnRequest));
        IExtendedTXNRequestHandle handle = txnRequest.getExtendedTXNRequestHandle();
        handle.setOp(op);
        handle.setXonce(xo);
        handle.setChained(chained);
        handle.setTID(tid);
        handle.setReplyTracking(tracking);
        handle.setClientId(clientId);
        handle.setXid(xid);
        txnRequest.sync();
        return txnRequest;
    }

    /**
     * Broker-only: outside a broker m_brokerMgramCreator is null and this throws EAssertFailure.
     * The other broker-only builders below follow the same pattern.
     */
    public static IMgram buildGRConvertMgram(long code,long clientid,int channel,long token)
    {
        if (m_brokerMgramCreator != null)
            return(m_brokerMgramCreator.buildGRConvertMgram(code,clientid,channel,token));
        else
            throw(new EAssertFailure("Cannot create GR convert mgram without broker"));
    }
    
    /**
     * Type 21 on channel 0, with priority 10, route limit 1 and forced non-secure; the state and
     * URL arrays are set through its payload handle before sync.
     */
    public IMgram buildFailoverStatusNotification(int state, String[] localURLs, String[] standbyURLs)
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
        handle.setLocalURLs(localURLs);
        handle.setStandbyURLs(standbyURLs);
        status.sync();
        return status;
    }
    
    /**
     * Create a BatchPayload mgram that wraps and delivers the specfied Mgram.
     *
     * @param   firstMgram  the first mgram of the batch.
     *
     * @return A batch IMgram with the specified firstMgram
     */
    public static IMgram buildBatchMgram(IMgram firstMgram)
    {
        // Batch mgrams start from new Mgram(false) and receive default headers and the batch
        // payload in initBatchPayload.
        Mgram result = new Mgram(false);
        initBatchPayload(firstMgram,result);
        return result;
    }
    
    /**
     * Create a BatchPayload mgram that wraps and delivers the specfied Mgram.
     *
     * @param   firstMgram  the first mgram of the batch.
     * @param   tid  The txn id of the messages.
     *
     * @return A batch IMgram with the specified firstMgram
     */
    public static IMgram buildTxnBatchMgram(IMgram firstMgram, int tid)
    {
        Mgram result = new Mgram(false);
        BatchPayload bp = initBatchPayload(firstMgram,result);
        // Only the transaction variant sets a TID on the batch payload.
        bp.setTid(tid);
        return result;
    }
    
    //make the first mgram the first mgram in the bp and return the bp
    private static BatchPayload initBatchPayload(IMgram firstMgram,
        Mgram result)
    {
        // The payload is attached before the first mgram is set, and the type is 27, which
        // getPayloadObject maps back to BatchPayload.
        result.setStaticHeader(StaticHeader.getDefaultByteArray());
        result.setDynamicHeader(new DefaultDynamicHeader(result));
        BatchPayload bp = new BatchPayload(result);
        result.setPayload(bp);
        result.setType((byte)27);
        bp.setFirstMgram(firstMgram);
        return bp;
    }
    
    /**
     * Type-25 carrier whose operation type selects the operation; the builders below write
     * operation-specific bytes through its payload output stream and add nested mgrams to its
     * operation list.
     */
    public static IMgram buildOperationMgram(int operationType)
    {
        Mgram operation = new Mgram(true);
        operation.setType((byte)25);
        operation.getOperationHandle().setOperationType(operationType);
        return operation;
    }
    
    /**
     * IDR mgram with subtype 3 and no lists set.
     */
    public static IMgram buildIDRAckMgram()
    {
        Mgram m = initMGram();
        IIDRHandle handle = m.getIDRHandle();
        handle.setSubType((byte)3);
        m.sync();
        return m;
    }
    
    /**
     * Returns a Vector with exactly one IDR mgram, marked as having no more parts, with subtype 1
     * for a request and 2 otherwise. Response-required is set from needsResponseOnLast on that
     * single mgram.
     */
    public static List buildIDRMgramList(
        boolean isRequest,
        boolean needsResponseOnLast,
        boolean senderHasDoubt, 
        java.util.List dnrPubSub, 
        java.util.List dnrPTP,
        java.util.List ugaPubSub,
        java.util.List ugaPTP,
        java.util.List preq,
        java.util.List prep)
    {
        java.util.Vector l = new java.util.Vector();
        byte subType = isRequest ? 
            (byte)1 : 
            (byte)2;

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
        handle.setPREP(prep);
        handle.setPREQ(preq);
        m.sync();
        l.add(m);
        return l;
    }
    
    /**
     * Shared start for IDR mgrams: type 23, priority 12, route limit 1, non-secure, and an
     * IDRPayload.
     */
    private static Mgram initMGram()
    {
        Mgram m = new Mgram(true);
        m.setType((byte)23);
        configPriorityAndRouteLimitAndNonSecure(m);
        m.setPayload(new IDRPayload(m));
        return m;
    }

    /**
     * Type-32 mgram with the same priority, route limit and non-secure setup as IDR mgrams, and
     * the sync data set through its payload handle.
     */
    public static IMgram buildConnectionSyncMgram(AutoVec v)
    {
        Mgram m = new Mgram(true);
        m.setType((byte)32);
        configPriorityAndRouteLimitAndNonSecure(m);
        m.setPayload(new ConnectionSyncPayload(m));
        IConnectionSyncHandle handle = m.getConnectionSyncHandle();
        handle.setConnectionSyncData(v);
        m.sync();
        return m;
    }
    
    /**
     * Priority 12, route limit 1 and non-secure, shared by the IDR and connection-sync builders.
     */
    private static void configPriorityAndRouteLimitAndNonSecure(Mgram m)
    {
        m.setPriority((byte)12);
        m.setRouteLimit(1);
        m.setMgramNonSecure();
    }
    
    /**
     * Operation 1 with the client ID as an 8-byte long; an IOException from the payload stream is
     * printed and the mgram is still returned.
     */
    public static IMgram buildFirstMessageNotification(long clientID)
    {
        IMgram m = buildOperationMgram(1);
        try
        {
            m.getPayloadOutputStreamHandle().writeLong(clientID);
        }
        catch(java.io.IOException ioe)
        {
            ioe.printStackTrace();
        }
        return m;
    }
    
    /**
     * Same layout as buildFirstMessageNotification, with operation 21.
     */
    public static IMgram buildDeliveryFinished(long clientID)
    {
        IMgram m = buildOperationMgram(21);
        try
        {
            m.getPayloadOutputStreamHandle().writeLong(clientID);
        }
        catch(java.io.IOException ioe)
        {
            ioe.printStackTrace();
        }
        return m;
    }
    
    /**
     * Same layout as buildFirstMessageNotification, with operation 2.
     */
    public static IMgram buildLastMessageNotification(long clientID)
    {
        IMgram m = buildOperationMgram(2);
        try
        {
            m.getPayloadOutputStreamHandle().writeLong(clientID);
        }
        catch(java.io.IOException ioe)
        {
            ioe.printStackTrace();
        }
        return m;
    }
    
    /**
     * Operation 3: the payload holds the client ID and msg is nested; the wrapper takes msg's
     * priority, discardable flag and TTE.
     */
    public static IMgram buildSingleTargetMessage(long clientID, IMgram msg)
    {
        IMgram m = buildOperationMgram(3);
        try
        {
            m.getPayloadOutputStreamHandle().writeLong(clientID);
            m.getOperationHandle().addMgram(msg);
            m.setPriority(msg.getPriority());
            m.setDiscardable(msg.isDiscardable());
            m.setTTE(msg.getTTE());
        }
        catch(java.io.IOException ioe)
        {
            ioe.printStackTrace();
        }
        return m;
    }
    
    /**
     * The payload is a boolean telling whether an error message follows, the UTF message when
     * present, then the int error code. The rejected mgram is nested after the payload is written,
     * and the wrapper copies its security.
     */
    public static IMgram buildRejectionAckOp(IMgram rejected, int errorCode,
        String errorMsg, int channel)
    {
        IMgram m = buildOperationMgram(30);
        m.setChannel(channel);
        m.setPriority((byte)11);
        java.io.ObjectOutput oo = m.getPayloadOutputStreamHandle();
        try
        {
            if(errorMsg != null)
            {
                oo.writeBoolean(true);
                oo.writeUTF(errorMsg);
            }
            else
                oo.writeBoolean(false);
            oo.writeInt(errorCode);
        }
        catch(java.io.IOException ioe)
        {
            ioe.printStackTrace();
        }
        m.getOperationHandle().addMgram(rejected);
        populateSecureAndSecurityAttribute(rejected, m);
        return m;
    }
    
    /**
     * Operation 31 with priority 11; diagOp is widened from a short and written as a 4-byte int.
     */
    public static IMgram buildDiagnosticOpMgram(short diagOp, int channel)
    {
        IMgram m = buildOperationMgram(31);
        m.setChannel(channel);
        m.setPriority((byte)11);
        java.io.ObjectOutput oo = m.getPayloadOutputStreamHandle();
        try
        {
            oo.writeInt(diagOp);
        }
        catch(java.io.IOException ioe)
        {
            ioe.printStackTrace();
        }
        return m;
    }
    
    /**
     * Operation 13 when withLookup is true, otherwise 14; m is the only content the wrapper
     * carries.
     */
    public static IMgram buildLBSTargetMessage(IMgram m, boolean withLookup)
    {
        IMgram wrapper = buildOperationMgram(withLookup ? 
            13 :
            14);

        // copies the mgram's attributes; the output stream is not used here
        getOutputData(wrapper, m);
        
        wrapper.getOperationHandle().addMgram(m);
        return wrapper;
    }

    /**
     * Used by checkGuarFormatIsCorrect. The wrapper is reliable when the wrapped mgram is not
     * guaranteed, and guaranteed with the same tracking number when it is; the original is its
     * only nested mgram.
     */
    public static IMgram buildGuarFormatMgram(IMgram mgram)
    {
        IMgram wrapper = buildOperationMgram(25);
        
        if(!mgram.isGuarenteed())
            wrapper.setReliable();
        else
            wrapper.setGuarenteed(mgram.getGuarenteedTrackingNum());

        wrapper.getOperationHandle().addMgram(mgram);
        return wrapper;
    }

    /**
     * Writes the first bodyLength bytes of body after copying m's attributes, so body must hold at
     * least bodyLength bytes; the operation type comes from the caller.
     */
    public static IMgram buildLBSTargetMessage(IMgram m, int type, byte[] body, int bodyLength)
    {
        IMgram wrapper = buildOperationMgram(type);
        java.io.DataOutput out = getOutputData(wrapper, m);
        try
        {
            out.write(body, 0, bodyLength);
        }
        catch(java.io.IOException e)
        {
            e.printStackTrace();
        }
        wrapper.getOperationHandle().addMgram(m);
        return wrapper;
    }

    /**
     * Gets the wrapper's payload stream first, then copies the route limit, priority, discardable
     * flag, TTE, proxy recipients table, guaranteed tracking (only when m is guaranteed) and
     * security from m.
     */
    private static java.io.DataOutput getOutputData(IMgram wrapper, IMgram m)
        throws EAssertFailure
    {
        java.io.DataOutput out = wrapper.getPayloadOutputStreamHandle();
        wrapper.setRouteLimit(m.getRouteLimit());
        wrapper.setPriority(m.getPriority());
        wrapper.setDiscardable(m.isDiscardable());
        wrapper.setTTE(m.getTTE());
        wrapper.getBrokerHandle().setProxyRecipsTable(m.getBrokerHandle().getProxyRecipsTable());
        if (m.isGuarenteed())
        {
            wrapper.setGuarenteed(m.getGuarenteedTrackingNum());
        }
        populateSecureAndSecurityAttribute(m, wrapper);
        return out;
    }

    /**
     * The source comes first and the wrapper second. When m is secure, the wrapper gets m's
     * message protection and an attribute rebuilt from m's public attributes with the value 4, and
     * ESecurityInvalidLogistics becomes an unchecked EAssertFailure that keeps the cause. A
     * non-secure m leaves the wrapper unchanged.
     */
    private static void populateSecureAndSecurityAttribute(IMgram m, IMgram wrapper)
        throws EAssertFailure
    {
        if(m.isSecure())
        {
            wrapper.setMgramSecure(
                m.getMessageProtection());
            try
            {
                wrapper.setSecurityAttribute(
                    SecurityLogic.AttribsFromPublic(
                        (byte)4,
                        SecurityLogic.getPubAttr(m.getSecurity())));
            }
            catch (ESecurityInvalidLogistics il)
            {
                throw new EAssertFailure(il.getMessage(),il);
            }
        }
    }
    
    /**
     * Broker-only, like buildGRConvertMgram.
     */
    public static IMgram buildDisconnectReply(int channel, boolean reject)
    {
        if (m_brokerMgramCreator != null)
            return(m_brokerMgramCreator.buildDisconnectReply(channel, reject));
        else
            throw(new EAssertFailure("Cannot create DisconnectReply without broker"));
    }

    public static IMgram buildTxnEOFMarker()
    {
        if (m_brokerMgramCreator != null)
            return(m_brokerMgramCreator.buildTxnEOFMarker());
        else
            throw(new EAssertFailure("Cannot create TxnEOFMarker without broker"));
    }
    
    public static IMgram buildTxnSavePointMarker()
    {
        if (m_brokerMgramCreator != null)
            return(m_brokerMgramCreator.buildTxnSavePointMarker());
        else
            throw(new EAssertFailure("Cannot create TxnSavePointMarker without broker"));
    }
    

    /**
     * Same layout as buildFirstMessageNotification, with operation 20.
     */
    public static IMgram buildRemoteRestorePhasesDoneMgram(long clientID)
    {
        IMgram m = buildOperationMgram(20);
        try
        {
            m.getPayloadOutputStreamHandle().writeLong(clientID);
        }
        catch(java.io.IOException ioe)
        {
            ioe.printStackTrace();
        }
        return m;
    }
    
    public static IMgram buildResumeMgram(int channel, byte[] utfDestination,
        int utfLength, boolean routing)
    {
        if (m_brokerMgramCreator != null)
            return(m_brokerMgramCreator.buildResumeMgram(channel, utfDestination,utfLength, routing));
        else
            throw(new EAssertFailure("Cannot create Resume without broker"));
    }

    public static IMgram buildBlockMgram (int channel, byte[] utfDestination,
        int utfLength, boolean routing)
    {
        if (m_brokerMgramCreator != null)
            return(m_brokerMgramCreator.buildBlockMgram(channel, utfDestination,utfLength, routing));
        else
            throw(new EAssertFailure("Cannot create Block without broker"));
    }
    
    public static final IMgram buildPTPFlowControlMgram(int channel, String routing,
       progress.message.zclient.ISubject subject, boolean isPubSub, byte subType)
    {
        if (m_brokerMgramCreator != null)
            return(m_brokerMgramCreator.buildPTPFlowControlMgram(channel, routing, subject, isPubSub, subType));
        else
            throw(new EAssertFailure("Cannot create PTPFLowControl without broker"));
    }
    
    public static IMgram buildNack(long tracking, int channel)
    {
        if (m_brokerMgramCreator != null)
            return(m_brokerMgramCreator.buildNack(tracking,channel));
        else
            throw(new EAssertFailure("Cannot create Nack without broker"));
    }
    
    public static IMgram buildRouteRequest(int channel, int requestType, long requestTime, int infoCount,
        byte[] routeInfo)
    {
        if (m_brokerMgramCreator != null)
            return(m_brokerMgramCreator.buildRouteRequest(channel,requestType,requestTime,infoCount,routeInfo));
        else
            throw(new EAssertFailure("Cannot create Route Request without broker"));
    }
    
    public static IMgram buildIBConvertMgram(long token, int channel)
    {
        if (m_brokerMgramCreator != null)
            return(m_brokerMgramCreator.buildIBConvertMgram(token,channel));
        else
            throw(new EAssertFailure("Cannot create IB Convert without broker"));
    }
    
    public static IMgram buildStateEventMgram(IStateEvent event, boolean tteTTLConvert)
    {
        if (m_brokerMgramCreator != null)
            return(m_brokerMgramCreator.buildStateEventMgram(event, tteTTLConvert));
        else
            throw(new EAssertFailure("Cannot create StateEvent without broker"));
    }
    
    public static IMgram buildDatabaseMgram(ISaverOp op)
    {
        if (m_brokerMgramCreator != null)
            return(m_brokerMgramCreator.buildDatabaseMgram(op));
        else
            throw(new EAssertFailure("Cannot create DatabaseMgram without broker"));
    }
    
    public static IMgram buildReplicatedMgram(IMgram replicatedMgram, boolean tteTTLConvert)
    {
        if (m_brokerMgramCreator != null)
            return(m_brokerMgramCreator.buildReplicatedMgram(replicatedMgram, tteTTLConvert));
        else
            throw(new EAssertFailure("Cannot create ReplicatedMgram without broker"));
    }
    
    /**
     * Returns a new SidebandData on each call.
     */
    public static ISidebandData buildSidebandData()
    {
        return (new SidebandData());
    }
    
    /**
     * Picks a payload class from the type byte. Types not matched here, and replies of type 8 or
     * 26, go to the broker creator when it is loaded and otherwise to DefaultPayload. Example: a
     * type-8 reply leaves result null, so outside a broker it gets a DefaultPayload.
     */
    public static Payload getPayloadObject(byte type, Mgram m)
    {
        Payload result = null;
        switch (type)
        {
            case 18:
            case 19:
                result = new QueueFlowControlPayload(m);
                break;
            case 3:
            case 14:
            case 33:
            case 36:
                result = new AckPayload(m);
                break;
            case 6:
                result = new FlowControlPayload(m);
                break;
            // Type 4 returns null at once, skipping both the broker fallback and DefaultPayload.
            case 4:
                // version mgrams have no payload object
                return null;
            case 8:
                if (!m.isReply())
                    result = new TXNRequestPayload(m);
                break;
            case -1:
                result = new ErrorPayload(m);
                break;
            case 23:
                result = new IDRPayload(m);
                break;
            case 26:
                if (!m.isReply())
                    result = new ExtendedTXNRequestPayload(m);
                break;
            case 27:
                result = new BatchPayload(m);
                break; 
            case 28:
                result = new AckListPayload(m);
                break;   
            case 32:
                result = new ConnectionSyncPayload(m);
                break;
            case 20:
                result = new NackPayload(m);
                break;
            case 21:
                result = new FailoverStatusNotificationPayload(m);
                break;              
            case 37:
                result = new PTPFlowControlPayload(m);
                break;
        }
        
        if (result == null && m_brokerMgramCreator != null)
            result = m_brokerMgramCreator.getPayloadObject(type, m);
        
        if(result == null)
            result = new DefaultPayload(m);
        
        return(result);
    }
    
    /**
     * Fixed protocol version reported by this converter.
     */
    public byte getVersion()
    {
        return(26);
    }
}
