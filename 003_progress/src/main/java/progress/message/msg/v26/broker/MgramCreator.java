package progress.message.msg.v26.broker;

import progress.message.broker.IReplicateableSaverOp;
import progress.message.msg.IMgram;
import progress.message.msg.v26.DefaultDynamicHeader;
import progress.message.msg.v26.IBrokerMgramCreator;
import progress.message.msg.v26.Mgram;
import progress.message.msg.v26.NackPayload;
import progress.message.msg.v26.PTPFlowControlPayload;
import progress.message.msg.v26.Payload;
import progress.message.msg.v26.QueueFlowControlPayload;
import progress.message.msg.v26.StaticHeader;
import progress.message.util.ArrayUtil;
import progress.message.zclient.ISaverOp;
import progress.message.zclient.IStateEvent;
import progress.message.zclient.ISubject;

/**
 * MgramCreator instantiates new instances of Mgram.  Several of the
 * messages must be coordinated by the engine processing the incoming
 * messages.  Those can be built using the methods herein.
 *
 * Loaded by name by progress.message.msg.v26.MgramCreator when the code runs in a broker.
 */

public class
MgramCreator
implements IBrokerMgramCreator
{

  /**
   * Template byte arrays are built once in the static block and shared by every instance; builders
   * copy them before writing into them, so they must never be changed or handed to an Mgram
   * directly.
   */
  private static byte[] m_nackStaticHeader;
  private static byte[] m_nackDynamicHeader;
  private static byte[] m_nackPayload;
  private static byte[] m_resumeStaticHeader;
  private static byte[] m_resumeDynamicHeader;
  private static byte[] m_blockStaticHeader;
  private static byte[] m_blockDynamicHeader;

  static {
    // The resume template is type 19, priority 12, request/reply type 2. Channel and length are
    // filled in for each copy.
    m_resumeStaticHeader = StaticHeader.getDefaultByteArray();
    // A dynamic header built with no mgram, kept only as bytes to copy.
    m_resumeDynamicHeader = new DefaultDynamicHeader(null).toByteArray();
    StaticHeader.setType((byte) 19,
			 m_resumeStaticHeader);
    StaticHeader.setPriority((byte) 12,
			     m_resumeStaticHeader);
    StaticHeader.setRequestReplyType(Mgram.RRS_REQUEST,
				     m_resumeStaticHeader);

    // The block template is type 18, priority 12, request/reply type 0. It differs from the resume
    // template only in type and request/reply type.
    m_blockStaticHeader = StaticHeader.getDefaultByteArray();
    m_blockDynamicHeader = new DefaultDynamicHeader(null).toByteArray();
    StaticHeader.setType((byte) 18,
			 m_blockStaticHeader);
    StaticHeader.setPriority((byte) 12,
			     m_blockStaticHeader);
    StaticHeader.setRequestReplyType(Mgram.RRS_SEND,
				     m_blockStaticHeader);

    m_nackStaticHeader = StaticHeader.getDefaultByteArray();
    DefaultDynamicHeader dh = new DefaultDynamicHeader(null);
    // The nack payload length is fixed, so the length is written once into the template here. The
    // resume and block lengths depend on the destination and are set for each message.
    dh.setMessageLength(NackPayload.NACK_PAYLOAD_LENGTH);
    // The length is set before the bytes are taken, so every nack copy already carries it.
    m_nackDynamicHeader = dh.toByteArray();
    m_nackPayload = new NackPayload(null).toByteArray();

    // No request/reply type is set on the nack template.
    StaticHeader.setType((byte) 20, m_nackStaticHeader);
    StaticHeader.setPriority((byte) 12, m_nackStaticHeader);
  }

  /**
   * The body holds three 8-byte longs (code, clientid, token), so it is 24 bytes.
   */
  private static int GR_CONVERT_LENGTH = (3 * 8);
  /**
   * One 8-byte long: the token, at offset 0.
   */
  private static int IB_CONVERT_LENGTH = (1 * 8);

  /**
   * Body layout: code at offset 0, clientid at 8, token at 16.
   */
  public
  IMgram
  buildGRConvertMgram(long code, long clientid, int channel, long token)
  {
    Mgram result = new Mgram(true);
    result.setType((byte) 16);
    result.setRequestReplySend();
    result.setChannel(channel);
    // The offsets 0, 8 and 16 fill exactly GR_CONVERT_LENGTH bytes. Adding a field means changing
    // both.
    byte[] body = new byte[GR_CONVERT_LENGTH];
    ArrayUtil.writeLong(body, 0, code);
    ArrayUtil.writeLong(body, 8, clientid);
    ArrayUtil.writeLong(body, 16, token);
    result.setBody(body);
    return(result);
  }

  public
  IMgram
  buildTxnEOFMarker()
  {
    //marks the end of the transactional mgrams in a transaction file; no
    //request/reply type is set on this mgram.
    Mgram m = new Mgram(true);
    // The negative types -2 and -3 tell the end and save point markers apart. Neither carries a
    // body.
    m.setType((byte) -2);
    m.setBody(new byte[0]);
    return(m);
  }

  public
  IMgram
  buildTxnSavePointMarker()
  {
    //marks a save point among the transactional mgrams in a transaction
    //file; built like the end marker.
    Mgram m = new Mgram(true);
    m.setType((byte) -3);
    m.setBody(new byte[0]);
    return(m);
  }

  public
  IMgram
  buildResumeMgram(int channel, byte [] utfDestination, int utfLength,
		   boolean routing)
  {
    // The static and dynamic headers are copied from the template so that setting the channel and
    // length never reaches the shared array.
    Mgram resume = new Mgram(false);
    // The copy, not the template, is written into and handed to the mgram. See the note on the
    // template fields.
    byte [] staticHeader = new byte [m_resumeStaticHeader.length];
    System.arraycopy(m_resumeStaticHeader, 0, staticHeader, 0,
		     m_resumeStaticHeader.length);
    byte [] dynamicHeader = new byte [m_resumeDynamicHeader.length];
    System.arraycopy(m_resumeDynamicHeader, 0, dynamicHeader, 0,
		     m_resumeDynamicHeader.length);

    // The channel goes into the copy only.
    StaticHeader.setChannel(channel, staticHeader);
    resume.setStaticHeader(staticHeader);
    resume.setDynamicHeaderCache(dynamicHeader);

    // This must run after the dynamic header cache is set, because the length is written into that
    // same array afterwards.
    byte [] payload = setupQueueFlowControlPayload(resume, channel, routing,
						   utfDestination, utfLength);

    //dynamic header has to be updated with length of payload
    DefaultDynamicHeader.setMessageLength(payload.length, dynamicHeader);

    return resume;
  }

  /**
   * Sets the channel on the mgram as well, so it agrees with the channel already written into the
   * static header copy.
   */
  private static
  byte []
  setupQueueFlowControlPayload(Mgram m, int channel, boolean routing,
			       byte [] utfDestination, int utfLength)
  {
    m.setChannel(channel);
    // The returned array is the same one cached on the mgram, so its length is the message length
    // written into the header.
    byte [] payload =
      QueueFlowControlPayload.createPayload(routing, utfDestination,
					    utfLength);
    m.setPayloadCache(payload);
    return payload;
  }

  public
  IMgram
  buildBlockMgram(int channel, byte [] utfDestination, int utfLength,
		  boolean routing)
  {
    // Same steps as the resume builder, using the block template.
    Mgram block = new Mgram(false);
    // Copies are taken for the same reason as in buildResumeMgram.
    byte [] staticHeader = new byte [m_blockStaticHeader.length];
    System.arraycopy(m_blockStaticHeader, 0, staticHeader, 0,
		     m_blockStaticHeader.length);
    byte [] dynamicHeader = new byte [m_blockDynamicHeader.length];
    System.arraycopy(m_blockDynamicHeader, 0, dynamicHeader, 0,
		     m_blockDynamicHeader.length);

    StaticHeader.setChannel(channel, staticHeader);
    block.setStaticHeader(staticHeader);
    block.setDynamicHeaderCache(dynamicHeader);

    // This must also run after the dynamic header cache is set, as in the resume builder.
    byte [] payload = setupQueueFlowControlPayload(block, channel, routing,
						   utfDestination, utfLength);

    //dynamic header has to be updated with length of payload
    DefaultDynamicHeader.setMessageLength(payload.length, dynamicHeader);

    return block;
  }

  /**
   * A PTP flow control mgram (type 37) for one destination; the receiver sends the same mgram
   * back with the sub-type changed to answer a resume begin, so no request/reply type is set.
   */
  public
  IMgram
  buildPTPFlowControlMgram(int channel, String routing, ISubject subject,
			   boolean isPubSub, byte subType)
  {
    Mgram result = new Mgram(true);
    result.setType((byte) 37);
    result.setPriority((byte) 12);
    result.setChannel(channel);
    PTPFlowControlPayload payload = new PTPFlowControlPayload(result);
    payload.setSubType(subType);
    payload.setPubSub(isPubSub);
    payload.setRouting(routing);
    payload.setFlowSubject(subject);
    result.setPayload(payload);
    return(result);
  }

  public
  IMgram
  buildNack(long tracking, int channel)
  {
    // All three templates are copied, including the payload, because the tracking number is
    // written into the payload for each nack.
    Mgram nack = new Mgram(false);
    byte [] staticHeader = new byte [m_nackStaticHeader.length];
    System.arraycopy(m_nackStaticHeader, 0, staticHeader, 0,
		     m_nackStaticHeader.length);
    byte[] dynamicHeader = new byte [m_nackDynamicHeader.length];
    System.arraycopy(m_nackDynamicHeader, 0, dynamicHeader, 0,
		     m_nackDynamicHeader.length);
    byte[] payload = new byte [m_nackPayload.length];
    // The payload template is copied because setTrackingNumber below writes into the array it is
    // given.
    System.arraycopy(m_nackPayload, 0, payload, 0, m_nackPayload.length);
    StaticHeader.setChannel(channel, staticHeader);
    nack.setStaticHeader(staticHeader);
    nack.setDynamicHeaderCache(dynamicHeader);
    // The tracking number is written into the copied array before it is cached on the mgram.
    NackPayload.setTrackingNumber(tracking, payload);
    nack.setPayloadCache(payload);
    return(nack);
  }

  public
  IMgram
  buildRouteRequest(int channel, int requestType, long requestTime,
		    int infoCount, byte[] routeInfo)
  {
    Mgram result = new Mgram(true);
    result.setType((byte) 17);
    result.setPriority((byte) 12);
    result.setRequestReplySend();
    result.setChannel(channel);

    // The body is a 4-byte requestType, an 8-byte requestTime and a 4-byte infoCount, then
    // routeInfo as given.
    byte[] body = new byte[(4 + 8 + 4) + routeInfo.length];
    int p = 0;
    ArrayUtil.writeInt(body, p, requestType);
    p += 4;
    ArrayUtil.writeLong(body, p, requestTime);
    p += 8;
    ArrayUtil.writeInt(body, p, infoCount);
    p += 4;
    System.arraycopy(routeInfo, 0, body, p, routeInfo.length);
    result.setBody(body);
    return(result);
  }

  public
  IMgram
  buildStateEventMgram(IStateEvent event, boolean tteTTLConvert)
  {
    // No channel or request/reply type is set; the payload object carries the event itself.
    Mgram result = new Mgram(true);
    result.setType((byte) 24);
    result.setPriority((byte) 0);
    Payload payload = new StateEventPayload(result, event, tteTTLConvert);
    result.setPayload(payload);

    return(result);
  }

  /**
   * A database mgram (type 29) carries a store operation to the standby broker, which runs it
   * through the saver of that kind of operation.
   */
  public
  IMgram
  buildDatabaseMgram(ISaverOp op)
  {
    Mgram result = new Mgram(true);
    result.setType((byte) 29);
    result.setPriority((byte) 0);
    // op must implement IReplicateableSaverOp, or this cast throws ClassCastException.
    Payload payload = new SaverOpPayload(result, (IReplicateableSaverOp) op);
    result.setPayload(payload);

    return(result);
  }

  /**
   * A replicated mgram (type 35) carries a stored message to the standby broker.
   */
  public
  IMgram
  buildReplicatedMgram(IMgram replicatedMgram, boolean tteTTLConvert)
  {
    Mgram result = new Mgram(true);
    result.setType((byte) 35);
    result.setPriority((byte) 0);
    // The carried mgram is held by reference and serialized only when this payload is written.
    Payload payload = new ReplicatedMgramPayload(result, replicatedMgram,
						 tteTTLConvert);
    result.setPayload(payload);

    return(result);
  }

  public IMgram
  buildIBConvertMgram(long token, int channel)
  {
    Mgram result = new Mgram(true);
    result.setType((byte) 5);
    result.setRequestReplySend();
    result.setChannel(channel);
    byte[] body = new byte[IB_CONVERT_LENGTH];
    ArrayUtil.writeLong(body, 0, token);
    result.setBody(body);

    return(result);
  }

  public IMgram buildDisconnectReply(int channel, boolean reject)
  {
    Mgram result = new Mgram(true);
    result.setType((byte) 7);
    result.setPriority((byte) 11);
    result.setRequestReplyType(Mgram.RRS_REPLY);
    result.setChannel(channel);
    // A one-byte body: 0x01 for reject, 0x00 otherwise.
    byte[] body = new byte[1];
    body[0] = (byte) (reject ? 0x01 : 0x00);
    result.setBody(body);

    return(result);
  }

  /**
   * Returns a payload object for decoding an incoming mgram of a broker-only type: 24 (state
   * event), 29 (database) and 35 (replicated mgram); any other type gives null.
   */
  public Payload getPayloadObject(byte type, Mgram m)
  {
    switch (type) {
    case 24:
      return new StateEventPayload(m);
    case 29:
      return new SaverOpPayload(m);
    case 35:
      return new ReplicatedMgramPayload(m);
    default:
      return null;
    }
  }

}
