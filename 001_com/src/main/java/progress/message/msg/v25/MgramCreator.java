/*
 * Converts version-25 mgrams between objects and byte streams, and builds the control mgrams that
 * the messaging layer sends. A static initializer prepares reusable header and payload byte
 * templates and prototype ping mgrams. It also tries to load an optional broker-side creator;
 * builders that need the broker delegate to it and fail with EAssertFailure when it is absent.
 * Per-instance security objects and a stream counter are set by initializeConverter and then used
 * by the createMgram, deliver and secureDeliver paths. Operation mgrams carry child mgrams,
 * written and read as an int count followed by each child, recursively.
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
 * Most builders return a fresh Mgram, and the template-based builders copy the static byte
 * templates before changing them. Instance fields hold the security objects that
 * initializeConverter supplies, so one converter is tied to one set of security settings.
 */
public class MgramCreator extends DebugObject implements IMgramConverter 
{
	/**
	 * Prototype guaranteed ack, built once in the static initializer with tracking number 0.
	 */
	private static Mgram m_guarAckMgram = null;
	/**
	 * Static-header template for acks, with type 3 and priority 11 set once. buildAck copies it
	 * before setting a channel, so the template itself never changes.
	 */
	private static byte[] m_ackStaticHeader;
	/**
	 * Dynamic-header template for acks. Its message length of 16 is overwritten on each copy with
	 * the real payload length.
	 */
	private static byte[] m_ackDynamicHeader;

	/**
	 * Flow-control templates. buildFlowControlMgram copies all three of these before patching the
	 * channel and minimum priority.
	 */
	private static byte[] m_flowControlStaticHeader;
	private static byte[] m_flowControlDynamicHeader;
	private static byte[] m_flowControlPayload;
	
	/**
	 * Prototypes that buildPingRequest and buildPingReply clone, so the header setup is done only
	 * once.
	 */
	private static Mgram m_pingRequest;
	private static Mgram m_pingReply;

    private static Mgram m_flowControl;

	/**
	 * Request body layout: short read-only flag, int session ID, int transaction ID, long
	 * expiration, which is 2 + 4 + 4 + 8 = 18 bytes.
	 */
	private static int TXN_REQUEST_BODY_LENGTH = 2 + 4 + 4 + 8;
	/**
	 * Reply body layout: short status, int session ID, int transaction ID, which is 2 + 4 + 4 = 10
	 * bytes.
	 */
	private static int TXN_REPLY_BODY_LENGTH = 2 + 4 + 4;
	
	/**
	 * Set reflectively in the static initializer. It stays null when the broker class cannot be
	 * loaded or instantiated, and every broker-only builder checks it first.
	 */
	private static IBrokerMgramCreator m_brokerMgramCreator = null;

	static
	{		
		// getDefaultByteArray is called separately for each template and prototype, so no two of
		// them share one array.
		m_ackStaticHeader = StaticHeader.getDefaultByteArray(); 

		// The header has no owning mgram here. It is used only to produce the serialized byte form
		// kept in m_ackDynamicHeader.
		DynamicHeader hd = new DefaultDynamicHeader(null);
		hd.setMessageLength (16);
		m_ackDynamicHeader = hd.toByteArray();

		StaticHeader.setType( (byte)3, m_ackStaticHeader);
		StaticHeader.setPriority( (byte)11, 
                                  m_ackStaticHeader);

		// guaranteed ack mgram is an ack mgram made with mgram.setGuaranteed(0)
		m_guarAckMgram = new Mgram(false);
		// The guaranteed ack is built from header and payload objects, not from byte caches.
		// sync() runs last so that the type, priority and guaranteed settings are applied to the
		// object's state.
		m_guarAckMgram.setStaticHeader  ( 
                            StaticHeader.getDefaultByteArray());
		m_guarAckMgram.setDynamicHeader (
                            new DefaultDynamicHeader(m_guarAckMgram));
		m_guarAckMgram.setPayload       (new AckPayload   (m_guarAckMgram));
		m_guarAckMgram.setGuarenteed    ((long)0);
		m_guarAckMgram.setType          ((byte)3);
		m_guarAckMgram.setPriority      ((byte)11);
		m_guarAckMgram.sync             (); 
		
		//ping

		m_pingRequest = new Mgram(false);
		m_pingRequest.setStaticHeader(StaticHeader.getDefaultByteArray());
		DefaultDynamicHeader DDH = new DefaultDynamicHeader(m_pingRequest);
        
		m_pingRequest.setDynamicHeader(DDH);
		DefaultPayload DP = new DefaultPayload(m_pingRequest);
		DP.setReplyToAddressFormat(0);
		m_pingRequest.setPayload(DP);

		m_pingRequest.setType((byte)0);
        m_pingRequest.setPriority((byte)12);
		m_pingRequest.setRequestReplyType(2);
		m_pingRequest.sync();

		m_pingReply = new Mgram(false);
		m_pingReply.setStaticHeader(StaticHeader.getDefaultByteArray());
		m_pingReply.setDynamicHeader(new DefaultDynamicHeader(m_pingReply));
		DP = new DefaultPayload(m_pingReply);
		DP.setReplyToAddressFormat(0);
		m_pingReply.setPayload(DP);

		m_pingReply.setType((byte)0);
        m_pingReply.setPriority((byte)12);
		m_pingReply.setRequestReplyType(3);
		m_pingReply.sync();
		
		// flowControl
                m_flowControl = new Mgram(false);
		// The flow-control static header is patched in place with type 6, priority 12 and
		// request/reply type 0. Its dynamic header declares a message length of 1.
		m_flowControlStaticHeader = StaticHeader.getDefaultByteArray(); 

		DynamicHeader hd2 = new DefaultDynamicHeader(null);
		hd2.setMessageLength(1);
		m_flowControlDynamicHeader = hd2.toByteArray();

		StaticHeader.setType(
				(byte)6,
				m_flowControlStaticHeader);
		StaticHeader.setPriority(
				(byte)12,
				m_flowControlStaticHeader);
		StaticHeader.setRequestReplyType(
				0,
				m_flowControlStaticHeader);

        // Serializes an empty FlowControlPayload once. Each flow-control mgram then copies these
        // bytes and writes its own minimum priority into the copy.
        FlowControlPayload F = new FlowControlPayload(null);
        m_flowControlPayload = F.toByteArray();
		
		Class brokerMgramCreatorClass;
		// Any exception, including a missing class, is caught here. The field then stays null, and
		// buildGRConvertMgram, buildDisconnectReply and the other broker builders throw
		// EAssertFailure instead.
		try 
        {
			brokerMgramCreatorClass = Class
				.forName("progress.message.msg.v25.broker.MgramCreator");
			m_brokerMgramCreator = (IBrokerMgramCreator)
				brokerMgramCreatorClass.newInstance();
		}
		catch (Exception exception) 
		{
		}
	}

	
	
	public MgramCreator()
	{
		super("MgramCreator");
	}
	
	private byte[] m_buffer = null;
	private ISecureInputStream m_sis = null;
	private ISecureOutputStream m_sos = null;
	private ClientSecurityContext m_csc = null;
	private IMessageProtection m_mp = null;
	private IMgramStatusListener m_listener = null;
	private boolean m_isTTEttlConvert = false;
	private StreamUtilCounter m_counter = null;
	private byte[] m_encryptedMessageKey = null;
	private boolean m_ignoreEncryption = false; 
	
	/**
	 * Must run before the stream methods if security is needed. Keys missing from the table leave
	 * the matching field null, and the two flags default to false when their Boolean entry is
	 * absent. The counter is created only here, so before this call createMgram skips the counter
	 * reset.
	 */
	public void initializeConverter(Hashtable table)
	{
		m_csc           = (ClientSecurityContext) table.get(MgramConstants.CLIENT_SECURITY_CONTEXT);
		m_sis           = (ISecureInputStream)    table.get(MgramConstants.SECURE_INPUT_STREAM);
		m_sos           = (ISecureOutputStream)   table.get(MgramConstants.SECURE_OUTPUT_STREAM);
		m_mp            = (IMessageProtection)    table.get(MgramConstants.MESSAGE_PROTECTION);
		m_listener      = (IMgramStatusListener)  table.get(MgramConstants.MGRAM_STATUS_LISTENER);
		Boolean b       = (Boolean)               table.get(MgramConstants.TTE_TTL_CONVERT);
		if (b != null)
		{
			m_isTTEttlConvert = b.booleanValue();
		}
		
		b               = (Boolean)               table.get(MgramConstants.IGNORE_SECURITY);
		if (b != null)
		{
			m_ignoreEncryption = b.booleanValue();
		}
		
		// This counter is passed into every Mgram.createMgram read. The read methods reset it
		// before each mgram, including each child.
		m_counter = new StreamUtilCounter(true);
	}

	/**
	 * Reads one mgram, and for operation mgrams also an int child count followed by that many
	 * children. Each child goes back through this method, so nesting of any depth is read, and
	 * each child resets the counter before it is read.
	 */
	public IMgram createMgram(InputStream stream) 
		throws IOException, EMgramVersionMismatch, EMgramFormatError
	{
		if (m_counter != null)
		{
			m_counter.resetCounter();
		}
		IMgram base = Mgram.createMgram(stream, m_sis, m_mp, m_csc, m_listener, m_counter, m_isTTEttlConvert);
		if (base.supportsOperationHandle())
		{
			int numChildren = StreamUtil.readInt(stream);
			for ( int i = 0; i < numChildren; i++ )
			{
				IMgram mgram = createMgram(stream);
				base.getOperationHandle().addMgram(mgram);
			}
		}
		        
		return base;
	}

	/**
	 * Variant used when the caller has already consumed the first byte of the mgram. With
	 * m_ignoreEncryption true it reads through the non-secure path, which takes only the listener,
	 * counter and TTE flag.
	 */
	public IMgram createMgram(byte firstByte, InputStream stream) 
		throws IOException, EMgramVersionMismatch, EMgramFormatError
	{
		IMgram ret = null;
		if (m_counter != null)
		{
			m_counter.resetCounter();
		}
		// With IGNORE_SECURITY set, no security objects are passed to the reader. Operation
		// children follow, each with its own version byte, so they are read with version -1.
		if (!m_ignoreEncryption) ret = Mgram.createMgram(firstByte, stream, m_sis, m_mp, m_csc, m_listener, m_counter, m_isTTEttlConvert);
		else ret = Mgram.createMgramNonSecure(firstByte, stream, m_listener, m_counter, m_isTTEttlConvert);
		if (ret.supportsOperationHandle())
		{
			int numChildren = StreamUtil.readInt(stream);
			for ( int i = 0; i < numChildren; i++ )
				ret.getOperationHandle().addMgram(createMgram((byte)-1, stream));
		}
		
		return ret;
	}

    /**
     * Writes without a channel argument and with a null delivery context, using the converter's
     * own security context.
     */
    private void writeMgramToNetworkStream(IMgram mgram, OutputStream stream)
        throws IOException
    {
		mgram.writeMgramToNetworkStream(stream, m_csc, m_sos, m_mp, null);
	}
	
	/**
	 * Convenience form that uses channel -1 and no delivery context.
	 */
	public void deliver(IMgram mgram, OutputStream stream) throws IOException 
	{	
		this.deliver(mgram, -1, stream, null);
	}

    /**
     * Writes the mgram, then for operation mgrams an int child count and each child. This is the
     * same count-then-children layout that createMgram reads. Children get the same channel but a
     * null delivery context. A null child list is written as count 0, so the reader still finds
     * the int it expects.
     */
    public void deliver(IMgram mgram, int channel, OutputStream stream, MgramDeliveryContext deliveryContext)
	throws IOException
	{
		mgram.writeMgramToNetworkStream(stream, channel, m_csc, m_sos, m_mp, deliveryContext);
		
		if (mgram.supportsOperationHandle())
		{
			LinkedList mgramList = mgram.getOperationHandle().getMgramList();
			if (mgramList != null)
			{
				StreamUtil.writeInt(mgramList.size(), stream);
			
				for (int i = 0; i < mgramList.size(); i++ )
				{
					this.deliver((IMgram)mgramList.get(i), channel, stream, null);
				}
			}
			else
			{
				StreamUtil.writeInt(0, stream);
			}
		}
	}

	
	/**
	 * Delivers an mgram, writing message key or session key secured
	 * mgrams slice by slice and all others as a whole.
	 */
	public void secureDeliver(IMgram mgram, int channel, ClientSecurityContext channelSpecific,
			OutputStream stream, MgramDeliveryContext deliveryContext) throws IOException
	{
		// Picks a path from the mgram's security attribute. Message-key MAC header or digest goes
		// to the message-key path. Session-key digest or encryption goes to the session-key path.
		// Anything else, including non-secure mgrams, is written whole. Every branch ends by
		// writing operation children through deliverSecureOperationPayloads.
		if (mgram.isSecure() && (SecurityLogic.isMKeyMacHeader(mgram.getSecurity())
				|| SecurityLogic.isMKeyDigest(mgram.getSecurity())))
		{
			messageKeySlicedDelivery(mgram, channel, channelSpecific, stream);
		}
		else if (mgram.isSecure() && (SecurityLogic.isSKeyDigest(mgram.getSecurity())
				|| SecurityLogic.isSKeyEncryption(mgram.getSecurity())))
		{
			sessionKeySlicedDelivery(mgram, channel, channelSpecific, stream);			
		}
		else
		{
			mgram.writeMgramToNetworkStream(stream, channel, channelSpecific, m_sos, m_mp, deliveryContext);
			deliverSecureOperationPayloads(mgram, channel, channelSpecific, stream);
		}
	}
	
	private void messageKeySlicedDelivery(IMgram mgram, int channel, ClientSecurityContext channelSpecific,
			OutputStream stream) throws IOException
	{		
		/* these are the mgram blocks it was created with */
		IMgramConverterHandle mch = mgram.getMgramConverterHandle();
		// The pad is recalculated against m_mp before the headers are written, so the written
		// sizes match the current protection settings.
		mch.recalculatePad(m_mp);
		
		/* allocate the encrypted message key buffer once */
		if (m_encryptedMessageKey == null)
		{
			// Sized by m_mp for the secret key length and then reused on later calls. This relies
			// on m_mp keeping the same key and output sizes for the life of this converter.
			m_encryptedMessageKey = new byte[m_mp.getOutputSize(m_mp.getSecretKeyLength())];
		}		

		// The message key is encrypted into the shared buffer, and the dynamic header then carries
		// that buffer. The static header, dynamic header and payload are written in that order
		// from the handle's internal blocks.
		mgram.getBrokerHandle().encryptMessageKey(m_encryptedMessageKey, m_mp);

		StaticHeader.writeToStream(stream, mch.getInternalStaticHeader(), channel, true);
		mch.getInternalDynamicHeader().writeToStream(stream, m_mp, m_encryptedMessageKey, null, null);
		mch.getInternalPayload().writeToStream(stream);
		
		deliverSecureOperationPayloads(mgram, channel, channelSpecific, stream);	
	}
	
	/**
	 * Writes the same count-then-children layout as deliver, but sends each child through
	 * secureDeliver. Each child therefore chooses its own security path from its own attribute.
	 */
	private void deliverSecureOperationPayloads(IMgram mgram, int channel, ClientSecurityContext channelSpecific,
			OutputStream stream) throws IOException
	{
		if (mgram.supportsOperationHandle())
		{
			LinkedList mgramList = mgram.getOperationHandle().getMgramList();
			if (mgramList != null)
			{
				StreamUtil.writeInt(mgramList.size(), stream);
			
				for (int i = 0; i < mgramList.size(); i++ )
				{
					this.secureDeliver((IMgram)mgramList.get(i), channel, channelSpecific, stream, null);
				}
			}
			else
			{
				StreamUtil.writeInt(0, stream);
			}
		}

	}
	
	private void sessionKeySlicedDelivery(IMgram mgram, int channel, ClientSecurityContext channelSpecific,
			OutputStream stream) throws IOException
	{
		IMgramConverterHandle mch = mgram.getMgramConverterHandle();
		mch.recalculatePad(m_mp);
		
		byte[] digest = null;
		// A MAC is computed only for session-key digest mgrams, using the channel-specific digest
		// key. For session-key encryption the digest stays null and the payload is written through
		// m_sos instead.
		if (SecurityLogic.isSKeyDigest(mgram.getSecurity()))
		{
			digest = mch.calculateMac(channelSpecific.getDigestKey(), m_mp);
		}
		
		StaticHeader.writeToStream(stream, mch.getInternalStaticHeader(), channel, true);
		mch.getInternalDynamicHeader().writeToStream(stream, m_mp, null, digest, null);
		mgram.writePayloadToStream(stream, m_sos);
		
		deliverSecureOperationPayloads(mgram, channel, channelSpecific, stream);
	}

	/**
	 * The deliveredToClient flag has no effect here; both overloads produce the same result.
	 */
	public IMgram unserialize(InputStream stream, boolean deliveredToClient) throws IOException 
	{
	    return unserialize(stream);
	}
	
	/**
	 * Counterpart of serialize: reads the base mgram, then an int child count and each child
	 * recursively.
	 */
	public IMgram unserialize(InputStream stream) throws IOException 
	{
		IMgram base = Mgram.unserialize(stream);
		if (base.supportsOperationHandle())
		{
			int numChildren = StreamUtil.readInt(stream);
			for ( int i = 0; i < numChildren; i++ )
			{
				// skip the leading byte of each child
				StreamUtil.readByte(stream);
				IMgram mgram = unserialize(stream);
				base.getOperationHandle().addMgram(mgram);
			}
		}
		return base;
	}

	/**
	 * recoverRestoreOnly has no effect; this forwards to the two-argument serialize.
	 */
	public void serialize(OutputStream stream, IMgram mgram, boolean recoverRestoreOnly) throws IOException 
	{
		serialize(stream, mgram);
	}

	/**
	 * Writes the base mgram through its broker handle. For an operation mgram it then writes an
	 * int child count, 0 when the child list is null, and each child.
	 */
	public void serialize(OutputStream stream, IMgram mgram) throws IOException 
	{
		mgram.getBrokerHandle().serialize(stream, false);
		if (mgram.supportsOperationHandle())
		{
			LinkedList mgramList = mgram.getOperationHandle().getMgramList();
			if (mgramList != null)
			{
				int size = mgramList.size();
				StreamUtil.writeInt(size, stream);
			
				for (int i = 0; i < size; i++ )
				{
					// Each child goes through this same method, so operation mgrams nested inside
					// children are written with their own counts too.
					this.serialize(stream, (IMgram)mgramList.get(i));
				}
			}
			else
			{
				StreamUtil.writeInt(0, stream);
			}
		}
	}

    public void writeMgramToStreamNonSecure(OutputStream stream,
                                             IMgram mgram,
                                             boolean isToV22Clients)
        throws IOException
    {
    }
    
    public IMgram createMgram(byte[] bb) throws IOException, EMgramVersionMismatch, EMgramFormatError
    {
    	return new Mgram(bb);
    }

    public IMgram createMgram(boolean isOutbound)
    {
    	return new Mgram(isOutbound);
    }
    
	/**
	 * Plain ack: not guaranteed and not transactional, with tracking number 0 and transaction ID
	 * 0.
	 */
	public static IMgram buildAck(
		long m_rphRefMgRefID,
		long m_rphRefMgRefSeqNum,
		short m_rphReason,
		int m_rphChannel)
	{
		return buildAck(m_rphRefMgRefID, 
						m_rphRefMgRefSeqNum, 
						m_rphReason, 
						false, 
						0, 
						false, 
						0, 
						m_rphChannel);
	}
	
    /**
     * Builds an ack from byte caches instead of header objects. It copies the two templates, sets
     * the channel on the static copy, builds the payload, then writes the payload's real length
     * into the dynamic-header copy. Because the mgram keeps references to sh and dh, the later
     * edits to them take effect after setStaticHeader and setDynamicHeaderCache.
     */
    public static IMgram buildAck(
        long m_rphRefMgRefID,
        long m_rphRefMgRefSeqNum,
        short m_rphReason,
        boolean m_rphGuaranteed,
        long m_rphGuarTrackingNumber,
        boolean m_rphIsTxn,
        int m_rphTxnID,
        int m_rphChannel)
    {
        Mgram mgram = new Mgram(false);
        
        byte[] sh = new byte[m_ackStaticHeader.length];
        System.arraycopy(m_ackStaticHeader, 0, sh, 0, m_ackStaticHeader.length);
        byte[] dh = new byte[m_ackDynamicHeader.length];
        System.arraycopy(m_ackDynamicHeader, 0, dh, 0, m_ackDynamicHeader.length);
        StaticHeader.setChannel(m_rphChannel, sh);
        mgram.setStaticHeader(sh);
        mgram.setDynamicHeaderCache(dh);
        byte[] b = AckPayload.createPayload(
            m_rphRefMgRefID,
            m_rphRefMgRefSeqNum,
            m_rphReason,
            m_rphGuaranteed,
            m_rphGuarTrackingNumber,
            m_rphIsTxn,
            m_rphTxnID);
        DefaultDynamicHeader.setMessageLength(b.length, dh);
        // The guaranteed and transaction flags are written only when true. Otherwise the
        // template's value stays in place.
        if (m_rphGuaranteed)
        {
        	StaticHeader.setGuarenteed(m_rphGuaranteed, sh);
        }
        if (m_rphIsTxn)
        {
			StaticHeader.setTxn(m_rphIsTxn, sh); 
	    }
        mgram.setPayloadCache(b);
        return mgram;
    }

    /**
     * Same as buildAck except that the type is switched to 14. getPayloadObject also maps type 14
     * to AckPayload.
     */
    public IMgram buildQAck(
        long m_rphRefMgRefID,
        long m_rphRefMgRefSeqNum,
        short m_rphReason,
        boolean m_rphGuaranteed,
        long m_rphGuarTrackingNumber,
        boolean m_rphIsTxn,
        int m_rphTxnID,
        int m_rphChannel)
    {
        IMgram mgram = buildAck(
            m_rphRefMgRefID,
            m_rphRefMgRefSeqNum,
            m_rphReason,
            m_rphGuaranteed,
            m_rphGuarTrackingNumber,
            m_rphIsTxn,
            m_rphTxnID,
            m_rphChannel);
        mgram.setType((byte)14);
        return mgram;
    }

	/**
	 * Body is 6 bytes: a short queue ID at offset 0 and an int recovery delay at offset 2.
	 */
	public IMgram buildQueueGetRequestMgram(boolean sign, int channel, short queueId, int getRecoveryDelay, String subject)
	{
		Mgram mgram = new Mgram(true);
		mgram.setType((byte)13);
		
		mgram.setChannel(channel);
		
		mgram.setSubject(subject, 3);
		
		// build payload
		byte[] body = new byte[6];
		int i = 0;
		ArrayUtil.writeShort(body, i, (short)queueId); i += 2; 
		ArrayUtil.writeInt(body, i, getRecoveryDelay); i += 4;
		mgram.setBody(body);
		// secure if necessary
		if (sign)
        {
		    mgram.setMgramSecure(null);
		    mgram.setSecurityAttribute((byte)0);
        }
		mgram.sync();
		
		return mgram;
	}

	/**
	 * Body is the queue name as UTF, with null replaced by an empty string. The subject holds the
	 * request ID, and the route limit is 1.
	 */
	public IMgram buildQueueOpenRemoteReceiverMgram(boolean sign, int channel, String reqID, String queue)
	{
		Mgram mgram = new Mgram(true);
		
		mgram.setType((byte)30);
		
		mgram.setChannel(channel);
		
		mgram.setSubject(reqID, 3);
		
        mgram.setRouteLimit(1);

        ByteArrayOutputStream dos = null;
        
        try
        {
            queue = (queue == null) ? "" : queue;
            dos = new ByteArrayOutputStream();
            StreamUtil.writeUTF(queue, dos);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
		
        mgram.setBody(dos.toByteArray());
        
		if (sign)
        {
		    mgram.setMgramSecure(null);
		    mgram.setSecurityAttribute((byte)0);
        }
		mgram.sync();
		
		return mgram;
	}

	/**
	 * Same layout as the open-remote-receiver mgram, but with type 31 instead of 30.
	 */
	public IMgram buildQueueCloseRemoteReceiverMgram(boolean sign, int channel, String reqID, String queue)
	{
		Mgram mgram = new Mgram(true);
		
		mgram.setType((byte)31);
		
		mgram.setChannel(channel);
		
		mgram.setSubject(reqID, 3);
        mgram.setRouteLimit(1);

        ByteArrayOutputStream dos = null;
        
        try
        {
            queue = (queue == null) ? "" : queue;
            dos = new ByteArrayOutputStream();
            StreamUtil.writeUTF(queue, dos);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
		
        mgram.setBody(dos.toByteArray());
        
		if (sign)
        {
		    mgram.setMgramSecure(null);
		    mgram.setSecurityAttribute((byte)0);
        }
		mgram.sync();
		
		return mgram;
	}
	
	/**
	 * Clones the ping prototype and sets only the channel and body. All other header fields come
	 * from the prototype.
	 */
	public IMgram buildPingRequest(byte[] body, int channel)
	{
		IMgram ret = null;
		try
		{
			ret = (IMgram)m_pingRequest.clone();
		}
		catch (CloneNotSupportedException csne) {}
		ret.setChannel(channel);
		ret.setBody(body);
		return ret;
	}
	
	/**
	 * The reply takes the channel and raw body of the request, so the sender gets its own ping
	 * bytes back.
	 */
	public IMgram buildPingReply(IMgram request)
	{
		IMgram ret = null;
		try
		{
			ret = (IMgram)m_pingReply.clone();
		}
		catch (CloneNotSupportedException csne) {}
		
		ret.setChannel(request.getChannel());
		ret.setBody(request.getRawBody());
		return ret;
	}
    
	/**
	 * Body is one byte: 1 when shutdown is true, otherwise 0.
	 */
	public IMgram buildDisconnectRequest(int channel, boolean shutdown)
	{
		Mgram req = new Mgram(true);
		req.setType((byte)7);
        req.setPriority((byte)0);
        req.setRequestReplyType(2);
        req.setChannel(channel);
        req.setReplyToAddressFormat(0);
        byte[] b = new byte[1];
        b[0] = (byte)(shutdown ? 1 : 0);
        req.setBody(b);
		return req;
	}
	
    /**
     * Copies the payload, dynamic header and static header templates, then writes the minimum
     * priority into the payload copy and the channel into the header copy. The shared templates
     * are never modified.
     */
    public IMgram buildFlowControlMgram ( 
            byte minPriority, int channel) 
    { 

		Mgram mgram = new Mgram(false);

        byte[] payload = new byte[m_flowControlPayload.length];
        System.arraycopy(m_flowControlPayload, 0, payload, 0, m_flowControlPayload.length); 
        byte[] dynamicHeader = new byte[m_flowControlDynamicHeader.length];
        System.arraycopy(m_flowControlDynamicHeader, 0, dynamicHeader, 0, m_flowControlDynamicHeader.length);
        byte[] staticHeader = new byte[m_flowControlStaticHeader.length];
        System.arraycopy(m_flowControlStaticHeader, 0, staticHeader, 0, m_flowControlStaticHeader.length);
        FlowControlPayload.setMinPriority(minPriority, payload);
        StaticHeader.setChannel(channel, staticHeader);
        mgram.setStaticHeader(staticHeader);
        mgram.setDynamicHeaderCache(dynamicHeader);
        mgram.setPayloadCache (payload);

        return mgram;
	}

	/**
	 * The mgram is marked post-V22. The three-argument form below also sets a session version.
	 */
	public IMgram buildVersionMgram(int channel, byte roleVersion)
	{
		Mgram req = new Mgram(true);
		req.setType((byte)4);
		req.setVersion (roleVersion);
		req.setChannel(channel);
                req.setPostV22();
		return req;
	}

	public IMgram buildVersionMgram(int channel, byte roleVersion, byte sessionVer)
	{
	    Mgram req = new Mgram(true);
	    req.setType((byte)4);
        req.setVersion (roleVersion);
        req.setChannel(channel);
            req.setPostV22();
                req.setSessionVer (sessionVer);
                return req;
	}


	/**
	 * Connect request with request/reply type 0. The caller supplies the body bytes as they are.
	 */
	public IMgram buildConnectMgram(byte[] body, int channel)
	{
		Mgram req = new Mgram(true);
		req.setType((byte)1);
		req.setRequestReplyType(0);
		req.setChannel(channel);
		req.setBody(body);
		return req;
	}
	    
    /**
     * Uses type -1, which getPayloadObject maps to ErrorPayload. The ID is copied only when a
     * failed mgram is given and it has an ID. The handle's error code is taken from rid and its
     * info from errorCode.
     */
    public IMgram buildErrorMgram(int rid, int errorCode, IMgram failedMgram, int channel)
    {        
        Mgram gm = new Mgram(false);
        gm.setStaticHeader(StaticHeader.getDefaultByteArray());
        gm.setDynamicHeader(new DefaultDynamicHeader(gm));
        gm.setPayload(new ErrorPayload(gm));
        if (failedMgram != null)
        {
            if (failedMgram.hasID())
            {
                gm.setID(failedMgram.getID());
            }
        }
        // This is the "main" type for error mgrams
        gm.setType((byte)-1);
        gm.setChannel(channel);
        gm.getErrorHandle().setErrCode(rid);
        gm.getErrorHandle().setErrInfo(errorCode);


        return gm;
    }
    
    /**
     * Builds a transaction start request.
     * 
     * @param readonly true for a read-only transaction
     * @param txnid The transaction ID
     * @param sessionId The session ID
     * @param expiration Transaction lock expiration time
     * @param channel The channel to send on
     * @return an mgram of the proper format to send to the broker to open
     *   a transaction
     */
    public IMgram buildTxnRequest(boolean readonly, int txnid, int sessionId, long expiration, int channel)
    {

        Mgram gm = new Mgram(true);
        gm.setType((byte)8);
        gm.setRequestReplyType(0);
        gm.setPriority((byte)0);
		gm.setChannel(channel);
        
        // Writes the fields at offsets 0, 2, 6 and 10, which fills exactly the 18 bytes allocated.
        byte[] ba = new byte[TXN_REQUEST_BODY_LENGTH];
        int index = 0;
        ArrayUtil.writeShort(ba, index, (short)(readonly ? 1 : 0));
        index += 2;
		ArrayUtil.writeInt(ba, index, sessionId);
        index += 4;
		ArrayUtil.writeInt(ba, index, txnid);
        index += 4;
		ArrayUtil.writeLong(ba, index, expiration);
        gm.setBody(ba);
        
        return gm;
            
    }
    
    /**
     * Builds a transaction request reply.
     * 
     * @param status The status of the transaction request
     * @param txnid The transaction ID
     * @param sessionId The session ID
     * @param channel The channel to send on
     * @return an mgram conveying the result of the transaction request
     */
    public IMgram buildTxnReply(short status, int txnid, int sessionId, int channel)
    {
        Mgram gm = new Mgram(true);
        gm.setType((byte)8);
        gm.setRequestReplyType(3);
        gm.setPriority((byte)10);
		gm.setChannel(channel);
        
        // Writes the fields at offsets 0, 2 and 6, which fills the 10-byte body.
        byte[] ba = new byte[TXN_REPLY_BODY_LENGTH];
        
        int index = 0;
        ArrayUtil.writeShort(ba, index, status);
        index += 2;
		ArrayUtil.writeInt(ba, index, sessionId);
        index += 4;
		ArrayUtil.writeInt(ba, index, txnid);
        index += 4;
        gm.setBody(ba);
        
        return gm;
            
    }

    /**
     * Body layout: int format ID, short read-only flag, int session ID, int transaction ID, long
     * expiration, then the xid body starting at offset 22. The array is sized 22 +
     * xid.getMemorySize(), so writebody must fill exactly that many bytes.
     */
    public IMgram buildExtendedTxnRequest(boolean readonly, int txnid, int sessionId, long expiration, int channel, XidImpl xid, int formatId)
    {
    	
    	Mgram gm = new Mgram(true);
    	gm.setType((byte)26);
        gm.setRequestReplyType(0);
        gm.setPriority((byte)0);
		gm.setChannel(channel);
        
        byte[] ba = new byte[4+2+4+4+8+xid.getMemorySize()];
        int index = 0;
        ArrayUtil.writeInt(ba, index, formatId);
		index += 4;
        ArrayUtil.writeShort(ba, index, (short)(readonly ? 1 : 0));
        index += 2;
        ArrayUtil.writeInt(ba, index, sessionId);
        index += 4;
		ArrayUtil.writeInt(ba, index, txnid);
        index += 4;
		ArrayUtil.writeLong(ba, index, expiration);
		index += 8;
        xid.writebody(ba, index);
        gm.setBody(ba);
        
        return gm;
         
    }

	public IMgram buildGRConvertMgram(long m_rphGuarTrackingNumber,
			long m_phUniqueID, int m_rphDeliveryCount, long m_phOriginalTimestamp)
	{
		if (m_brokerMgramCreator != null)
		{
			return m_brokerMgramCreator.buildGRConvertMgram(m_rphGuarTrackingNumber, m_phUniqueID, m_rphDeliveryCount, m_phOriginalTimestamp);
		}
		else
		{
			throw new EAssertFailure("Cannot create GR convert mgram without broker");
		}
	}
	
	/**
	 * Always uses channel 0 and route limit 1. The state and URL list are set on the payload
	 * handle before sync().
	 */
	public IMgram buildFailoverStatusNotification(int state, String[] redundantURLs)
	{
        Mgram mgram = new Mgram(true);
		mgram.setType((byte)21);
		mgram.setPriority((byte)10);
		mgram.setChannel(0);
        mgram.setRouteLimit(1);
        mgram.setMgramNonSecure(); // always unsecure

        mgram.setPayload(new FailoverStatusNotificationPayload(mgram));
        IFailoverStatusNotificationHandle fsnh = mgram.getFailoverStatusNotificationHandle(); 
        fsnh.setState(state);
        fsnh.setRedundantURLs(redundantURLs);
		mgram.sync();
		return mgram;
	}
	
    /**
     * Type 25 carries an operation handle. Callers add children through getOperationHandle(), and
     * deliver and serialize then write those children after the base mgram.
     */
    public IMgram buildOperationMgram(int operationMode)
    {
        Mgram gm = new Mgram(true);
        gm.setType((byte)25);
        gm.getOperationHandle().setOperationType(operationMode);
        return gm;
    }
	
	public IMgram buildIDRAckMgram()
	{
		Mgram gm = new Mgram(true);
        gm.setType((byte)23);
        gm.setPriority((byte)10);
        gm.setRouteLimit(1); 
        gm.setMgramNonSecure();
        
        gm.setPayload(new IDRPayload(gm));

        IIDRHandle idrh = gm.getIDRHandle();
        idrh.setSubType((byte)3); // Ack type
        gm.sync();
        return gm;
	}

	/**
	 * Always returns a list with exactly one mgram. Sub-type is 1 for an initial exchange and 2
	 * otherwise, and the more flag is false because nothing follows. The four lists are passed to
	 * the handle unchanged.
	 */
	public List buildIDRMgramList(
	        boolean initial, 
	        boolean responsePleaseRSX,
	        boolean doubt,
	        List dnrPubSub, 
	        List dnrPtP, 
	        List ugaPubSub, 
	        List ugaPtP)
	{
		int type = initial ? 1 : 2;
		List list = new Vector();

		Mgram gm = new Mgram(true);
        gm.setType((byte)23);
        gm.setPriority((byte)10);
        gm.setRouteLimit(1); 
        gm.setMgramNonSecure();

        gm.setPayload(new IDRPayload(gm));

        IIDRHandle idrh = gm.getIDRHandle();
        idrh.setSubType((byte)type);
        idrh.setMore(false);
        
        idrh.setSenderHasDoubt(doubt);
        
        idrh.setResponseRequired(responsePleaseRSX);

        idrh.setDNRPTP(dnrPtP);
        idrh.setDNRPubSub(dnrPubSub);
        idrh.setUGAPTP(ugaPtP);
        idrh.setUGAPubSub(ugaPubSub);

        gm.sync();
        
        list.add(gm);
         
        return list;
	}
	
	/**
	 * Operation mode 1, with the reference unique ID written as a long into the payload stream.
	 * The delivery-finished (21), last-message (2) and restore-phases-done (20) builders follow
	 * the same pattern.
	 */
	public IMgram buildFirstMessageNotification(long phRefUnid)
    {
        IMgram gm = buildOperationMgram(1);
        try
        {
            gm.getPayloadOutputStreamHandle().writeLong(phRefUnid);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        return gm;
    }
	
	public IMgram buildDeliveryFinished(long phRefUnid) 
	{
		IMgram gm = buildOperationMgram(21);
        try
        {
            gm.getPayloadOutputStreamHandle().writeLong(phRefUnid);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        return gm;
	}

	public IMgram buildLastMessageNotification(long phRefUnid) 
	{
        IMgram gm = buildOperationMgram(2);
        try
        {
            gm.getPayloadOutputStreamHandle().writeLong(phRefUnid);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        return gm;
	}

	/**
	 * Operation mode 3. The payload is the target ID as a long, and the given mgram becomes the
	 * operation's only child.
	 */
	public IMgram buildSingleTargetMessage(long m_phTargetID, IMgram m_handle)
	{		
		if (DEBUG)
		{
			debug("building single target op mgram");
		}
		IMgram ret = this.buildOperationMgram(3);
		try
		{
			ret.getPayloadOutputStreamHandle().writeLong(m_phTargetID);
			ret.getOperationHandle().addMgram(m_handle);

            // copy the priority of the wrapped mgram
            ret.setPriority(m_handle.getPriority());

            // do the same for discardable
            ret.setDiscardable(m_handle.isDiscardable());
            
            // and TTE
            ret.setTTE(m_handle.getTTE());
        }
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		
		return ret;
	}

	/**
	 * targets.m_data[0] holds an Integer N. Slots 1..N hold Long target IDs, and slots N+1 up to
	 * m_count-1 hold String destinations. For example, with m_count 5 and N 2, the IDs are in
	 * slots 1 and 2 and numDests is 5 - 3 = 2, taken from slots 3 and 4. Operation type is 13 for
	 * one target and 14 for more.
	 */
	public IMgram buildLBSTargetMessage(IMgram m,
										FastVector targets)
	{
		if (DEBUG)
		{
			debug("building LBS op mgram");
		}
		int numTargets = ((Integer)targets.m_data[0]).intValue();
		byte type = 13;
		if (numTargets == 1)
		{
			type = 13;
		}
		else
		{
			type = 14;
		}
		
		// Route limit, priority, discardable flag, TTE and, when set, the guaranteed tracking
		// number are copied from the wrapped mgram. The operation wrapper is then handled like the
		// message it carries.
		IMgram ret = this.buildOperationMgram(type);
		DataOutput out = ret.getPayloadOutputStreamHandle();
		ret.setRouteLimit(m.getRouteLimit());
                ret.setPriority(m.getPriority());
                ret.setDiscardable(m.isDiscardable());
                ret.setTTE(m.getTTE());
                
		if (m.isGuarenteed()) 
		{
			ret.setGuarenteed(m.getGuarenteedTrackingNum());	
		}
		// The wrapper takes the wrapped mgram's protection object. Its security attribute is
		// rebuilt from that mgram's public attributes, and an invalid combination is raised as
		// EAssertFailure.
		if (m.isSecure()) 
		{
			ret.setMgramSecure(m.getMessageProtection());
			try 
			{
				ret.setSecurityAttribute(SecurityLogic.AttribsFromPublic((byte)4, SecurityLogic.getPubAttr(m.getSecurity())));
			} 
			catch (ESecurityInvalidLogistics esil) 
			{
				throw new EAssertFailure(esil.getMessage());
			}
		}
		
        try 
        {
        	// Payload: int N, N longs, int destination count, then one UTF string per destination.
        	out.writeInt(numTargets);
        	for (int i = 1; i <= numTargets; i++)
        	{
        		Long targetID = (Long)targets.m_data[i];
        		out.writeLong(targetID.longValue());
        	}
        	int numDests = targets.m_count - (numTargets + 1); 
        	out.writeInt(numDests);
        	for (int i = numTargets + 1; i < targets.m_count; i++)
        	{
        		String string = (String)targets.m_data[i];
        		out.writeUTF(string);
        	}
		}
		catch (IOException ioe) 
		{
			ioe.printStackTrace();
		}
		
		ret.getOperationHandle().addMgram(m);
		return ret;
	}

	/**
	 * Available only with the broker creator loaded, as are buildTxnEOFMarker and the other
	 * delegating builders below. Without it they throw EAssertFailure.
	 */
	public IMgram buildDisconnectReply(int channel, boolean exitSession)
	{
		if (m_brokerMgramCreator != null)
		{
			return m_brokerMgramCreator.buildDisconnectReply(channel, exitSession);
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
	
	public IMgram buildRemoteRestorePhasesDoneMgram(long restoreTrackingNumber)
	{
        IMgram ret = buildOperationMgram(20);
        
        try
        {
            ret.getPayloadOutputStreamHandle().writeLong(restoreTrackingNumber);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        return ret;
	}

	public IMgram buildResumeMgram(int channelMgram, byte[] chalBytes,
			int chanNum, boolean apiQC) {
		if (m_brokerMgramCreator != null)
		{
			return m_brokerMgramCreator.buildResumeMgram(channelMgram, chalBytes, chanNum, apiQC);
		}
		else
		{
			throw new EAssertFailure("Cannot create Resume without broker");
		}
	}

	public IMgram buildBlockMgram(int channelMgram, byte[] chalBytes,
			int chanNum, boolean apiQC) {
		if (m_brokerMgramCreator != null)
		{
			return m_brokerMgramCreator.buildBlockMgram(channelMgram, chalBytes, chanNum, apiQC);
		}
		else
		{
			throw new EAssertFailure("Cannot create Block without broker");
		}
	}

	public IMgram buildNack(long trackingNumber, int channel) {
		if (m_brokerMgramCreator != null)
		{
			return m_brokerMgramCreator.buildNack(trackingNumber, channel);
		}
		else
		{
			throw new EAssertFailure("Cannot create Nack without broker");
		}
	}

	public IMgram buildRouteRequest(int rhRegister, int rhHopsNeeded, long rhExtraHops, int qacHeartBeat, byte[] qacHash) {
		if (m_brokerMgramCreator != null)
		{
			return m_brokerMgramCreator.buildRouteRequest(rhRegister, rhHopsNeeded, rhExtraHops, qacHeartBeat, qacHash);
		}
		else
		{
			throw new EAssertFailure("Cannot create Route Request without broker");
		}
	}

	public IMgram buildIBConvertMgram(long tn, int registrationNumber) {
		if (m_brokerMgramCreator != null)
		{
			return m_brokerMgramCreator.buildIBConvertMgram(tn, registrationNumber);
		}
		else
		{
			throw new EAssertFailure("Cannot create IB Convert without broker");
		}
	}

	public IMgram buildStateEventMgram(IStateEvent event, boolean isInsert) {
		if (m_brokerMgramCreator != null)
		{
			return m_brokerMgramCreator.buildStateEventMgram(event, isInsert);
		}
		else
		{
			throw new EAssertFailure("Cannot create StateEvent without broker");
		}

	}

	public byte getVersion() {
		return 25;
	}

    /**
     * Resolution order: first the local switch, then the broker creator when it is loaded, then
     * DefaultPayload. Type 4 is the only case that returns null. For example, type 25 is not in
     * the switch, so it goes to the broker creator, or to DefaultPayload when there is none.
     */
    public static Payload getPayloadObject(byte type, Mgram mgram) {

        Payload payload;

        switch(type) {
        case 3:
        case 14:
            payload = new AckPayload(mgram);
            break;
        case -1:
            payload = new ErrorPayload(mgram);
            break;
        case 6:
            payload = new FlowControlPayload(mgram);
            break;
        case 18:
        case 19:
            payload = new QueueFlowControlPayload(mgram);
            break;
        case 20:
            payload = new NackPayload(mgram);
            break;
        case 21:
            payload = new FailoverStatusNotificationPayload(mgram);
            break;
        case 23:
            payload = new IDRPayload(mgram);
            break;
        case 4:
        	// version mgrams carry no payload object
        	return null;
        default:
            payload = null;
            break;
        }
 
        // The broker creator is asked only for types this switch does not handle, so the types
        // above cannot be overridden by the broker.
        if (payload == null && m_brokerMgramCreator != null) {
        	payload = m_brokerMgramCreator.getPayloadObject(type, mgram);
        }

        if (payload == null) {
        	payload = new DefaultPayload(mgram);

        }
        return payload;
    }

}
