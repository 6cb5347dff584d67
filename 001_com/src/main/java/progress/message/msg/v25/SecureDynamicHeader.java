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
 * Wraps a dynamic header in a layer of security.  This class contains the security attributes
 * and protected payload for a particular dynamic header.  
 */
public final class SecureDynamicHeader 
											extends DynamicHeader
{
	/**
	 * The packed security attributes byte.
	 */
	private byte 															m_securityAttributeByte		=	SecurityLogic.getQueryAttribs();    
	
	private int 															m_messageLenPad				=	0;

	private IMessageProtection									m_mp		   							= null;
	private int																m_dbSize;
	private byte[] 													m_messageKey		 					=	null;
	private byte[] 													m_digest		 								=	null;
	private byte[] 													m_db						 								=	null;		
	private DynamicHeader														 					m_dynamicHeader=	null;

	
	/**
	 * An approximation of the base memory size of an instance of this class
	 */
	final static int s_dhMemSize = MemoryUtil.estimateBaseSize (
			SecureDynamicHeader.secureDynamicHeaderClass == null ? (secureDynamicHeaderClass = loadClass (
					"progress.message.msg.v25.SecureDynamicHeader")) : SecureDynamicHeader.secureDynamicHeaderClass);
  
	private boolean m_dbDirty = true;
	private static int											s_dynamicHeaderSize	=	0;
	
	private boolean m_isProtected												=	false;
	
	static Class secureDynamicHeaderClass;

	/**
	 * Prints the dynamic header debugging info out to the active log
	 */
	void dump()
  {
    PrintStream log = SessionConfig.getLog();
    synchronized(log)
    {
      printMgramSecurityInfo();
      m_dynamicHeader.dump();
    }
  }

  private void printMgramSecurityInfo()
  {
    PrintStream log = SessionConfig.getLog();
    synchronized(log)
    {
      log.print("Security Attributes: ");
      if(m_mgram.isSecure())
        SecurityLogic.debugPrintPrivate(m_securityAttributeByte);
      else 
        log.println("NONE");
    }
  }
  
  public Object clone(Mgram m)
          throws CloneNotSupportedException
  {
    // get clone of rest
    SecureDynamicHeader sdH = (SecureDynamicHeader) super.clone(m);
   
    sdH.m_dynamicHeader = 
            (DynamicHeader)(m_dynamicHeader.clone(m));   
    
		// The encoded block is copied only when it is current. A dirty clone re-encodes itself on
		// its next sync, and any stale buffer it inherits is not read before then.
		if(!m_dbDirty) // clean - db is current
		{
			// make deep copy of db
			sdH.m_db = new byte [m_dbSize];
			System.arraycopy( m_db, 0, sdH.m_db, 0, m_dbSize);
		}
    // make deep copies of key and digest
    if(m_messageKey != null)
    {
        sdH.m_messageKey = new byte [m_messageKey.length];
        System.arraycopy(m_messageKey, 0, sdH.m_messageKey, 0, 
                                m_messageKey.length);       
    }       
    if(m_digest != null)
    {
      sdH.m_digest = new byte [m_digest.length];
      System.arraycopy(m_digest, 0, sdH.m_digest, 
                                    0, m_digest.length);
    }       
    return(sdH);            
  }
  
  public Object shallowClone(Mgram m)
          throws CloneNotSupportedException
  {
    // get clone of rest
    SecureDynamicHeader sdH = (SecureDynamicHeader) super.clone(m);
   
    // Only the wrapped header is cloned again; the key, digest and encoded block arrays stay
    // shared with this instance.
    sdH.m_dynamicHeader = (DynamicHeader)(m_dynamicHeader.clone(m));   
    return(sdH);
  }

  /**
   * Clone merely for the purpose of sending over the wire as a protected
   * message, i.e. without oracle
   */
  public Object protectedClone(Mgram m) throws CloneNotSupportedException
  {
    // set before cloning to copy flag to cloned object
    m_isProtected = true;
    // get clone of rest
    SecureDynamicHeader sdH = (SecureDynamicHeader) super.clone(m);
    
    sdH.m_dynamicHeader = (DynamicHeader)
            (m_dynamicHeader.protectedClone(m)); 
    return(sdH);            
  } 
  
  public void protect()
  {
    m_isProtected = true;
  }
  /**
   * Removes oracle protection for this message by
   * copying any remaining protected arrays, which are
   * pointers referencing some other aggregated structure
   * to separate memory 
   */
  public void unprotectDynamicHeader()
  {
    // While protected, the arrays may be shared with the header this one was cloned from, so they
    // get private copies before any change. A dirty block is simply dropped, because it is rebuilt
    // on the next sync.
    if(m_isProtected)
    {
   		// not a real clone, just copy the arrays needed
   		if(!m_dbDirty)
   		{
				byte[] db
							=	new byte[m_dbSize];
				// now commence copy 
				System.arraycopy(m_db, 0, db, 0, m_dbSize);
				// now release protected array 
				m_db = db;
   		}
   		else m_db = null;
      // make deep copies of key and digest
      if(m_messageKey != null)
      {
        byte[] messageKey = 
                  new byte [m_messageKey.length];
        System.arraycopy(m_messageKey, 0, messageKey, 0,
                                      messageKey.length); 
        m_messageKey = messageKey;       
      }       
      if(m_digest != null)
      {
        byte[] digest = 
          new byte [m_digest.length];
        System.arraycopy(m_digest, 0, digest, 
                                      0, m_digest.length);
        m_digest = digest;
      }
      m_isProtected = false;
    } 
  }

	/**
	 * Constructor when encrypt is being used
	 * @param mp	the message protection to use
	 * @param sdHSource	the dynamic header to wrap
	 */
	public SecureDynamicHeader(IMessageProtection mp, DynamicHeader sdHSource) 
	{ 
	  super(sdHSource.m_mgram);
	  m_mp										=		mp;
		m_dynamicHeader					=		sdHSource;
		m_dbDirty								=		true;
	}
	
	/**
   * @param mgram
   * @param mp
   * @throws IOException
   */
  SecureDynamicHeader(Mgram mgram, IMessageProtection mp) throws IOException
  {
    super(mgram);
    m_dynamicHeader			=	new DefaultDynamicHeader(mgram);
    m_mp								=		mp;
  }

  private SecureDynamicHeader() throws IOException
  {
    super(null);
    m_dynamicHeader		=	new DefaultDynamicHeader(null);
  }

  public void setMessageProtection(IMessageProtection mp)
  {
    m_mp		=	mp;
  }
  
	/**
	 * Returns number of bytes of <b> plain text </b> for the payload.
	 * @return Returns number of bytes of <b> plain text </b> for the payload.
	 */
	public int getMessageLength()
	{
		return m_dynamicHeader.getMessageLength();
	}
	
	/**
	 * bytes to be skipped from the end of the cipher text 
	 */
	public int getMessagePad()
	{
		return m_messageLenPad;
	}
	
	IMessageProtection getMessageProtection()
	{
		return m_mp;
	}

	/**
	 * @return Returns the security attributes byte
	 */
	public byte getSecurity()
	{
	  return m_securityAttributeByte;
	}

	/**
	 * @return Returns the message key.
	 */
	public byte[] getMessageKey()
	{
		return m_messageKey;
	}

	/**
	 * @return Returns the digest.
	 */
	public byte[] getDigest()
	{
		return m_digest;
	}

	/**
	 * Sets this header's MessageDigest
	 * @param digest The digest to set.
	 */
	public void setMessageDigest(byte[] digest)
	{
		// The header is unprotected first, so the shared arrays are not mutated in place.
		unprotectDynamicHeader();
		m_digest 									=									digest; 
		m_dbDirty													=											true;
	}

	/**
	 * @return Returns the dynamic header as a byte array.
	 */
	public byte[] toByteArray()
	{
		return toByteArray( null );
	}
	
	/**
	 * @return Returns the dynamic header as a byte array - <b>for the wire</b>.
	 */
	byte[] toByteArray(IMessageProtection mp)
	{
		// sync must run first so that m_db and m_dbSize describe the current fields.
		sync();
		byte[] data	=	new byte[m_dbSize];
		System.arraycopy( m_db, 0, data, 0, m_dbSize );
		// stuff updated message length -must sync with internal db- 
		int messageLen						=	m_dynamicHeader.getMessageLength();
		// The cached block ends with the 4-byte message length, so it is overwritten here with the
		// current inner length; a cached image can lag behind a length change that did not mark
		// this header dirty.
		ArrayUtil.writeInt(data, m_dbSize - 4, messageLen ); // stuff the message length
		return data;
	}

  int length() 
	{
  	// The length counts the encoded bytes, so it forces an encode when the header is dirty.
  	sync(); 
  	return m_dbSize; 
	}
  
  int memoryLength() 
	{
  	return s_dhMemSize + length();
	}
	
	/**
	 * Sets the security attributes byte.
	 * @param securityAttributeByte the byte packed with the security attributes
	 */
	public void setSecurityAttributeByte( byte securityAttributeByte )
	{
		// Marks the header dirty only on a real change, so an unchanged byte keeps the cached
		// encoding.
		if ( m_securityAttributeByte != securityAttributeByte )
		{
			m_securityAttributeByte		=		securityAttributeByte;
			m_dbDirty													=												true;
		}
	}

	/**
	 * Sets the message key.
	 * @param messageKey the message key to set
	 */
	public void setMessageKey(byte[] messageKey)
	{
		// The same copy-before-write rule as setMessageDigest applies here.
		unprotectDynamicHeader();
		m_messageKey	=	messageKey;
		m_dbDirty											=											true;
	}

	/**
	 * Sets the message pad.
	 * @param messagePad the required pad
	 */
	public void setMessagePad(int messagePad)
	{
		m_messageLenPad	=	messagePad;
	}

	void sync()
	{
		if ( m_dbDirty ) syncInternalData();
	}

	private void syncInternalData()
	{
		EnhancedByteArrayOutputStream enhancedByteArrayOutputStream = new EnhancedByteArrayOutputStream( s_dynamicHeaderSize );
		OutputStream outputStream = null;

		try
		{
			writeToStream( enhancedByteArrayOutputStream, m_mp );
			enhancedByteArrayOutputStream.flush();
			// The dirty flag is cleared before the buffer is taken. If writeToStream throws, the
			// exception is only printed, and the header stays dirty and is re-encoded on the next
			// sync.
			m_dbDirty	=	false;
			// The stream's backing buffer is kept as is and may be longer than the data, so every
			// reader of m_db must stop at m_dbSize.
			m_db =	( byte[] ) enhancedByteArrayOutputStream.getBuffer();
			m_dbSize	=	enhancedByteArrayOutputStream.getBufferSize();

			// Grows the shared initial buffer size for later headers to twice the largest seen,
			// e.g. a 70-byte header raises it to 140, so later encodings start with a larger
			// buffer. The field is static and unsynchronized, so it is only a sizing hint.
			if ( m_dbSize > s_dynamicHeaderSize ) s_dynamicHeaderSize	=	m_dbSize * 2;
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
	}
	
	void writeToStream(OutputStream os) throws IOException
	{
		writeToStream(os, null);
	}
	
	void writeToStream(OutputStream os, IMessageProtection mp) throws IOException
	{
								writeToStream(os, mp, null, null);
	}
	
	public void writeToStream(OutputStream os, IMessageProtection mp,
			byte[] overrideKey, byte[] overrideDigest) throws IOException
	{
		// The cache is only usable when no override is given, because overrides change the key or
		// digest bytes actually written.
		if(!m_dbDirty && overrideKey == null 
				&& overrideDigest == null)
	  				// clean - db is current
		{
			int messageLen				= m_dynamicHeader.getMessageLength();
			// Replays the cached image minus its trailing 4-byte length, then writes the live
			// length, so the bytes match what a full re-encode would produce.
			os.write(m_db, 0, m_dbSize - 4);
			StreamUtil.writeInt(messageLen, os);
		}
		else
		{
			os.write(m_securityAttributeByte);
	    
	    // message key, if clear
	    if(overrideKey != null)
	    {
	      // Lengths are written as shorts, so a key or digest longer than 32767 bytes would be
	      // truncated and read back as a negative length.
	      StreamUtil.writeShort((short)overrideKey.length, os);
	      os.write(overrideKey);
	    }
	    else if(m_messageKey != null)
	    {
	      StreamUtil.writeShort((short)m_messageKey.length, os);
	      os.write(m_messageKey);
	    }
	    else
	    {
	      // no key yet: write a zero-filled placeholder of the secret key length
	      if(m_mp == null) 
	      {
	        // ensure a message protection is set
	        try
          {
            m_mp = AbstractCipherSuite.getNewMessageProtectionInstance();
          }
          catch(ClassNotFoundException e)
          {
            e.printStackTrace();
          }
          catch(ClassCastException e)
          {
            e.printStackTrace();
          }
          catch(IllegalAccessException e)
          {
            e.printStackTrace();
          }
          catch(InstantiationException e)
          {
            e.printStackTrace();
          }
	      }
	        // Writes a zero-filled key of the secret key length so the key slot is always present
	        // and the layout stays fixed before a real key is set. If no protection instance could
	        // be created, m_mp is still null here and this throws a NullPointerException.
	        StreamUtil.writeShort((short) m_mp.getSecretKeyLength(), os);
	        os.write(new byte[m_mp.getSecretKeyLength()]);

	    }
      
      // digest (optional)
    
	    if(overrideDigest != null)
      {
		    StreamUtil.writeShort((short)overrideDigest.length, os);
		    os.write(overrideDigest);
      }
	    else if(m_digest != null)
      {
	      StreamUtil.writeShort((short)m_digest.length, os);
	      os.write(m_digest);
      }
	    else
        StreamUtil.writeShort((short)0, os);
        
		  // prepare and send inner dynamic header
		  m_dynamicHeader.writeToStream(os);
	  }
	}
	
	void initDynamicHeaderFromStream(InputStream is) throws IOException
	{
		// Security attributes byte must be read before subsequent bytes can be read	
	  m_securityAttributeByte		=	StreamUtil.readByte(is);

	  // message key, if not null
	  short messageKeyLength				=	StreamUtil.readShort( is );
	  
	  // A length of zero or less is read as "no key", so a zero-length key round-trips as null.
	  if ( messageKeyLength > 0 )
	  {
	    m_messageKey			
	              =	new byte[ messageKeyLength ];
		  StreamUtil.readBytes(is, m_messageKey, 0, messageKeyLength);
	  }
	  else
	  // null
			m_messageKey				=	null;
    
    // digest
    short digestLength			
              =		StreamUtil.readShort(is);
    if(digestLength > 0)
    {
      m_digest				=	new byte[ digestLength ];
      StreamUtil.readBytes(is, m_digest, 0, digestLength);
    }
    else
    // null
      m_digest				=	null;

		m_dynamicHeader.initDynamicHeaderFromStream(is);	    
		
		// determine required length for this algorithm
		if(m_mp != null)
			m_messageLenPad = 
            m_mp.getOutputSize(m_dynamicHeader.getMessageLength()) - 
                               m_dynamicHeader.getMessageLength();
    
		// Records on the mgram that the header has been read from the stream.
		m_mgram.setStatus(2);
	}

	boolean isDirty()
	{
		return m_dbDirty;
	}

	DynamicHeader getSecureDynamicHeader(IMessageProtection mp)
	{
		// This header is already the secure form, so it returns itself and ignores mp.
		return this;
	}

	DynamicHeader getNonSecureDynamicHeader()
	{
		return m_dynamicHeader;
	}	

  static Class loadClass (String clsName)  {
    try {
      return Class.forName(clsName);
    } catch (ClassNotFoundException ex) {
      // A missing class of its own is treated as a link error rather than a checked exception,
      // because it is thrown during static initialisation.
      throw new NoClassDefFoundError (ex.getMessage());
    }
  }
}
