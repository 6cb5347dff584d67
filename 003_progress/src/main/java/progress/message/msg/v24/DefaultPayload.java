/*
 * Holds the version 2.4 payload of an mgram and converts it between a byte stream and separate
 * fields. The payload has three parts: a prebody (ID, addresses, request/reply data, tracking
 * number, transaction id, plus for some types a flag byte and a subject), an optional sideband,
 * and a body. Setters change the fields and mark the prebody dirty, and syncPreBodyBuffer
 * re-serializes it into m_prebodyBuffer before it is output, measured or MACed. A protectedClone
 * shares arrays with its source, and each mutator calls unprotectPreBody or unprotectSideBand
 * first so that changes on one copy never reach the other.
 */
package progress.message.msg.v24;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

import progress.message.msg.IDefaultPayloadHandle;
import progress.message.resources.prMessageFormat;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.CryptoInfo;
import progress.message.zclient.CryptoInfoLinkedList;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.prAccessor;

/**
 * 2.4 version of default payload type for a mgram
 * 
 */
final class DefaultPayload extends Payload implements IDefaultPayloadHandle
{
  /**
   * Body bytes per write for the subject-carrying types in writeToStream; chunkWrite flushes after
   * each full chunk of this size.
   */
  private static int PAYLOAD_CHUNK_SIZE = 65536;

  /**
   * Compared against the mgram's request/reply field type: a send carries no request/reply bytes,
   * a request carries a priority/format byte, a reply address and maybe a reply string, and a
   * reply carries nothing in the payload.
   */
  private static final int RRS_SEND = 0;
  private static final int RRS_REQUEST = 2;
  private static final int RRS_REPLY = 3;

  /**
   * Bits of the flag byte that follow the prebody for types 2, 11, 12 and 13; handleType writes it
   * and populateData reads it.
   */
  private static final byte SUBJECT_MASK = 0x01;
  private static final byte BODY_MASK = 0x02;
  private static final byte SIDEBAND_MASK = 0x04;

  /**
   * Serialized prebody; it matches the fields only while m_preBodyDirty is false.
   */
  private byte[] m_prebodyBuffer = null;
  /**
   * Starts true so the first sync builds the buffer from the fields.
   */
  private boolean m_preBodyDirty = true;
  private byte[] m_bodyBuffer = null;
  /**
   * Valid byte count of m_bodyBuffer; setBody lets a caller's array be longer than this.
   */
  private int m_bodyBufferLength = 0;
  private boolean m_hasBody = false;
  private boolean m_hasID = false;
  private long m_idHigh = 0;
  private long m_idLow = 0;
  private boolean m_hasSideband = false;

  private byte[] m_destinationAddress = null;
  private byte[] m_sourceAddress = null;
  private byte[] m_replyAddress = null;
  private int m_replyPrio;
  private int m_raf;
  private byte m_requestProtection;
  private String m_replyString;
  private String m_subject;
  private byte[] m_subjectUTF;
  private boolean m_hasSubject = false;
  private byte m_subjectBodyBits;
  private int m_txnId;
  private long m_trackingNum;
  /**
   * Counts the bytes read during initPayloadFromStream, so the body length can be derived from the
   * total message length.
   */
  private StreamUtilCounter m_utilCounter = null;
  private ISidebandData m_sidebandData;

  // saves total size of prebody
  private int m_preBodyLength = -1;
  // these are used for CoW
  private boolean m_preBodyProtected = false;
  /**
   * The protected flags are set only by protectedClone and protectSideband; while true, the marked
   * arrays or sideband object may be shared with another payload.
   */
  private boolean m_sidebandProtected = false;
  private boolean m_bodyProtected = false;

  public DefaultPayload(Mgram m)
  {
    super(m);
  }

  /**
   * Deep copy: a synced prebody buffer, the sideband and the valid part of the body get new
   * copies, so the clone starts with no protected flags.
   */
  public Object clone(Mgram m) throws CloneNotSupportedException
  {
    DefaultPayload dp = (DefaultPayload) super.clone(m);

    // A dirty buffer is not copied because syncPreBodyBuffer replaces it with a new array instead
    // of writing into it.
    if (!m_preBodyDirty)
    {
      // save buffers around if we have it synced in clone.
      dp.m_prebodyBuffer = new byte[m_prebodyBuffer.length];
      System.arraycopy(m_prebodyBuffer, 0, dp.m_prebodyBuffer, 0,
          m_prebodyBuffer.length);
    }

    // handle sideband too
    if (m_sidebandData != null)
    {
      dp.m_sidebandData = (ISidebandData) m_sidebandData.clone();
    }

    if (m_bodyBuffer != null)
    {
      dp.m_bodyBuffer = new byte[m_bodyBufferLength];
      System.arraycopy(m_bodyBuffer, 0, dp.m_bodyBuffer, 0, m_bodyBufferLength);
    }

    dp.m_preBodyProtected = false;
    dp.m_sidebandProtected = false;
    dp.m_bodyProtected = false;

    return dp;
  }

  /**
   * Shares every buffer with the source and clones only the sideband shallowly, leaving the
   * protected flags as they were.
   */
  public Object shallowClone(Mgram m) throws CloneNotSupportedException
  {
    DefaultPayload dp = (DefaultPayload) super.clone(m);

    // shallow clone prebody and also shallow clone the sideband data
    if (m_sidebandData != null)
    {
      dp.m_sidebandData = (ISidebandData) m_sidebandData.shallowClone();
    }

    return dp;
  }

  /**
   * Copy-on-write clone: all arrays stay shared, and the flags make the first mutation on this
   * copy duplicate them first.
   */
  public Object protectedClone(Mgram m) throws CloneNotSupportedException
  {
    DefaultPayload dp = (DefaultPayload) super.clone(m);

    dp.m_preBodyProtected = true;
    dp.m_sidebandProtected = true;
    dp.m_bodyProtected = true;

    return dp;
  }

  @Override
  public void protectSideband()
  {
    m_sidebandProtected = true;
  }

  /**
   * Duplicates every prebody array that may be shared, once, before a mutation; the buffer is
   * copied only when clean, since a dirty one will be rebuilt anyway.
   */
  private void unprotectPreBody()
  {
    if (m_preBodyProtected)
    {
      if (m_prebodyBuffer != null && !m_preBodyDirty)
      {
        m_prebodyBuffer = copyByteArray(m_prebodyBuffer);
      }
      if (m_destinationAddress != null)
      {
        m_destinationAddress = copyByteArray(m_destinationAddress);
      }
      if (m_sourceAddress != null)
      {
        m_sourceAddress = copyByteArray(m_sourceAddress);
      }
      if (m_replyAddress != null)
      {
        m_replyAddress = copyByteArray(m_replyAddress);
      }

      if (m_subjectUTF != null)
      {
        m_subjectUTF = copyByteArray(m_subjectUTF);
      }

      m_preBodyProtected = false;
    }
  }


  /**
   * Called before the sideband is handed out or synced, so changes to it never reach a payload it
   * was shared with.
   */
  private void unprotectSideBand()
  {
    if (m_sidebandProtected && m_sidebandData != null)
    {
      // Copies the shared sideband data, when there is any, before it is handed out or changed.
      m_sidebandData = (ISidebandData) m_sidebandData.clone();
      m_sidebandProtected = false;
    }
  }

  private byte[] copyByteArray(byte[] src)
  {
    byte[] result = new byte[src.length];
    System.arraycopy(src, 0, result, 0, result.length);
    return result;
  }

  /**
   * Parses the payload after the mgram header: the prebody first, then, by type, either a raw body
   * taking all remaining bytes, or a flag byte, an optional subject and sideband, and a body;
   * unknown types raise a format error.
   */
  @Override
  void initPayloadFromStream(InputStream is) throws IOException, EMgramFormatError
  {
    // A fresh counter starts at zero, so its count equals the payload bytes consumed so far.
    m_utilCounter = new StreamUtilCounter();
    readPreBodyFromStream(is);
    switch (m_mgram.getType())
    {
    case -1:
    case 0:
    case 1:
    case 3:
    case 5:
    case 6:
    case 7:
    case 8:
    case 14:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
    {
      // For example, a message length of 100 with 30 prebody bytes read leaves a 70-byte body;
      // zero or less means no body.
      int lengthLeft = m_mgram.getMessageLength() - m_utilCounter.getCounter();
      if (lengthLeft > 0)
      {
        populateBodyAndRead(is, lengthLeft);
      }
      else
      {
        m_hasBody = false;
      }
      break;
    }
    case 2:
    case 11:
    case 12:
    case 13:
      // parse subject data
      byte m_subjectBodyBits = populateData(is);
      // populate the body and sideband.
      if ((m_subjectBodyBits & BODY_MASK) != 0)
      {
        m_hasBody = true;
        populateBuffer(is);
      }
      break;
    // Type values outside both groups (for example 4, 9 or 15) are rejected here, after the
    // prebody has already been read.
    default:
      throw new EMgramFormatError(prMessageFormat.format(
          prAccessor.getString("STR071"), new Object[]
          {Byte.toString(m_mgram.getType())}));
    }
    // The padding is skipped only after the payload has been read, since it follows the body.
    updateStatus(is);
  }

  /**
   * Reads the body with StreamUtil rather than the counter, so the count is not advanced past this
   * point; a negative length means the header and payload disagree.
   */
  private void populateBuffer(InputStream is) throws IOException
  {
    int length = m_mgram.getMessageLength() - m_utilCounter.getCounter();
    if (length < 0)
    {
      throw new IOException("Invalid body length: " + length);
    }
    m_bodyBuffer = new byte[length];
    m_bodyBufferLength = length;
    StreamUtil.readBytes(is, m_bodyBuffer, 0, length);
  }

  /**
   * Reads the flag byte, then a subject if its subject bit is set, then a sideband if its sideband
   * bit is set; the returned byte lets the caller decide on the body.
   */
  private byte populateData(InputStream is) throws IOException
  {
    byte m_subjectBodyBits = m_utilCounter.readByte(is);
    // The prebody length includes the flag byte and, below, the subject, but not the sideband,
    // which is counted separately.
    m_preBodyLength = m_utilCounter.getCounter();
    // if subject bit and subject, read subject
    if ((m_subjectBodyBits & SUBJECT_MASK) != 0)
    {
      m_hasSubject = true;
      m_subjectUTF = m_utilCounter.readUTFString(is);
      try
      {
        m_subject = StringUtil.UTFToString(m_subjectUTF, 0);
      }
      catch (UTFDataFormatException e)
      {
        e.printStackTrace();
      }
      m_preBodyLength = m_utilCounter.getCounter();
    }

    int sidebandSize = 0;

    // read in sideband if the sideband bit is set
    if ((m_subjectBodyBits & SIDEBAND_MASK) != 0)
    {
      m_hasSideband = true;
      m_sidebandData = new SidebandData();
      // Adds the sideband's byte count to the counter so populateBuffer can subtract it from the
      // message length.
      m_utilCounter.incrementCounter(m_sidebandData.readFromStream(is));
    }
    return m_subjectBodyBits;
  }

  /**
   * Skips the zero padding that writeToStream appends to secure mgrams and marks the payload as
   * initialized.
   */
  private void updateStatus(InputStream is) throws IOException
  {
    if (m_mgram.isSecure())
    {
      StreamUtil.skip(is, m_mgram.getMessagePad());
    }
    m_mgram.setStatus(Mgram.PAYLOAD_INITIALIZED);
  }

  /**
   * Reads through the counter, unlike populateBuffer, so the count also includes the body.
   */
  private void populateBodyAndRead(InputStream is, int lengthLeft)
      throws IOException
  {
    m_bodyBuffer = new byte[lengthLeft];
    m_bodyBufferLength = lengthLeft;
    m_utilCounter.readBytes(is, m_bodyBuffer, 0, lengthLeft);
    m_hasBody = true;
  }

  /**
   * reads in prebody fields needed for parsing mgram id, addresses,
   * requestreply, guaranteed id, transaction id attributes in that order.
   * 
   * @param is
   * @throws IOException
   * @throws EMgramFormatError
   */
  private void readPreBodyFromStream(InputStream is) throws IOException,
      EMgramFormatError
  {
    // reads id, address, reqreply, gtid, tid in that order
    // actual reading of data.

    // indicate that the prebody buffer is dirty:
    // the raw prebody is not synced and needs to be re-synced
    m_preBodyDirty = true;

    // Field order here must match writeData exactly, since both sides rely on position alone.
    if (m_mgram.hasID())
    {
      m_idHigh = m_utilCounter.readLong(is);
      m_idLow = m_utilCounter.readLong(is);
      m_hasID = true;
    }

    m_destinationAddress = readAddress(is, m_mgram
        .getDestinationAddressFormat());
    m_sourceAddress = readAddress(is, m_mgram.getSourceAddressFormat());
    readRequestReplyBytes(is);
    if (m_mgram.isGuarenteed())
      m_trackingNum = m_utilCounter.read6ByteLong(is);
    if (m_mgram.hasTxn())
      m_txnId = m_utilCounter.readInt(is);

    // save the prebody read as the length
    m_preBodyLength = m_utilCounter.getCounter();
  }

  /**
   * reads in address byte from inputstream returns address bytes
   * 
   * @param is input stream to read from
   * @return byte representation of address or null if none there.
   */
  private byte[] readAddress(InputStream is, int format) throws IOException,
      EMgramFormatError
  {
    byte[] address = null;
    int len;
    switch (format)
    {
    case Mgram.AF_NONE:
      return null;
    case Mgram.AF_STRING:
      address = m_utilCounter.readUTFString(is);
      return address;
    case Mgram.AF_FIXED:
      address = new byte[4];
      m_utilCounter.readBytes(is, address, 0, 4);
      return address;
    // The two header bytes encode the length: for example 0x01 and 0x03 give (1<<10)|(3<<2) = 1036
    // bytes, and the array returned is 1038 long with the header kept at indexes 0 and 1, so
    // writeAddress can output it unchanged; a zero length returns null.
    case Mgram.AF_VAR:
      byte byte1 = m_utilCounter.readByte(is);
      byte byte2 = m_utilCounter.readByte(is);
      len = ((byte1 & 0xff) << 10) | ((byte2 & 0xff) << 2);
      if (len > 0)
      {
        address = new byte[len + 2];
        m_utilCounter.readBytes(is, address, 2, len);
        address[0] = byte1;
        address[1] = byte2;
      }
      return address;
    default:
      throw new EMgramFormatError(prMessageFormat.format(
          prAccessor.getString("STR079"), new Object[]
          {Integer.toString(format)}));
    }
  }

  /**
   * Writes the stored bytes as they are, since readAddress kept any length header inside the
   * array; AF_NONE and unknown formats write nothing.
   */
  private void writeAddress(OutputStream os, byte[] address, int format)
      throws IOException
  {
    int len;
    switch (format)
    {
    case Mgram.AF_STRING:
    case Mgram.AF_FIXED:
      os.write(address, 0, address.length);
      break;
    case Mgram.AF_VAR:
      len = ((address[0] & 0xff) << 8) | (address[1] & 0xff);
      os.write(address, 0, address.length);
      break;
    }
  }

  /**
   * Fills the reply priority, reply address format, reply address, reply string and request
   * protection from the request/reply field type; unknown field types are a format error.
   */
  private void readRequestReplyBytes(InputStream is) throws IOException,
      EMgramFormatError
  {
    int requestReplyBits;
    byte[] replyString;
    int type;
    switch (m_mgram.getRequestReplyFieldType())
    {
    case RRS_SEND:
      break;
    case RRS_REQUEST:
      // read one byte, has reply and rtf
      requestReplyBits = (int) m_utilCounter.readByte(is);
      // The low nibble is the reply priority and the high nibble the reply address format: for
      // example 0x35 gives priority 5 and format 3.
      m_replyPrio = (requestReplyBits & 0x0F);
      m_raf = (requestReplyBits & 0x0F0) >>> 4;
      m_replyAddress = readAddress(is, (requestReplyBits & 0x0F0) >>> 4);
      // read in reply to string unless the mgram type has none
      type = m_mgram.getType();
      // Types 0, 4 and 7 carry no reply string; writeRequestReplyBytes applies the same test so
      // both sides stay in step.
      if (type != 0 && type != 7 && type != 4)
      {
        replyString = m_utilCounter.readUTFString(is);

        m_replyString = StringUtil.UTFToString(replyString, 0);
      }
      // if secured, get the request protection
      if (m_mgram.isSecure())
      {
        m_requestProtection = m_mgram.getSecurity();
      }
      break;
    case RRS_REPLY:
      // get only request protection
      if (m_mgram.isSecure())
      {
        m_requestProtection = m_mgram.getSecurity();
      }
      break;
    default:
      throw new EMgramFormatError(prMessageFormat.format(
          prAccessor.getString("STR067"), new Object[]
          {Integer.toString(m_mgram.getRequestReplyFieldType())}));
    }
  }

  /**
   * Only a request writes bytes; a reply and a send write nothing, and the request case falls
   * through to the shared break.
   */
  private void writeRequestReplyBytes(OutputStream os) throws IOException
  {
    // writes only cover requests.
    byte requestReplyBits;
    switch (m_mgram.getRequestReplyFieldType())
    {
    case RRS_REQUEST:
      requestReplyBits = (byte) (m_replyPrio & 0xf);
      requestReplyBits |= (byte) ((m_raf & 0xf) << 4);
      os.write(requestReplyBits);
      writeAddress(os, m_replyAddress, m_raf);

      // write reply to string unless the mgram type has none
      int type = m_mgram.getType();
      if (type != 0 && type != 7 && type != 4)
      {
        os.write(StringUtil.stringToUTF(m_replyString));
      }
    case RRS_SEND:
      break;
    }
  }


  boolean hasID()
  {
    return m_hasID;
  }

  /**
   * The high long goes at offset 0 and the low long at offset 8, the same layout setID reads back.
   */
  byte[] getID()
  {
    byte[] result = new byte[Mgram.ID_LEN];
    ArrayUtil.writeLong(result, 0, m_idHigh);
    ArrayUtil.writeLong(result, 8, m_idLow);
    return result;
  }

  void setID(byte[] id)
  {
    unprotectPreBody();
    m_idHigh = ArrayUtil.readLong(id, 0);
    m_idLow = ArrayUtil.readLong(id, 8);
    setPreBodyDirty();
  }

  @Override
  void setTxn(int tid)
  {
    m_txnId = updatePreBodyValue(tid);
  }

  /**
   * Resetting the cached length to -1 makes length() re-serialize instead of using a stale size.
   */
  private void setPreBodyDirty()
  {
    m_preBodyDirty = true;
    m_preBodyLength = -1;
  }

  /**
   * The prebody is marked dirty only if an ID was present, so clearing an empty ID keeps a synced
   * buffer.
   */
  void clearID()
  {
    if (m_idHigh != 0 || m_idLow != 0 || m_hasID)
    {
      setPreBodyDirty();
      unprotectPreBody();
    }
    m_idHigh = 0L;
    m_idLow = 0L;
    m_hasID = false;

  }

  /**
   * The source address is left unchanged; only the reply and destination addresses and the reply
   * format are cleared.
   */
  void clearAddresses()
  {
    if (m_raf != Mgram.AF_NONE || m_destinationAddress != null || m_replyAddress != null)
    {
      setPreBodyDirty();
      unprotectPreBody();
    }
    m_raf = Mgram.AF_NONE;
    m_replyAddress = m_destinationAddress = null;
  }

  byte[] getRawPreBody()
  {
    syncPreBodyBuffer();
    return m_prebodyBuffer;
  }

  void setGuarenteed(long tracking)
  {
    m_trackingNum = updatePreBodyValue(tracking);
  }

  /**
   * Concatenates prebody, sideband and body into one new array, the same order writeToStream uses
   * without the secure padding.
   */
  byte[] toByteArray()
  {
    int length = 0;

    syncPreBodyBuffer();

    if (m_prebodyBuffer != null)
    {
      length += m_prebodyBuffer.length;
    }

    if (m_hasSideband)
    {
      byte[] sidebandBuffer = getRawSidebandBuffer();
      length += sidebandBuffer.length;
    }

    byte[] bodyBuffer = getRawBodyBuffer();

    if (bodyBuffer != null)
    {
      length += getBodyLength();
    }

    byte[] newByteArray = new byte[length];

    int pos = 0;

    if (m_prebodyBuffer != null)
    {
      System.arraycopy(m_prebodyBuffer, 0, newByteArray, pos,
          m_prebodyBuffer.length);
      pos += m_prebodyBuffer.length;
    }

    if (m_hasSideband)
    {
      byte[] sidebandBuffer = m_sidebandData.getRawSidebandBuffer();
      System.arraycopy(sidebandBuffer, 0, newByteArray, pos,
          sidebandBuffer.length);
      pos += sidebandBuffer.length;
    }

    if (m_hasBody)
    {
      System.arraycopy(m_bodyBuffer, 0, newByteArray, pos, m_bodyBufferLength);
      pos += m_bodyBufferLength;
    }

    return newByteArray;
  }

  /**
   * The sideband is made private before it is synced so the shared object is not the one changed.
   */
  void syncSidebandBuffer()
  {
    if (m_hasSideband)
    {
      unprotectSideBand();
      m_sidebandData.sync();
    }
  }

  byte[] getRawSidebandBuffer()
  {
    if (m_sidebandData == null)
    {
      return null;
    }
    else
    {
      return m_sidebandData.getRawSidebandBuffer();
    }
  }

  byte[] getRawBodyBuffer()
  {
    return m_bodyBuffer;
  }
  
  /**
   * Rebuilds the buffer only when dirty; the flag is cleared after writing, because
   * writePreBodyToStream outputs the old buffer instead of the fields while it is clear.
   */
  private void syncPreBodyBuffer()
  {
    if (m_preBodyDirty)
    {
      unprotectPreBody();
      ByteArrayOutputStream bos;
      if (m_prebodyBuffer != null)
      {
        bos = new ByteArrayOutputStream(m_prebodyBuffer.length);
      }
      else
      {
        bos = new ByteArrayOutputStream();
      }

      // write data to output stream
      try
      {
        // ByteArrayOutputStream does not throw on write, so the catch here only guards the checked
        // signature.
        writePreBodyToStream(bos);
        bos.flush();
      }
      catch (IOException e)
      {
        // no op since this is byte array I/O.
        e.printStackTrace();
      }

      // convert into buffer
      m_prebodyBuffer = bos.toByteArray();
      m_preBodyDirty = false;
    }
  }

  /**
   * While dirty, the fields and the type-specific flag byte and subject are written; otherwise the
   * cached bytes are copied unchanged.
   */
  private void writePreBodyToStream(OutputStream os) throws IOException
  {
    if (m_preBodyDirty)
    {
      writeData(os);
      handleType(os);
    }
    else
    {
      os.write(m_prebodyBuffer);
    }
  }

  /**
   * The flag byte is rebuilt from the current state: for example a subject and a body without a
   * sideband give 0x01|0x02 = 0x03.
   */
  private void handleType(OutputStream os) throws IOException
  {
    switch (m_mgram.getType())
    {
    case 2:
    case 11:
    case 12:
    case 13:
      m_subjectBodyBits = 0x00;
      if (hasSubject())
      {
        m_subjectBodyBits |= SUBJECT_MASK;
      }
      if (m_hasSideband)
      {
        m_subjectBodyBits |= SIDEBAND_MASK;
      }
      if (m_hasBody)
      {
        m_subjectBodyBits |= BODY_MASK;
      }
      os.write(m_subjectBodyBits);
      if (hasSubject())
      {
        os.write(m_subjectUTF);
      }
      break;
    default:
      break;
    }
  }

  /**
   * Must keep the order readPreBodyFromStream reads in: ID, destination, source, request/reply,
   * tracking number, transaction id.
   */
  private void writeData(OutputStream os) throws IOException
  {
    // writes mgram id, address, request reply, guar. id, txn in that order
    if (m_mgram.hasID())
    {
      StreamUtil.writeLong(m_idHigh, os);
      StreamUtil.writeLong(m_idLow, os);
    }

    writeAddress(os, m_destinationAddress, m_mgram
        .getDestinationAddressFormat());
    writeAddress(os, m_sourceAddress, m_mgram.getSourceAddressFormat());

    writeRequestReplyBytes(os);

    if (m_mgram.isGuarenteed())
      StreamUtil.write6ByteLong(m_trackingNum, os);

    if (m_mgram.hasTxn())
      StreamUtil.writeInt(m_txnId, os);
  }


  /**
   * Writes the prebody, then by type either the raw body or the sideband and a chunked body, then
   * zero padding for secure mgrams; unlisted types write only the prebody and padding.
   */
  void writeToStream(OutputStream os) throws IOException
  {
    writePreBodyToStream(os);
    switch (m_mgram.getType())
    {
    case -1:
    case 0:
    case 1:
    case 3:
    case 5:
    case 6:
    case 7:
    case 8:
    case 14:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
      if (m_hasBody)
        os.write(m_bodyBuffer, 0, m_bodyBufferLength);
      break;
    case 2:
    case 11:
    case 12:
    case 13:
      if (m_hasSideband)
      {
        m_sidebandData.writeToStream(os);
      }

      if (m_hasBody)
      {
        chunkWrite(os, m_bodyBuffer, 0, m_bodyBufferLength, PAYLOAD_CHUNK_SIZE);
      }
      break;
    }
    // The pad is all zero bytes of the length the mgram reports, which updateStatus skips when
    // reading.
    if (m_mgram.isSecure()) {
        int pad = m_mgram.getMessagePad();
        byte[] padArray = new byte[pad];
        os.write(padArray);
    }
  }

  // Writes the data in chunks of the given size, flushing after each full
  // chunk.
  private void chunkWrite(OutputStream os, byte[] data, int offset, int length,
      int pos) throws IOException
  {
    // With a length of 150000 and chunk size 65536, two full chunks are written and flushed, then
    // the 18928-byte remainder starting at offset + 131072; data shorter than one chunk is written
    // in one call with no flush.
    int remainder = length % pos;
    int numChunks = length / pos;
    if (numChunks != 0)
    {
      int currentPointer = offset;
      for (int count = 0; count < numChunks; count++)
      {
        os.write(data, currentPointer, pos);
        currentPointer += pos;
        os.flush();
      }

      if (remainder != 0)
      {
        os.write(data, length - remainder + offset, remainder);
      }
    }
    else
    {
      os.write(data, offset, length);

    }
  }

  int getReplyPriority()
  {
    return m_replyPrio;
  }

  /**
   * Changing the priority alters the request/reply byte, so the prebody must be rebuilt.
   */
  void setReplyPriority(int priority)
  {
    if (priority != m_replyPrio)
    {
      m_replyPrio = priority;
      setPreBodyDirty();
      unprotectPreBody();
    }
  }

  boolean hasSubject()
  {
    return m_hasSubject;
  }

  ISidebandData getSidebandData()
  {
    unprotectSideBand();
    return this.m_sidebandData;
  }

  String getSubject()
  {
    return m_subject;
  }

  /**
   * A new subject also stores its UTF form, which handleType writes; null clears the subject flag
   * but leaves the old strings in place.
   */
  void setSubject(String subject)
  {
    if (subject != null)
    {
      if (!subject.equals(m_subject))
      {
        m_subject = subject;
        try
        {
          m_subjectUTF = StringUtil.stringToUTF(subject);
        }
        catch (UTFDataFormatException e)
        {
          throw new EAssertFailure("UTF Format Exception in given subject");
        }
        m_hasSubject = true;
        setPreBodyDirty();
        unprotectPreBody();
      }
      else
      {
        m_hasSubject = true;
      }
    }
    else
    {
      setPreBodyDirty();
      unprotectPreBody();
      m_hasSubject = false;
    }
  }

  long getGuarenteedTrackingNum()
  {
    return m_trackingNum;
  }

  boolean hasBody()
  {
    return m_hasBody;
  }

  /**
   * Stores the caller's array by reference; the prebody is marked dirty only when the body bit of
   * the flag byte changes.
   */
  void setBody(byte[] body, int length)
  {
    // The prebody flag byte must follow a change of the body bit.
    if ((body != null) != m_hasBody)
    {
      setPreBodyDirty();
      unprotectPreBody();
    }
    if (body != null)
    {
      m_bodyBuffer = body;
      m_bodyBufferLength = length;
      m_hasBody = true;
      m_bodyProtected = false;
    }
    else
    {
      m_hasBody = false;
      m_bodyBuffer = null;
      m_bodyBufferLength = 0;
      m_bodyProtected = false;
    }
  }

  int getBodyLength()
  {
    return m_bodyBufferLength;
  }

  /**
   * The sideband bit of the flag byte depends on whether a sideband is set, so only a change of
   * presence dirties the prebody.
   */
  void setSidebandData(ISidebandData sd)
  {
    // The prebody flag byte must follow a change of the sideband bit.
    if ((sd != null) != m_hasSideband)
    {
      setPreBodyDirty();
      unprotectPreBody();
    }
    if (sd != null)
    {
      m_sidebandData = sd;
      m_hasSideband = true;
      m_sidebandProtected = false;
    }
    else
    {
      m_sidebandData = null;
      m_hasSideband = false;
    }
  }

  /**
   * Creating a sideband sets the sideband bit, so the prebody must be rebuilt.
   */
  void createSidebandDataIfNeeded()
  {
    if (m_sidebandData == null)
    {
      setPreBodyDirty();
      unprotectPreBody();
      m_hasSideband = true;
      m_sidebandData = new SidebandData();
      m_sidebandProtected = false;
    }
  }

  /**
   * The prebody is marked dirty only when the value really differs; null and non-null are compared
   * explicitly because equals cannot be called on null.
   */
  void setReplyToString(String value)
  {
    if (value != null)
    {
      if (!value.equals(m_replyString))
      {
        setPreBodyDirty();
        unprotectPreBody();
      }
    }
    else
    {
      if (m_replyString != null)
      {
        setPreBodyDirty();
        unprotectPreBody();
      }
    }
    m_replyString = value;
  }

  byte[] getReplyToAddress()
  {
    return m_replyAddress;
  }

  int getReplyToAddressFormat()
  {
    return m_raf;
  }

  void setReplyToAddressFormat(int format)
  {
    if (m_raf != format)
    {
      m_raf = format;
      setPreBodyDirty();
      unprotectPreBody();
    }
  }

  String getReplyToAddressString()
  {
    return m_replyString;
  }

  /**
   * Forces the variable address format, so the given address must already hold its two length
   * header bytes.
   */
  void setRequest(byte[] replyToAddress, String replySubject)
  {
    unprotectPreBody();
    m_replyAddress = replyToAddress;
    m_replyString = replySubject;
    m_raf = Mgram.AF_VAR;
    setPreBodyDirty();
  }

  void setDestinationAddress(byte[] address)
  {
    m_destinationAddress = updatePreBodyValue(address);
  }

  /**
   * Shared setter helper. It splits off shared prebody arrays, returns the value unchanged for the
   * caller to store, and marks the prebody for re-serialization. The field is not touched here.
   */
  private <T0> T0 updatePreBodyValue(T0 value)
  {
    unprotectPreBody();
    setPreBodyDirty();
    return value;
  }

  byte[] getDestinationAddress()
  {
    return m_destinationAddress;
  }

  /**
   * Reply tracking needs a destination of at least 4 bytes, the size an AF_FIXED address is read
   * with.
   */
  boolean canHaveReplyTracking()
  {
    return m_destinationAddress != null && m_destinationAddress.length >= 4;
  }

  /**
   * Sums sideband, prebody and body sizes; the prebody uses the cached length when known,
   * otherwise it is synced and measured.
   */
  int length()
  {
    int length = 0;
    if (m_hasSideband)
    {
      length += m_sidebandData.getSerializedLength();
    }

    // A null, clean buffer means there is no prebody to count.
    if (m_prebodyBuffer != null || m_preBodyDirty)
    {
      if (m_preBodyLength == -1)
      {
        syncPreBodyBuffer();
        length += m_prebodyBuffer.length;
      }
      else
      {
        length += m_preBodyLength;
      }
    }

    if (m_hasBody)
    {
      length += m_bodyBufferLength;
    }
    return length;
  }

  /**
   * The sideband is synced before the prebody, so both serialized parts are current before output
   * or MAC creation.
   */
  void sync()
  {
    syncSidebandBuffer();
    syncPreBodyBuffer();
  }

  /**
   * Lists the byte ranges for the MAC in wire order: prebody, sideband if any, and body if any;
   * the prebody is synced first so the MAC covers the current field values.
   */
  @Override
  CryptoInfoLinkedList createMacInfoLinkedList() {
    
    syncPreBodyBuffer();

    CryptoInfoLinkedList macLinkedList = new CryptoInfoLinkedList();
    macLinkedList.addLast(new CryptoInfo(m_prebodyBuffer, 0,
            m_prebodyBuffer.length));
    byte[] sideBandBuffer = getRawSidebandBuffer();
    if (sideBandBuffer != null) {
      macLinkedList.addLast(new CryptoInfo(sideBandBuffer, 0, sideBandBuffer.length));
    }
    if (m_bodyBuffer != null) {
      macLinkedList.addLast(new CryptoInfo(m_bodyBuffer, 0, m_bodyBufferLength));
    }
    return macLinkedList;
  }
}
