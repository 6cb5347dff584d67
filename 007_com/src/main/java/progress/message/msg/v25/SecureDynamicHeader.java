package progress.message.msg.v25;

import com.bradetec.security.pcs.AbstractCipherSuite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.util.ArrayUtil;
import progress.message.util.EnhancedByteArrayOutputStream;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.SessionConfig;

/**
 * Wraps a plain dynamic header and writes, in this order: the security byte, the key with a short
 * length, the digest with a short length, and then the wrapped header.
 */
public final class SecureDynamicHeader extends DynamicHeader
{
  private byte	          m_securityAttributeByte;

  private int             m_messageLenPad = 0;

  private IMessageProtection m_mp = null;
  
  private int             m_dbSize;

  /**
   * The key information field in the record.
   */
  private byte[]	  m_messageKey = null;

  /**
   * The message digest information field in the record.
   */
  private byte[]	  m_digest = null;

  /**
   * Holds the data buffer representation of this record.
   */
  private byte[]	  m_db = null;

  private DynamicHeader  m_dynamicHeader = null;

  /**
   * Internal dirty state flag to indicate the need for data buffer regeneration.
   */
  private boolean	  m_dbDirty = true;

  static final int        s_dhMemSize = MemoryUtil.estimateBaseSize(SecureDynamicHeader.class);
  
  private static int    s_dynamicHeaderSize = 0;

  private boolean m_isProtected = false;
  
  @Override
  void dump()
  {
    // Holding the log lock across both parts keeps the security line and the wrapped header's dump
    // together in the output.
    synchronized(SessionConfig.getLog())
    {
      printMgramSecurityInfo();
      m_dynamicHeader.dump();
    }
  }
  private void printMgramSecurityInfo() 
  {
    PrintStream ls = SessionConfig.getLog();
    synchronized(ls)
    {
      ls.print("Security Attributes: ");
      if (m_mgram.isSecure())
      {
        SecurityLogic.debugPrintPrivate(m_securityAttributeByte);
      }
      else
      {
        ls.println("NONE");
      }
    }

  }
  /**
   * Retrieve a deep copy of this message dynamic header.
   * 
   * @param m The message this dynamic header belongs to.
   * @return An exact deep copy of this message dynamic header.
   * 
   */
  @Override
  public Object clone(Mgram m) throws CloneNotSupportedException
  {
    SecureDynamicHeader dh = (SecureDynamicHeader) super.clone(m);
    dh.m_dynamicHeader = (DynamicHeader) m_dynamicHeader.clone(m);
    // The buffer is copied only when it is in sync; a dirty clone rebuilds it on its next sync.
    if (!m_dbDirty)
    {
      dh.m_db = new byte[m_dbSize];
      System.arraycopy(m_db, 0, dh.m_db, 0, m_dbSize);
    }
    if (m_messageKey != null)
    {
      dh.m_messageKey = new byte[m_messageKey.length];
      System.arraycopy(m_messageKey, 0, dh.m_messageKey, 0, m_messageKey.length);
    }
    if (m_digest != null)
    {
      dh.m_digest = new byte[m_digest.length];
      System.arraycopy(m_digest, 0, dh.m_digest, 0, m_digest.length);
    }
    return dh;
  }

  
  @Override
  public Object shallowClone(Mgram m) throws CloneNotSupportedException
  {
    // Key, digest and buffer arrays stay shared with this header, while the wrapped header is
    // copied.
    SecureDynamicHeader dh = (SecureDynamicHeader) super.clone(m);
    dh.m_dynamicHeader = (DynamicHeader) m_dynamicHeader.clone(m);
    return dh;
  }
  
  @Override
  public Object protectedClone(Mgram m) throws CloneNotSupportedException
  {
    // This marks the source header as protected as well, so both it and the clone copy their
    // shared arrays before their next change.
    m_isProtected = true;
    SecureDynamicHeader dh = (SecureDynamicHeader) super.clone(m);
    dh.m_dynamicHeader = (DynamicHeader) m_dynamicHeader.protectedClone(m);
    return dh;
  }
  
  @Override
  public void protect()
  {
    m_isProtected = true;
  }

  public void unprotectDynamicHeader()
  {
    // A protected header may share its arrays with a clone, so they are copied before any setter
    // changes them; a dirty buffer is dropped since it gets rebuilt anyway.
    if ( m_isProtected)
    {
      if (!m_dbDirty)
      {
        byte[] tmp = new byte[m_dbSize];
        System.arraycopy(m_db, 0, tmp, 0, m_dbSize);
        m_db = tmp;
      }
      else
      {
        m_db = null;
      }
      if (m_messageKey != null)
      {
        byte[] tmp = new byte[m_messageKey.length];
        System.arraycopy(m_messageKey, 0, tmp, 0, tmp.length);
        m_messageKey = tmp;
      }
      if (m_digest != null)
      {
        byte[] tmp = new byte[m_digest.length];
        System.arraycopy(m_digest, 0, tmp, 0, m_digest.length);
        m_digest = tmp;
      }
      m_isProtected = false;
    }
  }
  
  public SecureDynamicHeader(IMessageProtection mp, DynamicHeader dynamicHeader)
  {
    super(dynamicHeader.m_mgram);
    m_securityAttributeByte = SecurityLogic.getQueryAttribs();
    m_mp = mp;
    m_dynamicHeader = dynamicHeader;
    m_messageLenPad = 0;
    m_digest = null;
    m_db = null;
    m_dbDirty = true;
  }
  
  SecureDynamicHeader(Mgram m, IMessageProtection mp) throws IOException
  {
    super(m);
    m_securityAttributeByte = SecurityLogic.getQueryAttribs();
    m_dynamicHeader = new DefaultDynamicHeader(m);
    m_messageLenPad = 0;
    m_mp = mp;
    m_digest = null;
    m_db = null;
  }

  private SecureDynamicHeader() throws IOException
  {
    super(null);
    m_securityAttributeByte = SecurityLogic.getQueryAttribs();
    m_dynamicHeader = new DefaultDynamicHeader(null);
    m_messageLenPad = 0;
    m_digest = null;
    m_db = null;
  }

  
  public void setMessageProtection(IMessageProtection mb)
  {
    m_mp = mb;
  }

  /**
   * Retrieve the length of the message payload exclusive of all headers and padding if
   * encrypted.
   * 
   * @return The length of the message payload
   * 
   */
  @Override
  public int getMessageLength()
  {
    return m_dynamicHeader.getMessageLength();
  }
  
  /**
   * Retrieve the number of padding bytes added to the message as part of secure
   * transmission.
   * 
   * @return The number of padding bytes added to the message payload.
   * 
   */
  @Override
  public int getMessagePad()
  {
    return m_messageLenPad;
  }
  
  @Override
  IMessageProtection getMessageProtection()
  {
    return m_mp;
  }

  /**
   * Retrieve the security byte value from the header.
   * 
   * @return The security byte value.
   * 
   */
  @Override
  public byte getSecurity()
  {
    return m_securityAttributeByte;
  }
  
  /**
   * Retrieve the message key of the message.
   * 
   * @return The message key of the message
   * 
   */
  @Override
  public byte[] getMessageKey()
  {
    return m_messageKey;
  }

  /**
   * Retrieve the message digest.
   * 
   * @return The message digest
   * 
   */
  @Override
  public byte[] getDigest()
  {
    return m_digest;
  }

  /**
   * Sets the message digest.
   * 
   * @param digest The message digest to set
   * 
   */
  @Override
  public void setMessageDigest(byte[] digest)
  {
    // Shared arrays are copied first, so the new digest does not reach any clone that still holds
    // the old ones.
    unprotectDynamicHeader();
    m_digest = digest;
    m_dbDirty = true;
  }

  /**
   * Retrieve the byte representation of this message dynamic header.
   * 
   * @return The byte array representing this dynamic header.
   * 
   */
  @Override
  public byte[] toByteArray()
  {
    return toByteArray(null);
  }  
  
  /**
   * Retrieve a copy of the synchronized data buffer of this dynamic header,
   * with the current message length written into its last four bytes.
   * The message protection argument is not used.
   * 
   * @param m_mp The IMessageProtection instance (unused).
   * @return The representation of this dynamic header.
   * 
   */
  @Override
  byte[] toByteArray(IMessageProtection m_mp)
  {
    sync();
    
    byte[] b = new byte[m_dbSize];    
    System.arraycopy(m_db, 0, b, 0, m_dbSize);
    int messageLen = m_dynamicHeader.getMessageLength();
    // The last four bytes of the buffer hold the message length, which can change after the buffer
    // was built; it is rewritten on each call so the copy shows the current value.
    ArrayUtil.writeInt(b, m_dbSize - 4, messageLen);
    
    return b;
  }

  /**
   * Retrieve the length of this message header in bytes.
   * 
   * @return The length of this message header in bytes.
   * 
   */
  @Override
  int length()
  {
    sync();
    return m_dbSize;
  }
  
  /**
   * Retrieve the estimated length of this dynamic header in bytes.
   * <p>
   * Estimate the memory length by getting the length of the data buffer representation of 
   * this dynamic header, and add the estimated base size of this instance to the length of 
   * the data buffer.
   * 
   * @return The estimated length of this instance in bytes.
   * 
   */
  @Override
  int memoryLength()
  {
    // This calls length(), which syncs, so the buffer may be rebuilt here.
    return s_dhMemSize + length();
  }
  
  /**
   * Sets the security byte for the header.
   * 
   * @param secByte The security byte attribute to set.
   * 
   */
  @Override
  public void setSecurityAttributeByte(byte secByte)
  {
    // The buffer is marked dirty only when the byte actually changes, which avoids a needless
    // rebuild.
    if (m_securityAttributeByte != secByte)
    {
      m_securityAttributeByte = secByte;
      m_dbDirty = true;
    }
  }
  /**
   * Sets the message key for the header.
   * 
   * @param k The message key to set.
   * 
   */
  @Override
  public void setMessageKey(byte[] k)
  {
    // Shared arrays are copied first, so the new key does not reach any clone that still holds the
    // old ones.
    unprotectDynamicHeader();
    m_messageKey = k;
    m_dbDirty = true;
  }
  /**
   * Sets the number of padding bytes added to the message payload.
   * 
   * @param mgramPad The number of padding bytes.
   * 
   */
  @Override
  public void setMessagePad(int mgramPad)
  {
    // The pad is not part of the written header, so the buffer is not marked dirty here.
    m_messageLenPad = mgramPad;    
  }

  /**
   * Synchronize the internal data format and the data buffer.
   * <p>
   * This method should be called by all methods that need to be assured of 
   * using current data.
   * 
   */
  @Override
  void sync()
  {
    if (m_dbDirty)
    {
      syncInternalData();
    }
  }
  /**
   * Synchronize data buffer state with current field values.
   * 
   */
  private void syncInternalData()
  {    
    EnhancedByteArrayOutputStream dos;
    
    dos = new EnhancedByteArrayOutputStream(s_dynamicHeaderSize);
    try
    {
      writeToStream(dos, m_mp);
      dos.flush();
      // The flag is cleared only after a successful write; on an IOException the old buffer and
      // size remain and the buffer stays dirty.
      m_dbDirty = false;
      // The stream's backing array is kept as is, so it may be longer than m_dbSize; readers must
      // use m_dbSize, not m_db.length.
      m_db = dos.getBuffer();
      m_dbSize = dos.getBufferSize();
      if (m_dbSize > s_dynamicHeaderSize)
      {
        // The shared starting capacity grows to twice the largest header seen, so later buffers
        // start big enough to avoid resizing.
        s_dynamicHeaderSize = m_dbSize * 2;
      }
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
  }

  /**
   * Write this message's representation to the specified stream.
   * 
   * @param oos The stream to write this message to.
   * 
   */
  @Override
  void writeToStream(OutputStream oos) throws IOException
  {
    writeToStream(oos, null);
  }

  /**
   * Write this dynamic header to the specified stream.
   * 
   * @param oos The stream to write the dynamic header to.
   * 
   * @param protection The message protection instance.
   * 
   */
  @Override
  void writeToStream(OutputStream oos, IMessageProtection protection) throws IOException
  {
    writeToStream( oos, protection, null, null );
  }
  
  @Override
  public void writeToStream(OutputStream oos, IMessageProtection protection, byte[] key, byte[] digest) throws IOException
  {
    // The cached buffer is reused only when it is in sync and no override key or digest is given;
    // any override forces a full rewrite from the fields.
    if ( !m_dbDirty && ( key == null && digest == null ) )
    {
      int mgramLen = m_dynamicHeader.getMessageLength();
      // The cached buffer already ends in a four-byte length, so only the bytes before it are
      // copied and the live message length is written in their place.
      oos.write(m_db, 0, m_dbSize - 4);
      StreamUtil.writeInt(mgramLen, oos);
    }
    else
    {
      // write the security attribute
      oos.write(m_securityAttributeByte);

      if ( key != null )
      {
        StreamUtil.writeShort((short)key.length, oos);
        oos.write(key);
      }
      else if (m_messageKey != null)
      {
        StreamUtil.writeShort((short)m_messageKey.length, oos);
        oos.write(m_messageKey);
      }
      else
      {
        // in case it's not set
        // set it
        if (m_mp == null) 
         {  
          try
          {
            // Reached only when no message protection has been given; if creation fails, the error
            // is printed and m_mp stays null, so the next line throws.
            m_mp = AbstractCipherSuite.getNewMessageProtectionInstance();
          }
          catch (ClassNotFoundException e)
          {
            e.printStackTrace();
          }
          catch (ClassCastException e)
          {
            e.printStackTrace();
          }
          catch (IllegalAccessException e)
          {
            e.printStackTrace();
          }
          catch (InstantiationException e)
          {
            e.printStackTrace();
          }
        }
        StreamUtil.writeShort((short)m_mp.getSecretKeyLength(), oos);
        // With no key set, a zero-filled key of the cipher's secret key length is written, so the
        // field keeps the size the protection instance expects.
        oos.write(new byte[m_mp.getSecretKeyLength()]); // clean key
      }
      
      if (digest != null)
      {
        StreamUtil.writeShort((short)digest.length, oos);
        oos.write(digest);
      }
      else if (m_digest != null)
      {
        StreamUtil.writeShort((short)m_digest.length, oos);
        oos.write(m_digest);
      }
      else
      {
        StreamUtil.writeShort((short)0, oos);
      }

      m_dynamicHeader.writeToStream(oos);
    }
  }

  /**
   * Initialize this dynamic header's instance from the specified stream.
   * 
   * @param dis The stream containing the dynamic header's representation
   *            to be deserialized into this instance.
   * 
   */
  @Override
  void initDynamicHeaderFromStream(InputStream dis) throws IOException
  {
    m_securityAttributeByte = StreamUtil.readByte(dis);
    int keyLen=0;
    short keyLenShort = StreamUtil.readShort(dis);
    if (keyLenShort>0)	
    {
      // Only positive shorts get here, so the mask does not change the value; a key longer than
      // 32767 bytes reads as negative and is treated as no key.
      keyLen = keyLenShort & 0xFFFF;
      m_messageKey = new byte[keyLen];
      StreamUtil.readBytes(dis, m_messageKey, 0, keyLen);
    }
    else
    {
      m_messageKey = null;
    }
    // A negative digest length, meaning above 32767 when written, is treated as no digest, and the
    // length bytes alone are consumed.
    int digestLen = StreamUtil.readShort(dis);
    if (digestLen > 0)
    {
      m_digest = new byte[digestLen];
      StreamUtil.readBytes(dis, m_digest, 0, digestLen);
    }
    else
    {
      m_digest = null;
    }
    m_dynamicHeader.initDynamicHeaderFromStream(dis);
    if (m_mp != null)
    {
      // The pad is the cipher's output size minus the plain length, for example an output of 112
      // for a 100-byte message gives a pad of 12; it is only set when a protection instance is
      // known.
      m_messageLenPad = (m_mp.getOutputSize(m_dynamicHeader.getMessageLength()) 
                         - m_dynamicHeader.getMessageLength());
    }
    // The message status is set to 2 once the header has been read.
    m_mgram.setStatus(2);
  }

  /**
   * Get the internal dirty state of this dynamic header's data buffer.
   * True if the data buffer needs to be synchronized with this instance,
   * false if the two are already synchronized.
   * 
   * @return True if the data buffer is dirty and needs synchronized, 
   *         false if the data buffer is in sync with this instance.
   * 
   */
  @Override
  boolean isDirty()
  {
    return m_dbDirty;
  }
  
  @Override
  DynamicHeader getSecureDynamicHeader(IMessageProtection protection)
  {
    return this;
  }
  
  @Override
  DynamicHeader getNonSecureDynamicHeader() 
  {
    return m_dynamicHeader;
  }
}
