package progress.message.msg.v25;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.IMgramConverterHandle;
import progress.message.msg.IMgramStatusListener;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramDeliveryContext;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;
import progress.message.zclient.ISecureOutputStream;
import progress.message.zclient.SecurityLogic;

/**
 * Handles the breakdown/build up of v24 mgrams, converting between
 * the v24 wire format and v25 mgrams.<br>
 * <p>
 * initializeConverter() must be called before createMgram() or
 * any of the delivery methods are used.
 *
 */
public class MgramConverter24 extends DebugObject implements IMgramConverter
{
    /**
     * Loaded by name in the constructor; initializeConverter passes this converter the same
     * properties.
     */
    private IMgramConverter      m_converter;
    private ClientSecurityContext     m_csc;
    private ISecureInputStream   m_sis;
    private ISecureOutputStream  m_sos;
    private boolean              m_tteTTLConvert;
    private IMessageProtection   m_mp;
    private IMgramStatusListener m_listener;
    private boolean              m_canBeEncrypted;
    private byte[] m_encryptedMessageKey;
    /**
     * Stays null until initializeConverter runs, so createMgram skips the counter reset before
     * then.
     */
    private StreamUtilCounter    m_counter         = null;
 
    /**
     * Construct a V24 mgram converter
     *
     */
    public MgramConverter24() throws ClassNotFoundException, 
        IllegalAccessException, InstantiationException
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "MgramConverter24" : null);
        
        // Loaded reflectively. If the class is absent, construction fails with
        // ClassNotFoundException.
        Class converterClass = 
            Class.forName("progress.message.msg.v24.MgramCreator");
        
        m_converter = (IMgramConverter)converterClass.newInstance();
    }
    
    /**
     * Create an Mgram from a v24 input stream.
     */
    @Override
    public IMgram createMgram(InputStream is) throws 
        IOException, EMgramVersionMismatch, EMgramFormatError
    {
        // Reset for every mgram so the counter handed to the payload reader counts only this
        // mgram's bytes.
        if (m_counter != null)
           m_counter.resetCounter();
            
        Mgram result = new Mgram(false);
        
        // create the old-style static header
        progress.message.msg.v24.StaticHeader oldSh = 
            new progress.message.msg.v24.StaticHeader(m_listener,result);
        
        // The static header is read first because its type and security bits decide what follows
        // on the stream.
        oldSh.initStaticHeaderFromStream(is, m_tteTTLConvert);
        
        // now check to see if we'd like to convert the TTE to TTL
        if (m_tteTTLConvert)
        {
            result.setTTE_TTL(true);
        }
        
        // copy the old static header to a v25 static header
        byte[] oldShArray = oldSh.getRawHeader();
        // A copy with only the version byte changed to 25; the v24 raw header array stays as read.
        byte[] newSh = createV25sh(oldShArray);
        
        // when converting between TTE and TTL, call getTTE so the
        // static header gets converted to TTE
        result.setStaticHeader(newSh);
        
        if (m_tteTTLConvert)
            result.getTTE();
        
        // now we must read in the other part of the mgram in the payload
        if (StaticHeader.getType(newSh) != 4)
        {
            // build the v25 DynamicHeader
            DynamicHeader newDh = 
                Mgram.initDynamicHeaderFromStream(is, 
                                                  StaticHeader.isSecure(newSh),
                                                  m_mp, result);
            
            // Installed before the payload is read, since the payload reader is given both newDh
            // and result.
            result.setDynamicHeader(newDh);
            
            // now initialize the payload
            Payload newPayload = 
                Mgram.initPayloadFromStream(is, m_sis, m_mp, m_csc, 
                                            oldShArray, newDh, result, m_counter);
            
            result.setPayload(newPayload);
        }
        // if it is a session mgram, read in the session version if present
        else
        {
            // Type 4 mgrams carry no dynamic header or payload, only an optional trailing session
            // version byte.
            if (StaticHeader.hasSessionVer(newSh))
                result.setSessionVer(StreamUtil.readByte(is));
        }
        
        return result;
    }
    
    /**
     * Not implemented
     */
    @Override
    public IMgram createMgram(byte version, InputStream is) throws 
        IOException, EMgramVersionMismatch, EMgramFormatError
    {
        // Always returns null; only the single-argument createMgram reads v24 streams.
        return null;
    }

    /**
     * Write the Mgram to a stream to a v24 client  
     */
    public void writeMgramToNetworkStream(IMgram m, int channel, 
                                          OutputStream os) throws IOException
    {
        // if the mgram is not a v24 mgram then break it into
        // a v24 sh and dh
        if (m.getVersion() != 24)
        {
            // build the new v24 static header
            progress.message.msg.v24.StaticHeader oldSh = 
                createV24sh(m,channel);
        
            // Passes -1 because createV24sh has already put the delivery channel into the header.
            oldSh.writeToStream(os, -1, m_tteTTLConvert);
        
            // and write the dynamic header
            IMgramConverterHandle.IDynamicHeader newDh = 
                m.getMgramConverterHandle().getInternalDynamicHeader();
            
            boolean isSecure = m.isSecure();
            
            // The pad is recalculated before createV24dh, which copies newDh's pad into the v24
            // header.
            if (isSecure)
                m.getMgramConverterHandle().recalculatePad(m_mp);
            
            progress.message.msg.v24.DynamicHeader oldDh =
                createV24dh(isSecure, m_mp, newDh, null, null);
        
            oldDh.writeToStream(os, m_mp);
        
            // and write the payload
            m.writePayloadToStream(os, m_sos);
        }
        // otherwise, it was a v24 one, so do the redirect
        else
            m.writeMgramToStream(os, m_csc, m_sos, m_mp,
                                 m_tteTTLConvert);
    }
    
    /**
     * Deliver a secure mgram that is sliced with the message key
     */
    public void messageKeySlicedDelivery(IMgram m, int channel, 
                                         OutputStream os) throws IOException
    {
        // get the internal mgram converter handle
        IMgramConverterHandle mch = m.getMgramConverterHandle();
        
        // build the new v24 static header
        progress.message.msg.v24.StaticHeader sh = 
            createV24sh(m,channel);

        // write it out to the stream
        sh.writeToStream(os, channel, true);

        // encrypt the message key and recalculate the pad
        byte[] encryptedMessageKey = m_encryptedMessageKey;
        // The buffer passed in is the one array allocated in initializeConverter. It is reused by
        // every call on this converter and is null when no message protection was supplied.
        m.getBrokerHandle().
            encryptMessageKey(encryptedMessageKey, m_mp);
        // Recalculated after key encryption and before the dynamic header is built from newDh.
        mch.recalculatePad(m_mp);

        // calculate the digest on the header
        byte[] headerDigest = null;

        // the header is MACed with the message key
        if (SecurityLogic.isMKeyMacHeader(m.getSecurity()))
        {
            // MACs the raw v24 header just written, keyed with the mgram's own message key.
            headerDigest =
                m.getBrokerHandle().
                macByteArray(sh.getRawHeader(), 
                             8,
                             m.getMessageKey(),
                             m.getMessageKey().length, m_mp);
        }

        // get the reencrypted dynamic header
        IMgramConverterHandle.IDynamicHeader newDh = 
            mch.getInternalDynamicHeader();

        // build a new DynamicHeader and write to stream
        progress.message.msg.v24.DynamicHeader dh =
            createV24dh(m.isSecure(), m_mp, newDh, encryptedMessageKey,
                        headerDigest);

        // The encrypted key and header MAC given here replace the values newDh holds; a null
        // digest falls back to newDh's.
        dh.writeToStream(os, m_mp);

        // now write the payload to the stream
        mch.getInternalPayload().writeToStream(os);
    }
    
    /**
     * Re-encrypt the DynamicHeader and deliver the mgram
     */
    public void sessionKeySlicedDelivery(IMgram m, int channel,
                                         ClientSecurityContext csc, OutputStream os) throws IOException
    {
        // get the internal mgram converter handle
        IMgramConverterHandle mch = m.getMgramConverterHandle();
        
        // build the new v24 static header
        progress.message.msg.v24.StaticHeader sh = 
            createV24sh(m,channel);
        
        // write it out to the stream
        sh.writeToStream(os, channel, true);

        // generate a new digest with the session digest key

        byte[] mac = null;

        // Only session-key digest mgrams get a fresh MAC. For session-key encryption mac stays
        // null, and createV24dh keeps newDh's digest.
        if (SecurityLogic.isSKeyDigest(m.getSecurity()))
        {
            // Uses the digest key of the csc passed to this call, not m_csc.
            mac = mch.calculateMac(csc.getDigestKey(), m_mp);
        }

        // get the reencrypted dynamic header
        IMgramConverterHandle.IDynamicHeader newDh = 
            m.getMgramConverterHandle().getInternalDynamicHeader();

        // set the new pad
        mch.recalculatePad(m_mp);

        // build a new DynamicHeader and write to stream
        progress.message.msg.v24.DynamicHeader dh =
            createV24dh(m.isSecure(), m_mp, newDh, null, mac);
        // The payload goes out through m_sos, so it is written in the secure output stream's form.
        dh.writeToStream(os, m_mp);

        // now write the payload to the stream
        m.writePayloadToStream(os, m_sos);
    }
    
    /**
     * Deliver the secure mgram to the v24 client, but update the encryption
     * of the DynamicHeader if it needs to be
     */
    @Override
    public void secureDeliver(IMgram m, int channel, ClientSecurityContext csc,
                              OutputStream os, MgramDeliveryContext ctx) throws IOException
    {
        // Checked before anything is written, so an operation mgram never leaves a partial header
        // on the stream.
        assertOperationMgram(m);
        
        // if the mgram is set to slice with the message key
        if (m.isSecure() && (SecurityLogic.isMKeyMacHeader(m.getSecurity()) 
                             || SecurityLogic.isMKeyDigest(m.getSecurity())))
        {
            // Message-key flags are tested first. An mgram with both message-key and session-key
            // flags takes this path.
            messageKeySlicedDelivery(m, channel, os);
        }
        // if the mgram is set to be sliced with the session key
        else if (m.isSecure() && (SecurityLogic.isSKeyDigest(m.getSecurity())
                                  || SecurityLogic.isSKeyEncryption(m.getSecurity())))
        {
            // The caller's csc is passed on here; the other two paths ignore it.
            sessionKeySlicedDelivery(m, channel, csc, os);
            
        }
        // otherwise write it out as is
        else
        {
            // Non-secure mgrams, and secure ones with none of the slicing flags, are written
            // unchanged.
            writeMgramToNetworkStream(m, channel, os);
        }
        
    }

    /**
     * NOT USED
     */
    public void writeMgramToStreamNonSecure(OutputStream os, IMgram m, 
                                            boolean tteTTLConvert) throws IOException
    {
    }

    /**
     * Deliver the mgram to the v24 client on the mgram's own channel
     */
    @Override
    public void deliver(IMgram m, OutputStream os) throws IOException
    {
        // Channel -1 makes createV24sh use the mgram's own channel. The delivery context is unused
        // on this path.
        deliver(m, -1, os, null);
    }
    
    /**
     * Deliver the mgram to the v24 client
     */
    @Override
    public void deliver(IMgram m, int channel, OutputStream os, MgramDeliveryContext ctx)
        throws IOException
    {
        assertOperationMgram(m);
        writeMgramToNetworkStream(m, channel,os);
    }
    
    /**
     * Read a event log-stylized mgram and return it in V25 format
     */
    @Override
    public IMgram unserialize(InputStream os, boolean tteTTLConvert) throws IOException
    {
        // The flag is ignored; unserialize always turns TTE-to-TTL conversion off for logged
        // mgrams.
        return unserialize(os);
    }
    


    
    /**
     * Read the Mgram from the stream
     */
    public IMgram unserialize(InputStream in) throws IOException
    {
        // Fields are read strictly in log order, and unused fields are still read to keep the
        // stream position aligned.
        Mgram result      = null;
        Payload payload      = null;
        DynamicHeader dh     = null;

        //create the Mgram
        result = new Mgram(false);

        try
        {
            // need to create the dynamic header first
            dh = new DefaultDynamicHeader(result);
            // Placeholder headers are installed before any setter runs. The static header is
            // replaced later by the one read from the stream.
            result.setDynamicHeader(dh);

            byte[] sh = StaticHeader.getDefaultByteArray();
            result.setStaticHeader(sh);

            result.setSenderID(StreamUtil.readLong(in));
            // delivery status
            StreamUtil.readBoolean(in);

            result.setChannel(StreamUtil.readInt(in));

            /** next value is not used */
            StreamUtil.readInt(in);
            // control flags
            StreamUtil.readShort(in);
            // properties flags - skipping
            StreamUtil.readShort(in);

            int messageLen = StreamUtil.readInt(in);

            // mgram version
            StreamUtil.readByte(in);

            byte type = StreamUtil.readByte(in);

            // The type must be set before the switch, which reads it back from result.
            result.setType(type);

            /*****************************************************************/
            int daf = StreamUtil.readInt(in);

            /* next value is not used */
            StreamUtil.readInt(in);

            switch(result.getType()) {
                // Type -2 records end after these fields. The mgram keeps the default static
                // header and an empty DefaultPayload.
                case -2:
                    payload = new DefaultPayload(result);
                    result.setPayload(payload);
                    // get out
                    return result;
                // Types 3 and 14 get an AckPayload; every other type gets a DefaultPayload.
                case 3:
                case 14:
                    payload = new AckPayload(result);
                    break;
                default:
                    payload = new DefaultPayload(result);
                    break;
            }

            // the payload must be set before the header values below
            result.setPayload(payload);

            result.setDestinationAddressFormat(daf);

            /*******************************************************************/
            int raf = StreamUtil.readInt(in);
            boolean isRequest = StreamUtil.readBoolean(in);
            boolean isReply = StreamUtil.readBoolean(in);

            // If both flags are set, reply type 3 wins because it is set last.
            if(isRequest)
                result.setRequestReplyType(Mgram.RRS_REQUEST);

            if(isReply) 
            {
                // The reply-to format is always read but applied only to replies.
                payload.setReplyToAddressFormat(raf);
                result.setRequestReplyType(Mgram.RRS_REPLY);
            }

            long trackingNum = StreamUtil.readLong(in);

            // skipping
            StreamUtil.readByte(in);

            // Always read to keep the position, but used only for replies.
            byte replyPrio = StreamUtil.readByte(in);

            if(isReply)
                result.setReplyPriority(replyPrio);

            result.setJMSPersistent(StreamUtil.readBoolean(in));

            /*********************************************************************/
            // offset_array[MAX_OFFSETS] in ZHeader
            int messageLenLoc = StreamUtil.readInt(in);
            // not used
            StreamUtil.readInt(in);
            // property offset
            StreamUtil.readInt(in);
            StreamUtil.readInt(in);
            // app offset
            StreamUtil.readInt(in);
            StreamUtil.readInt(in);
            // body region
            StreamUtil.readInt(in);
            // guaranteed location
            int guarLoc =  StreamUtil.readInt(in);

            /** 0 if not guaranteed */
            if(guarLoc != 0)
                result.setGuarenteed(trackingNum);

            /* next values are not used */
            StreamUtil.readInt(in);
            StreamUtil.readInt(in);

            // The subject string is present in the stream only when its location is nonzero.
            int subjectLocation = StreamUtil.readInt(in);

            if(subjectLocation != 0)
                result.setSubject(StreamUtil.readUTF(in));

            // not used
            StreamUtil.readInt(in);

            // tte
            long tte = StreamUtil.readLong(in);
            // A TTE of zero or less leaves the mgram's TTE unset.
            if(tte > 0)
                result.setTTE(tte);

            /*************************************************************************/
            /* next value is not used */
            StreamUtil.readInt(in);

            // pad
            int pad = StreamUtil.readInt(in);

            // sender id offset, not used
            StreamUtil.readInt(in);
            StreamUtil.readInt(in);

            result.setSequenceNumber(StreamUtil.readLong(in));

            // -1 means no sideband bytes follow. Any value below -1 is also skipped, and zero or
            // more reads that many bytes.
            int sidebandLength = StreamUtil.readInt(in);

            // read the sideband data
            SidebandData sbData = null;

            if (sidebandLength > -1)
            {
                byte[] sidebandBytes = new byte[sidebandLength];
                StreamUtil.readBytes(in, sidebandBytes, 0, sidebandLength);
                sbData = new SidebandData();
                sbData.fromByteArray(sidebandBytes, 0);
            }
            // property length
            StreamUtil.readInt(in);

            // build the static header
            progress.message.msg.v24.StaticHeader oldSh = 
                new progress.message.msg.v24.StaticHeader(m_listener,result);
            
            // This static header follows the log fields. TTE conversion is passed as false here
            // too.
            oldSh.initStaticHeaderFromStream(in, false);

            // copy the old static header to a v25 static header
            byte[] oldShArray = oldSh.getRawHeader();
            byte[] staticHeader = createV25sh(oldShArray);
            result.setStaticHeader(staticHeader);

            if (StaticHeader.isSecure(staticHeader))
            {
                // A secure static header replaces the default dynamic header with its secure
                // variant before the header is read.
                dh = dh.getSecureDynamicHeader(null);
                result.setDynamicHeader(dh);
            }
            // no TTE to TTL conversion for logged mgrams
            result.setTTE_TTL(false);

            int dynamicHeaderLength = messageLenLoc + 4 - 20;
            dh.initDynamicHeaderFromStream(in);

            if (StaticHeader.isSecure(staticHeader))
            {
                dh.setMessagePad(pad);
                
                byte security = result.getSecurity();
                
                // Raw encrypted buffers are kept only when the mgram uses message-key encryption
                // and CAN_BE_ENCRYPTED was set. Otherwise the payload is parsed normally.
                if (SecurityLogic.isMKeyEncryption(security) && m_canBeEncrypted)
                {
                    // if it was actually encrypted, then we need to pull the header
                    // and the body, sidebands. etc enough to copy into the ISecureInputStream
                    // input stream.
                    
                    DefaultPayload defaultPayload = (DefaultPayload)payload;
                    
                    // Example: messageLen 100 with sidebandLength 20 gives 80; with sidebandLength
                    // -1 it gives 100.
                    int preBodyLength = messageLen - ((sidebandLength == -1) ? 0 : sidebandLength);
                    byte[]preBody = new byte[preBodyLength];
                    StreamUtil.readBytes(in, preBody, 0, preBodyLength);
                    
                    defaultPayload.setPreBodyBuffer(preBody);
                    
                    // sbData is non-null here, since it was created whenever sidebandLength was
                    // above -1.
                    if (sidebandLength > -1)
                    {
                       byte[]sidebandData = new byte[sidebandLength];
                       StreamUtil.readBytes(in, sidebandData, 0, sidebandLength);
                       sbData.setSidebandBuffer(sidebandData);
                       result.setSidebandData(sbData);
                    }
                    
                    int bodyLength = 
                           messageLen - ((sidebandLength == -1) ? 0 : sidebandLength) - preBodyLength;
                        
                    byte[] body = null;
                    
                    if (bodyLength > 0)
                    {
                        body = new byte[bodyLength];
                        
                        StreamUtil.readBytes(in, body, 0, bodyLength);
                    }
                    defaultPayload.setBody(body, bodyLength);
                    
                    // read in the encrypted pad bytes
                    byte[] padArray = new byte[pad];
                    
                    // The pad length comes from the pad field read earlier in the log record.
                    StreamUtil.readBytes(in, padArray, 0, pad);
                    
                    defaultPayload.setPadBuffer(padArray);
                    
                    // tell the thing that the the payload is encrypted
                    defaultPayload.setEncrypted();
                }
                else
                {
                    payload.initPayloadFromStream(in);
                }
            }
            else
                payload.initPayloadFromStream(in);

            // The two transactional-publish ints trail the payload, so they must be read after it.
            if (result.isTransactionalPublish())
            {
                result.setTxnPublish(StreamUtil.readInt(in), StreamUtil.readInt(in));
            }
            if (CALLBACK)
                callback("Mgram unserialized", 0, result);

            return result;
        } 
        catch(EMgramVersionMismatch e) 
        {
            // Checked format errors become EAssertFailure, and the cause is not attached.
            throw new EAssertFailure("Invalid Mgram version in log");
        }
        catch(EMgramFormatError e) 
        {
            throw new EAssertFailure("Mgram format is corrupt");
        }
    }
 
    
    /**
     * Serialize the mgram
     */
    @Override
    public void serialize(OutputStream os, IMgram m, boolean tteTTLConvert) throws IOException
    {
        // Always throws; this converter can read logged v24 mgrams but never write them.
        throw new EAssertFailure("Unable to serialize v24 mgrams to the log or database");
    }
    
    /**
     * Initialize the converter
     */
    @Override
    public void initializeConverter(Hashtable properties)
    {
        // Any missing property leaves its field null.
        m_csc =
        (ClientSecurityContext)properties.get(MgramConstants.CLIENT_SECURITY_CONTEXT);
        m_sis = 
        (ISecureInputStream)properties.get(MgramConstants.SECURE_INPUT_STREAM);
        m_sos = 
        (ISecureOutputStream)properties.get(MgramConstants.SECURE_OUTPUT_STREAM);
        m_mp =
        (IMessageProtection)properties.get(MgramConstants.MESSAGE_PROTECTION);

         // set the encrypted message key
         if ( m_mp != null)
         {
            // Sized to the protection's output size for one secret key. It stays null when no
            // MESSAGE_PROTECTION is given.
            m_encryptedMessageKey = 
                new byte[ m_mp.getOutputSize(m_mp.getSecretKeyLength())];
         }

        m_listener =
            (IMgramStatusListener)properties.get(MgramConstants.MGRAM_STATUS_LISTENER);
        
        Boolean tteTTL =
            (Boolean)properties.get(MgramConstants.TTE_TTL_CONVERT);
        
        // A missing TTE_TTL_CONVERT flag means no conversion.
        if (tteTTL != null)
            m_tteTTLConvert = tteTTL;
        else
            m_tteTTLConvert = false;
        
        Boolean canBeEncrypted =
            (Boolean)properties.get(MgramConstants.CAN_BE_ENCRYPTED);
        
        // A missing CAN_BE_ENCRYPTED flag means logged payloads are always parsed rather than kept
        // as encrypted buffers.
        if (canBeEncrypted != null)
            m_canBeEncrypted = canBeEncrypted;
        else
            m_canBeEncrypted = false;
        
        // The counter is created only here, replacing any previous one.
        m_counter = new StreamUtilCounter(true);
        
        m_converter.initializeConverter(properties);
    }
    
    /********************
     * Utility Methods
     */
    private progress.message.msg.v24.StaticHeader createV24sh(IMgram m, int channel)
    {
        progress.message.msg.v24.StaticHeader v24 = null;
        
        v24 = new progress.message.msg.v24.StaticHeader(null, null);
        
        // A type 4 header carries only the session version and post-v22 flag. No other fields are
        // set and sync is not called.
        if (m.getType() == 4)
        {
            if (m.hasSessionVer())
                v24.setSessionVer(m.getSessionVersion());

            v24.setPostV22(m.isPostSV22());

        }
        else
        {
            // -1 is the sentinel for "use the mgram's own channel".
            if(channel != -1)
                v24.setChannel(channel);
            else
                v24.setChannel(m.getChannel());

            if(m.hasID())
                v24.enableID();

            v24.enableTTE(m.isTTE());

            v24.setDestinationAddressFormat(m.getSubjectFormat());

            v24.setDiscardable(m.isDiscardable());
            v24.setGuarenteed(m.isGuarenteed());
            v24.setJMSPersistent(m.isJMSPersistent());
            v24.setMgramSecure(m.isSecure());

            v24.setPriority(m.getPriority());
            v24.setRequestReplyType(m.getRequestReplyFieldType());
            v24.setRouteLimit(m.getRouteLimit());
            v24.setSuccessor(m.isSuccessor());
            v24.setTTE(m.getTTE());
            v24.setTxn(m.hasTxn());

            // type is part of the static header
            v24.setType(m.getType());

            v24.setTxnPublish(m.getBrokerHandle().isTransactionalPublish());

            /** re-create the static header array */
            v24.sync();
        }
        
        return v24;
    }
    
    /**
     * Message length is always copied. Digest, key, pad and security byte are copied only for
     * secure mgrams, and non-null arguments take precedence over newDh's values.
     */
    private progress.message.msg.v24.DynamicHeader createV24dh(boolean isSecure, 
                                                               IMessageProtection mp,
                                                               IMgramConverterHandle.IDynamicHeader newDh,
                                                               byte[] encryptedMessageKey,
                                                               byte[] digest) throws IOException
    {
        // build a new DynamicHeader
        progress.message.msg.v24.DynamicHeader dh = 
            new progress.message.msg.v24.DefaultDynamicHeader(null);
        
        dh.setMessageLength(newDh.getMessageLength());
        
        if (isSecure)
        {
            // build a secure dynamic header
            dh = new progress.message.msg.v24.SecureDynamicHeader(mp, dh);
            
            // use the given digest if there is one
            if (digest != null)
                dh.setMessageDigest(digest);
            else
                dh.setMessageDigest(newDh.getDigest());
            
            // use the given encrypted message key if there is one
            if (encryptedMessageKey != null)
                dh.setMessageKey(encryptedMessageKey);
            else
                dh.setMessageKey(newDh.getMessageKey());
                
            dh.setMessagePad(newDh.getMessagePad());
            dh.setSecurityAttributeByte(newDh.getSecurity());
        }
        
        return dh;
    }
    
    private byte[] createV25sh(byte[] oldSh)
    {
        byte[] result = new byte[oldSh.length];
        
        // Copying leaves the caller's array untouched; only the copy's version is rewritten.
        System.arraycopy(oldSh, 0, result, 0, oldSh.length);
        
        // set the version in the copied array to be that of v25.
        StaticHeader.setVersion(Mgram.CURR_VERSION, result);
        
        return result;
    }
    
    private void assertOperationMgram(IMgram m)
    {
        // Operation mgrams have no v24 form, so delivery is refused outright.
        if (m.supportsOperationHandle())
            throw new EAssertFailure("Unable to send Operation Mgram to version 24 client");
    }
    
    /**
     *  Get the version of the converter
     */
    @Override
    public byte getVersion()
    {
        return 24;
    }
}
