/*
 * Converts mgrams between the v24 wire and log format and the v25 in-memory Mgram. On read,
 * createMgram lets the v24 StaticHeader parse the static header, copies its raw bytes into a v25
 * header that differs only in the version byte, and then reads the dynamic header and payload
 * unless the type is 4 (session). On write, writeMgramToNetworkStream and the delivery methods
 * build a v24 static header and dynamic header from the message's fields and write them ahead of
 * the payload, unless the message already reports version 24. initializeConverter must run before
 * the other methods, because it sets the security context, streams, message protection, listener,
 * flags and counter that they read. unserialize reads a v24 record from a log or database, while
 * serialize always throws.
 */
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
 * @exclude
 */
public class MgramConverter24 extends DebugObject
	implements IMgramConverter {

	/**
	 * v24 MgramCreator loaded by name in the constructor; this class only uses it to forward the
	 * initializeConverter parameters.
	 */
	private IMgramConverter m_converter;
	private ClientSecurityContext m_csc;
	private ISecureInputStream m_sis;
	private ISecureOutputStream m_sos;
	private IMessageProtection m_mp;
	private IMgramStatusListener m_listener;
	private boolean m_tteTTLConvert;
	private boolean m_canBeEncrypted;
	/**
	 * Sized from the message protection's output size for its secret key length, and allocated
	 * only when protection is configured; messageKeySlicedDelivery fills it with the encrypted key
	 * and it is reused on every call.
	 */
	private byte[] m_encryptedMessageKey;
	/**
	 * Null until initializeConverter runs, so createMgram resets it only when set; it is passed on
	 * to payload parsing.
	 */
	private StreamUtilCounter m_counter = null;

	/**
	 * Because the v24 creator is loaded by reflection, construction fails with the class-loading
	 * exceptions if that class is absent or cannot be instantiated.
	 */
	public MgramConverter24() throws ClassNotFoundException,
		IllegalAccessException, InstantiationException {

		// A debug name is given only when global debugging is on.
		super(DebugState.GLOBAL_DEBUG_ON ?
			"MgramConverter24" : null);

		// v24 MgramCreator, initialized together with this converter
		m_converter = (IMgramConverter)Class.forName(
			"progress.message.msg.v24.MgramCreator").newInstance();
	}

	public IMgram createMgram(InputStream in)
		throws IOException, EMgramVersionMismatch, EMgramFormatError {

		// Resets the counter so that its count starts fresh for each mgram read.
		if (m_counter != null) m_counter.resetCounter();

		// Have the v24 Mgram code parse the static header.
		Mgram m = new Mgram(false);
		progress.message.msg.v24.StaticHeader sh =
			new progress.message.msg.v24.StaticHeader(m_listener, m);
		// The TTE/TTL conversion flag is passed to the v24 parse and is also recorded on the
		// mgram.
		sh.initStaticHeaderFromStream(in, m_tteTTLConvert);
		if (m_tteTTLConvert) m.setTTE_TTL(true);
		byte staticHeader[] = sh.getRawHeader();

		// Construct a v25 static header from the v24 header
		byte[] v25SH = createV25sh(staticHeader);
		// From here on, the type and secure flag are read from the v25 copy, not from the v24
		// bytes.
		m.setStaticHeader(v25SH);

		if (m_tteTTLConvert)
  			m.getTTE();

		// type 4 is a session mgram
  		if (StaticHeader.getType(v25SH) != 4)
  		{
  			// Non-session mgrams: the dynamic header is parsed using the secure bit, then the
  			// payload; the payload parse is given the original v24 raw header rather than the v25
  			// copy.
  			DynamicHeader dh = Mgram.
  				initDynamicHeaderFromStream(in,
  					StaticHeader.isSecure(v25SH), m_mp, m);

  			m.setDynamicHeader(dh);
  			Payload pl = Mgram.initPayloadFromStream(in, m_sis,
  				m_mp, m_csc, staticHeader, dh, m, m_counter);
  			m.setPayload(pl);
  		}
  		else
		{
			// Session mgrams carry no dynamic header or payload, only an optional session version
			// byte.
			if (StaticHeader.hasSessionVer(v25SH))
				m.setSessionVer(StreamUtil.readByte(in));
  		}

		return m;
	}

	public IMgram createMgram(byte deliveryMode, InputStream in)
		throws IOException, EMgramVersionMismatch, EMgramFormatError {
		return null;
	}

  	/**
  	 * Messages that are not already v24 are rebuilt as v24 on the wire: static header, then
  	 * dynamic header, then payload. For secure messages the pad is recalculated before the dynamic
  	 * header is built, so the pad written matches the protection in use. v24 messages write
  	 * themselves using this converter's context.
  	 */
  	public void writeMgramToNetworkStream(IMgram msg, int channel, OutputStream out)
		throws IOException
	{

		if (msg.getVersion() != 24)
		{
			progress.message.msg.v24.StaticHeader sh = createV24sh(msg, channel);

			// Passes -1 for the channel, whereas the sliced deliveries pass ch; createV24sh has
			// already put the channel into the header.
			sh.writeToStream(out, -1, m_tteTTLConvert);
			IMgramConverterHandle.IDynamicHeader dh = msg.getMgramConverterHandle().getInternalDynamicHeader();
		
			boolean secure = msg.isSecure();	
			
			if (secure)
				msg.getMgramConverterHandle().recalculatePad(m_mp);		
			
			// No key or digest override is given, so both come from the message's internal dynamic
			// header.
			progress.message.msg.v24.DynamicHeader dh2 =createV24dh(secure, m_mp, dh, null, null);
			dh2.writeToStream(out, m_mp);
			msg.writePayloadToStream(out, m_sos);
		}
		else
		{
			msg.writeMgramToStream(out, m_csc, m_sos, m_mp, m_tteTTLConvert);
		}
  	}

	/** @exclude */
	public void writeMgramToStreamNonSecure(OutputStream out, IMgram msg, boolean optimizeIfPossible)
		throws IOException
	{
	}

	public void deliver(IMgram msg, OutputStream out)
		throws IOException
	{
		// Channel -1 makes createV24sh use the message's own channel.
		deliver(msg, -1, out, null);
	}

	/** @exclude */
	public void deliver(IMgram msg, int channel, OutputStream out,
		MgramDeliveryContext mdc)
		throws IOException
	{
		// Operation mgrams are rejected before any byte is written.
		assertOperationMgram(msg);

		writeMgramToNetworkStream(msg, channel, out);
	}

	/** @exclude */
	public IMgram unserialize(InputStream in, boolean optimized)
		throws IOException
	{
		// The optimized flag is ignored; the record layout is the same either way.
		return unserialize(in);
	}

	/** @exclude */
	public IMgram unserialize(InputStream in)
		throws IOException
	{
		// This code unserializes a v24 mgram from the log or database.

		Mgram m; // return type

		// The record is read strictly in field order, and many fields are read only to advance the
		// stream; removing or reordering any read shifts every field after it.
		try
		{
			// Default static and dynamic headers are set first; the real v24 static header sits
			// further on in the record and replaces them.
			m = new Mgram(false);
			DynamicHeader dh = new DefaultDynamicHeader(m);
			m.setDynamicHeader(dh);
			m.setStaticHeader(StaticHeader.getDefaultByteArray());
			m.setSenderID(StreamUtil.readLong(in));		//SenderClientID
			StreamUtil.readBoolean(in);					//temp storage
			m.setChannel(StreamUtil.readInt(in));		//Channel
			StreamUtil.readInt(in);
			StreamUtil.readShort(in);
			StreamUtil.readShort(in);
			int payloadLen = StreamUtil.readInt(in);	//Payload length + sideband
			StreamUtil.readByte(in);	//PayloadPreference and ID

			m.setType(StreamUtil.readByte(in));	 		//Mgram type
			int addressFormat = StreamUtil.readInt(in); //Source Address Format
			StreamUtil.readInt(in);  //Source Address

			Payload pl;
			// Type -2 returns early with an empty default payload and reads nothing more. Types 3
			// and 14 get an AckPayload, and all other types get a DefaultPayload.
			switch(m.getType())
			{
			case -2:
				pl = new DefaultPayload(m);
				m.setPayload(pl);
				return m;
			case 3:
			case 14:
				pl = new AckPayload(m);
				break;
			default:
				pl = new DefaultPayload(m);
				break;
			}

			m.setPayload(pl); //set default payload into mgram

			m.setDestinationAddressFormat(addressFormat); //For reply

			int replyToAddrFormat = StreamUtil.readInt(in);
			boolean hasRequestReply = StreamUtil.readBoolean(in);
			boolean hasReplyTo = StreamUtil.readBoolean(in);

			if(hasRequestReply)
			{
				m.setRequestReplyType(2);	// request reply
			}

			// If both flags are set, reply type 3 overwrites request-reply type 2.
			if(hasReplyTo)
			{
				pl.setReplyToAddressFormat(replyToAddrFormat);
				m.setRequestReplyType(3);	// reply
			}

			long msgExpiration = StreamUtil.readLong(in);
			StreamUtil.readByte(in);

			byte replyPriority = StreamUtil.readByte(in);
			// The priority byte is always consumed but is applied only to replies.
			if(hasReplyTo)
			{
				m.setReplyPriority(replyPriority);
			}

			//Mgram delivery mode
			boolean jmsPersistent = StreamUtil.readBoolean(in);
			m.setJMSPersistent(jmsPersistent);

			int hdrlen = StreamUtil.readInt(in);//read header length

			StreamUtil.readInt(in);	//totalLen
			StreamUtil.readInt(in);	//srcLen

			int corrIdLen = StreamUtil.readInt(in);

			StreamUtil.readInt(in);	//unprocessed msg offset

			StreamUtil.readInt(in);	//uniqueNumLen

			StreamUtil.readInt(in);	//trackingNumLen

			int guarOffset = StreamUtil.readInt(in);

			// A nonzero guarantee offset marks the mgram guaranteed, using the expiration read
			// earlier.
			if(guarOffset != 0)
			{
				m.setGuarenteed(msgExpiration);
			}

			StreamUtil.readInt(in);
			StreamUtil.readInt(in);

			//subject is present only if its length != 0
			int subLen = StreamUtil.readInt(in);
			// The UTF subject is present in the stream only when its length is nonzero; the length
			// value is otherwise unused.
			if(subLen != 0)
			{
				String subject = StreamUtil.readUTF(in);
				m.setSubject(subject);
			}

			StreamUtil.readInt(in);   //bodyLen;
			long tte = StreamUtil.readLong(in);  //tte

			// Only a positive TTE is applied; zero or a negative value leaves the default.
			if(tte > 0)
			{
				m.setTTE(tte);
			}

			StreamUtil.readInt(in);
			int padLength = StreamUtil.readInt(in);

			int ssl  = 0;
			ssl = StreamUtil.readInt(in);

			StreamUtil.readInt(in);  //eosOffset

			long seq = StreamUtil.readLong(in);
			m.setSequenceNumber(seq);

			//Extract the side band object
			int sbl = StreamUtil.readInt(in);	//side band length
			SidebandData sbd = null;

			// An sbl of -1 means no sideband. For sbl 0 or more, that many bytes are read and
			// parsed into sbd, which is therefore non-null on every later sbl > -1 branch.
			if (sbl > -1)
			{
				byte tmpbuf[] = new byte[sbl];
				StreamUtil.readBytes(in, tmpbuf, 0, sbl);
				sbd = new SidebandData();
				sbd.fromByteArray(tmpbuf, 0);
			}

			StreamUtil.readInt(in); //Reserved

			progress.message.msg.v24.StaticHeader sh =
				new progress.message.msg.v24.StaticHeader(m_listener, m);
			sh.initStaticHeaderFromStream(in, false);
			byte[] staticHeader = sh.getRawHeader();

			byte[] v25SH = createV25sh(staticHeader);
			m.setStaticHeader(v25SH);

			// A secure header replaces the default dynamic header before parsing, so the secure
			// fields are read from the stream.
			if(StaticHeader.isSecure(v25SH))
			{
				dh = dh.getSecureDynamicHeader(null);
				m.setDynamicHeader(dh);
			}

			m.setTTE_TTL(false);

			int sizeDH = 20;
			sizeDH = hdrlen+4 - sizeDH;	//dynamic header length

			dh.initDynamicHeaderFromStream(in);

			if(StaticHeader.isSecure(v25SH))
			{
				dh.setMessagePad(padLength);

				// When message-key encryption is set and the converter is allowed to hold
				// encrypted payloads, the payload bytes are stored raw and flagged encrypted
				// instead of being parsed.
				if(SecurityLogic.isMKeyEncryption(m.getSecurity()) &&
					m_canBeEncrypted)
				{
					//direct copy to the internal representation,
					//with preBody and body kept apart

					DefaultPayload dpl = (DefaultPayload)pl;

					// Example: with sbl 10 and payloadLen 50, payType is 10, so 40 pre-body bytes
					// are read, followed by a 10-byte sideband block that becomes the buffer of
					// the sbd parsed earlier.
					int payType = sbl == -1 ? 0 : sbl; //sbl == -1 means no sideband
					int phl = payloadLen - (payType);
					byte[] prebuf = new byte[phl];
					StreamUtil.readBytes(in, prebuf, 0, phl);
					dpl.setPreBodyBuffer(prebuf);

					if(sbl > -1)	//sbl is specified, read sideband from stream
					{
						byte sbBuf[] = new byte[sbl];
						StreamUtil.readBytes(in, sbBuf, 0, sbl);
						sbd.setSidebandBuffer(sbBuf);
						m.setSidebandData(sbd);
					}

					int ll = payloadLen - (payType) -phl;
					byte body[] = null;

					if(ll > 0)
					{
						body = new byte[ll];
						StreamUtil.readBytes(in, body, 0, ll);
					}
					dpl.setBody(body, body == null ? 0 : body.length);
					// The padLength pad bytes follow the body and are kept in the payload so that
					// it stays intact while encrypted.
					byte[] tmppad = new byte[padLength];
					StreamUtil.readBytes(in, tmppad, 0, padLength);
					dpl.setPadBuffer(tmppad);
					dpl.setEncrypted();
				}
				else
				{
					pl.initPayloadFromStream(in);
				}
			}
			else
			{
				pl.initPayloadFromStream(in);
			}

			//2 way transactional messaging
			if(m.isTransactionalPublish())
			{
			        // Transactional publishes end with two length ints after the payload.
			        int subjLen    =   StreamUtil.readInt(in);
				int txnIdLen    =   StreamUtil.readInt(in);
				m.setTxnPublish(subjLen, txnIdLen);
			}

			if(CALLBACK)
				callback("Mgram unserialized", 0, m);

		}
		catch (EMgramVersionMismatch e)
		{
			// The log data is expected to be valid, so version and format errors become assertion
			// failures.
			throw new EAssertFailure("Invalid Mgram version in log");
		}
		catch (EMgramFormatError e)
		{
			throw new EAssertFailure("Mgram format is corrupt");
		}

		return m;
	}

	/** @exclude */
	public void serialize(OutputStream out, IMgram msg, boolean optimize)
		throws IOException
	{
		throw new EAssertFailure(
			"Unable to serialize v24 mgrams to the log or database");
	}

	/** @exclude */
	public void secureDeliver(IMgram msg, int ch,
		ClientSecurityContext csc, OutputStream out,
		MgramDeliveryContext mdc )
		throws IOException
	{
		assertOperationMgram(msg);

		// Message-key MAC header or digest security uses message-key slicing, and session-key
		// digest or encryption uses session-key slicing; everything else, including non-secure
		// messages, is written plainly.
		if(msg.isSecure() &&
			( SecurityLogic.isMKeyMacHeader(msg.getSecurity()) ||
			SecurityLogic.isMKeyDigest( msg.getSecurity())) )
		{
			messageKeySlicedDelivery(msg, ch,out);
		}
		else if( msg.isSecure() &&
			(SecurityLogic.isSKeyDigest(msg.getSecurity()) ||
			SecurityLogic.isSKeyEncryption(msg.getSecurity())) )
		{
			sessionKeySlicedDelivery( msg, ch, csc, out );
		}
		else
		{
			writeMgramToNetworkStream(msg, ch, out);
		}
	}

	/**
	 * Order matters: the static header is written, the message key is encrypted into the shared
	 * buffer, the pad is recalculated, and only then is the dynamic header built. The payload is
	 * written directly from the internal payload rather than through the secure output stream.
	 */
	public void messageKeySlicedDelivery(IMgram msg, int ch,
		OutputStream out)
		throws IOException
	{
		IMgramConverterHandle mch = msg.getMgramConverterHandle();
		progress.message.msg.v24.StaticHeader sh = createV24sh(msg, ch);
		sh.writeToStream(out, ch, true);

		msg.getBrokerHandle().encryptMessageKey(m_encryptedMessageKey, m_mp);

		mch.recalculatePad(m_mp);	//after encrypting the message key

		byte[] mkey = null;

		// In MAC-header mode, the MAC is computed over the raw v24 header starting at offset 8,
		// using the message key, and is written as the digest.
		if(SecurityLogic.isMKeyMacHeader( msg.getSecurity()) )
		{
			byte rawHeader[] = sh.getRawHeader();
			mkey =	msg.getBrokerHandle().macByteArray(rawHeader,
				8,
				msg.getMessageKey(), msg.getMessageKey().length, m_mp);

		}
		IMgramConverterHandle.IDynamicHeader idh = mch.getInternalDynamicHeader();
		progress.message.msg.v24.DynamicHeader dh =
			createV24dh(msg.isSecure(), m_mp, idh, m_encryptedMessageKey, mkey);

		dh.writeToStream(out, m_mp);
		mch.getInternalPayload().writeToStream(out);
	}

	/**
	 * Only in session-key digest mode is a MAC computed, using the digest key of the given context
	 * rather than m_csc. The pad is recalculated before the dynamic header is built, and the
	 * payload goes through the secure output stream.
	 */
	public void sessionKeySlicedDelivery(IMgram msg, int ch,
		ClientSecurityContext context, OutputStream out)
		throws IOException
	{
		IMgramConverterHandle mch = msg.getMgramConverterHandle();
		progress.message.msg.v24.StaticHeader sh = createV24sh(msg, ch);
		sh.writeToStream(out, ch, true);

		byte[] mkey = null;

		if( SecurityLogic.isSKeyDigest( msg.getSecurity()))
		{
			mkey = mch.calculateMac(context.getDigestKey(), m_mp);
		}

		IMgramConverterHandle.IDynamicHeader idh = msg.getMgramConverterHandle().getInternalDynamicHeader();
		mch.recalculatePad(m_mp);
		
		progress.message.msg.v24.DynamicHeader dh =
			createV24dh( msg.isSecure(), m_mp, idh, null, mkey);
		dh.writeToStream(out, m_mp);
		msg.writePayloadToStream(out, m_sos);
	}

	/** @exclude */
	public void initializeConverter(Hashtable params)
	{
		// Any entry missing from the parameters leaves its field null, and both flags default to
		// false when absent; the counter is recreated on every call.
		m_csc = (ClientSecurityContext)
			params.get(MgramConstants.CLIENT_SECURITY_CONTEXT);
		m_sis = (ISecureInputStream)params.get(MgramConstants.SECURE_INPUT_STREAM);
		m_sos = (ISecureOutputStream)params.get(MgramConstants.SECURE_OUTPUT_STREAM);
		m_mp = (IMessageProtection)params.get(MgramConstants.MESSAGE_PROTECTION);
		if( m_mp != null)
			m_encryptedMessageKey = new byte[ m_mp.getOutputSize(m_mp.
				getSecretKeyLength())];
		m_listener = (IMgramStatusListener)params
			.get(MgramConstants.MGRAM_STATUS_LISTENER);
		Boolean bool = (Boolean)params.get(MgramConstants.TTE_TTL_CONVERT);
		if (bool != null)
			m_tteTTLConvert = (boolean)bool;
		else
			m_tteTTLConvert = false;
		bool = (Boolean)params.get(MgramConstants.CAN_BE_ENCRYPTED);
		if (bool != null)
			m_canBeEncrypted = (boolean)bool;
		else
			m_canBeEncrypted = false;
		
		m_counter = new StreamUtilCounter(true);
		// The same parameters are passed on to the v24 creator.
		m_converter.initializeConverter(params);
	}

	/**
	* @exclude
	*/
	public byte getVersion()
	{
		// Reports 24 because it reads and writes the v24 format, even though the class sits in the
		// v25 package.
		return (byte)24;
	}

	/**
	 * Session mgrams (type 4) get only the session version and post-V22 flag and return without
	 * sync. For all other types, a ch of -1 selects the message's own channel, and sync runs only
	 * after every field has been set.
	 */
	private progress.message.msg.v24.StaticHeader createV24sh(IMgram msg, int ch)
	{
		progress.message.msg.v24.StaticHeader sh =
			new progress.message.msg.v24.StaticHeader(null, null);

		// type 4 is a session mgram
		if(msg.getType() == 4)
		{
			if(msg.hasSessionVer())
			{
				sh.setSessionVer(msg.getSessionVersion());
			}
			sh.setPostV22(msg.isPostSV22());
			return sh;
		}

		if(ch != -1)
		{
			sh.setChannel(ch);
		}
		else
		{
			sh.setChannel(msg.getChannel());
		}

		if(msg.hasID())
		{
			sh.enableID();
		}

		sh.enableTTE(msg.isTTE());
 		sh.setDestinationAddressFormat(msg.getSubjectFormat());
 		sh.setDiscardable(msg.isDiscardable());
 		sh.setGuarenteed(msg.isGuarenteed());
 		sh.setJMSPersistent(msg.isJMSPersistent());
 		sh.setMgramSecure(msg.isSecure());
		sh.setPriority(msg.getPriority());
		sh.setRequestReplyType(msg.getRequestReplyFieldType());
		sh.setRouteLimit(msg.getRouteLimit());
		sh.setSuccessor(msg.isSuccessor());
 		sh.setTTE(msg.getTTE());
 		sh.setTxn(msg.hasTxn());
		sh.setType(msg.getType());
 		sh.setTxnPublish(msg.getBrokerHandle().isTransactionalPublish());
		sh.sync();
		return sh;
	}

	/**
	 * The message length is always copied. For secure mgrams the default header is wrapped in a
	 * SecureDynamicHeader, a non-null digest or key argument overrides the value in idh, and the
	 * pad and security byte are copied across.
	 */
	private progress.message.msg.v24.DynamicHeader createV24dh(boolean mgramSecure,
		IMessageProtection mp, IMgramConverterHandle.IDynamicHeader idh, byte []mkey, byte[] digest)
		throws IOException
	{
		progress.message.msg.v24.DynamicHeader dh =
			new progress.message.msg.v24.DefaultDynamicHeader(null);
		dh.setMessageLength(idh.getMessageLength());
		if(mgramSecure)
		{
			dh =new progress.message.msg.v24.SecureDynamicHeader(mp, dh);
			if( digest != null)
			{
				dh.setMessageDigest( digest);
			}
			else
			{
				dh.setMessageDigest(idh.getDigest());
			}
			if( mkey != null)
			{
				dh.setMessageKey( mkey);
			}
			else
			{
				dh.setMessageKey(idh.getMessageKey());
			}
			dh.setMessagePad(idh.getMessagePad());
			dh.setSecurityAttributeByte(idh.getSecurity());
		}
		return dh;
	}

	private byte[] createV25sh(byte[] v24SH)
	{
		// Works on a copy, so the v24 header bytes stay unchanged; only the version byte becomes
		// 25.
		byte[] v25SH = new byte[v24SH.length];
		System.arraycopy(v24SH, 0, v25SH, 0, v24SH.length);
		StaticHeader.setVersion((byte)25, v25SH);
		return v25SH;
	}

	private void assertOperationMgram(IMgram msg)
	{
		if (msg.supportsOperationHandle())
			throw new EAssertFailure(
			"Unable to send Operation Mgram to version 24 client");
	}
}
