package progress.message.msg.v26;

import com.bradetec.security.pcs.AbstractCipherSuite;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.client.EIntegrityCompromised;
import progress.message.msg.MgramDeliveryContext;
import progress.message.util.ArrayUtil;
import progress.message.util.EnhancedByteArrayOutputStream;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISubject;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.SessionConfig;

/**
 * Implementation of message protection related mgram methods so that
 * client code can retrieve it
 * @see Mgram
 */
final class SecureDynamicHeader
    extends DynamicHeader
{
    /**
     * For debugging, or low-level DISPLAY of an Mgram, print out the security
     * attribute byte and the nested dynamic header.
     *
     */
    void dump()
    {
        PrintStream log = SessionConfig.getLog();

        synchronized (log)
        {
        printMgramSecurityInfo();
        m_dynamicHeader.dump(); }
    }
    /**
     * Print out the security attributes for the Mgram (low-level, for debugging only).
     */
    private void printMgramSecurityInfo()
    {
        PrintStream log = SessionConfig.getLog();

        synchronized (log)
        {
        log.print("Security Attributes: ");
        if (m_mgram.isSecure())
        {
            SecurityLogic.debugPrintPrivate(m_securityAttributeByte);
        }
        else
        {
            log.println("NONE");
        }
        }
    }
    
    /**
     * @return a deep (normal clone + separate subobjects) of this object
     */
    public Object clone(Mgram m)
        throws CloneNotSupportedException
    {
        // Deep clone: the nested header is cloned and every byte array this object owns is copied
        // so the two objects can change independently.
        SecureDynamicHeader sdh = (SecureDynamicHeader) super.clone(m);
        sdh.m_dynamicHeader = (DynamicHeader) m_dynamicHeader.clone(m);
        // A dirty cache is left shared; it is regenerated on the next sync and never written in
        // place.
        if ( !m_dbDirty && (m_db != null))
    {
            sdh.m_db = new byte[m_dbSize];
            System.arraycopy(m_db, 0, sdh.m_db, 0, m_dbSize);
        }

        if (m_messageKey != null)
    {
            sdh.m_messageKey = new byte[m_messageKey.length];
            System.arraycopy(m_messageKey, 0, sdh.m_messageKey, 0, m_messageKey.length);
        }

        if (m_digest != null)
    {
            sdh.m_digest = new byte[m_digest.length];
            System.arraycopy(m_digest, 0, sdh.m_digest, 0, m_digest.length);
        }

        return sdh;
    }
    
    /**
    * @return a shallow (normal clone + maintain references the subobjects e.g. m_db ) clone
    * @see DynamicHeader#shallowClone(Mgram)
    */
    public Object shallowClone(Mgram m)
        throws CloneNotSupportedException
    {
        // Only the nested header is cloned; m_db, the key and the digest stay shared with this
        // object.
        SecureDynamicHeader sdh = (SecureDynamicHeader)super.clone(m);
        sdh.m_dynamicHeader = (DynamicHeader)m_dynamicHeader.clone(m);
        return sdh;
    }

    /**
     * Marks this object as protected and returns a clone sharing its subobjects;
     * the nested dynamic header is cloned protected as well.
     * @see DynamicHeader#protectedClone(Mgram)
     */
    public Object protectedClone(Mgram m)
        throws CloneNotSupportedException
    {
        // Both this object and the clone become protected, so whichever is changed first copies
        // its arrays before writing.
        m_isProtected = true;
        SecureDynamicHeader sdh = (SecureDynamicHeader)super.clone(m);
        sdh.m_dynamicHeader = (DynamicHeader)m_dynamicHeader.protectedClone(m);
        return sdh;
    }

    /**
     * Set the dynamicHeader to immutable
     */
    public void protect()
    {
        m_isProtected = true;
    }
    
    /**
     * If this object is currently immutable, ( protected or connected to a protected object ), makes this object mutable again
     * by deep copying objects that can change after the mgram is protected
     */
    public void unprotectDynamicHeader()
    {
        if (m_isProtected)
        {
            // A clean cache is copied; a dirty one is dropped since it will be rebuilt anyway.
            if ( !m_dbDirty && (m_db != null))
            {
                byte[] db = new byte[m_dbSize];
                System.arraycopy(m_db, 0, db, 0, m_dbSize);
                m_db = db;
            }
            else
            {
                m_db = null;
            }
            
            if (m_messageKey != null)
            {
                byte[] messageKey = new byte[m_messageKey.length];
                System.arraycopy(m_messageKey, 0, messageKey, 0, messageKey.length);
                m_messageKey = messageKey;
            }
            
            if (m_digest != null)
            {
                byte[] digest = new byte[m_digest.length];
                System.arraycopy(m_digest, 0, digest, 0, m_digest.length);
                m_digest = digest;
            }
            // Cleared last so the copies above are made at most once per protect.
            m_isProtected = false;
        }
    }

    /**
     * Secure save constructor.
     *
     */
    SecureDynamicHeader(IMessageProtection mp,
                        DynamicHeader      dn)
    {
        super(dn.m_mgram);
        m_mp            = mp;
        m_dynamicHeader = dn;
        // The wrapped header has no cached serialized form yet, so the first length or write
        // builds one.
        m_dbDirty = true;
    }

    /**
     * Construct a new Secure Dynamic Header wrapping a new default dynamic header.
     *
     * @param   m             the owning Mgram
     * @param   mp            message protection implementation, null if not available
     *
     * @throws IOException  Low-level I/O exception.
     */
    SecureDynamicHeader(Mgram                m,
                        IMessageProtection   mp)
        throws IOException
    {
        super(m);
        m_dynamicHeader = new DefaultDynamicHeader(m);
        m_mp = mp;
    }

    /*************** ---- CONSTRUCTOR ---- ****************/

    private SecureDynamicHeader()
        throws IOException
    {
        super(null);
        m_dynamicHeader = new DefaultDynamicHeader(null);
    }

    /*************** ---- IDynamicHeader API ---- ****************/

    /**
     * Set protection for this dynamic header
     */
    public void setMessageProtection(IMessageProtection mp)
    {
        m_mp = mp;
    }

    /**
     * Get the correct message body+headers length (i.e. excluding the Static Header length!).
     *
     * @return     message body + DH headers length.
     */
    public int getMessageLength()
    {
        // The length comes from the nested header, which owns the body; this header only adds
        // security fields.
        return m_dynamicHeader.getMessageLength();
    }

   /**
    * @return the message pad for padded message bodies
    */
    public int getMessagePad()
    {
        return m_messageLenPad;
    }
    
    /**
     * @return the IMessageProtection used for this dynamic header
     */
    IMessageProtection getMessageProtection()
    {
        return m_mp;
    }
    
    /**
     * @return the security attributes byte
     * @see SecurityLogic for details as to its structure and how to test it.
     */
    public byte getSecurity()
    {
        return m_securityAttributeByte;
    }

    /**
     * Return message key as an array of bytes
     *
     */
    public byte[] getMessageKey()
    {
        return m_messageKey;
    }

    /**
     * Get the digest.
     *
     * @return digest.
     */
    public byte[] getDigest()
    {
        return m_digest;
    }

    /**
     * Set the message digest.
     *
     * @param        digest  the byte array containing the digest value.
     */
    public void setMessageDigest(byte[] digest)
    {
        unprotectDynamicHeader();
        m_digest  = digest;
        m_dbDirty = true;
    }
    
    /**
     * @return a copy of this dynamic header as a byte array
     */
    public byte[] toByteArray()
    {
        return toByteArray(null);
    }
    
    /**
     * @return a copy of this object as a byte array
     */
    byte[] toByteArray(IMessageProtection mp)
    {
        sync();
        byte[] result = new byte[m_dbSize];
        System.arraycopy(m_db, 0, result, 0, m_dbSize);
        int messageLength = m_dynamicHeader.getMessageLength();
        // The last four bytes of the cached form hold the message length, which is overwritten
        // here since the body may have changed since caching.
        ArrayUtil.writeInt(result, m_dbSize - 4, messageLength);
        return result;
    }

    int length()
    {
        sync();
        return m_dbSize;
    }

    int memoryLength()
    {
        return s_dhMemSize + length();
    }

    /**
     * Drop the cached serialized form; it is regenerated on demand
     */
    void saveMemory()
    {
        // Dropping the cache loses nothing: the dirty flag makes the next sync rebuild it from the
        // fields.
        m_db      = null;
        m_dbDirty = true;
        m_dbSize  = 0;
    }

    ////////////////////////////////////////////////////////////////
    // internal void Methods
    ////////////////////////////////////////////////////////////////
    // package protected Method and Static Definitions

    /**
     * Sets the security byte.
     */
    void setSecurityAttributeByte(byte value)
    {
        // Only a real change dirties the cache, so repeated sets keep the cached bytes.
        if (m_securityAttributeByte != value)
        {
            m_securityAttributeByte = value;
            m_dbDirty               = true;
        }
    }

    /**
     * Set a shared message key for encrypting and decrypting this Mgram.
     *
     * @param        messageKey    the key to use to encrypt the message
     */
    public void setMessageKey(byte[] messageKey)
    {
        unprotectDynamicHeader();
        m_messageKey = messageKey;
        m_dbDirty = true;
    }

    // sets the message length pad
    void setMessagePad(int pad)
    {
        m_messageLenPad = pad;
    }

    void syncDynamicHeader()
    {
        if ( m_dbDirty )
        {
            syncInternalData();
        }
    }

    private void syncInternalData()
    {
        int dhLength = m_dynamicHeader.length();
        EnhancedByteArrayOutputStream bos = new EnhancedByteArrayOutputStream(s_dynamicHeaderOverhead + dhLength);
        byte[] result = null;
        try
        {
            // Written with no delivery context, so the cached form never carries wire protection
            // or subject filtering.
            writeToStream(bos, m_mp, null);
            bos.flush();
            m_dbDirty = false;
            m_db = bos.getBuffer();
            m_dbSize = bos.getBufferSize();
            int overhead = m_dbSize - dhLength;
            // The static estimate only grows; doubling keeps later buffers from growing, e.g. an
            // overhead of 40 above the estimate sets it to 80.
            if ( overhead > s_dynamicHeaderOverhead )
            {
                s_dynamicHeaderOverhead = overhead * 2;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    void writeToStream(OutputStream os, MgramDeliveryContext ctx)
        throws IOException
    {
        writeToStream(os, null, ctx);
    }
    
    /**
     * Serialize the Secure Dynamic Header using the given message protection
     * for wire protection.
     */
    void writeToStream(OutputStream os, IMessageProtection mp, MgramDeliveryContext ctx)
        throws IOException
    {
        writeToStream(os, mp, null, null, ctx);
    }

    /**
     * Serialize the Secure Dynamic Header. The cached serialized form is reused
     * when it is up to date and no alternate key, digest, wire protection or
     * subject filtration is needed.
     */
    public void writeToStream(OutputStream os, IMessageProtection mp, byte[] encyptedMessageKey, byte[] digest, MgramDeliveryContext ctx)
        throws IOException
    {
        boolean needsSubjectFiltration = false;
        boolean needsWireProtection = false;
        if ( ctx != null )
        {
            needsWireProtection = needsWireProtection();
            needsSubjectFiltration = ctx.subjectFilter != null;
        }
        
        // The cache holds the plain form only, so any per call key, digest, wire protection or
        // subject filter forces a full write.
        if (m_dbDirty || encyptedMessageKey != null || digest != null || needsWireProtection || needsSubjectFiltration)
        {
        	if (needsWireProtection)
        	{
        		// set the wire protection bit
        		os.write(m_securityAttributeByte | 0x40);
        	}
        	else
        	{
        		os.write(m_securityAttributeByte);
        	}
            // A key given by the caller overrides the stored one; each is written as a short
            // length and its bytes.
            if (encyptedMessageKey != null)
            {
                StreamUtil.writeShort((short) encyptedMessageKey.length, os);
                os.write(encyptedMessageKey);
            }
            else if (m_messageKey != null)
            {
                StreamUtil.writeShort((short) m_messageKey.length, os);
                os.write(m_messageKey);
            }
            else
            {
                if ( m_mp == null )
                {
                    try
                    {
                        m_mp = AbstractCipherSuite.getNewMessageProtectionInstance();
                    }
                    catch(java.lang.ClassNotFoundException ex)
                    {
                        ex.printStackTrace();
                    }
                    catch(java.lang.ClassCastException ex)
                    {
                        ex.printStackTrace();
                    }
                    catch(java.lang.IllegalAccessException ex)
                    {
                        ex.printStackTrace();
                    }
                    catch(java.lang.InstantiationException ex)
                    {
                        ex.printStackTrace();
                    }
                }
                // no message key: write the secret key length followed by a zero-filled placeholder key
                short keyLen = (short) m_mp.getSecretKeyLength();
                StreamUtil.writeShort(keyLen, os);
                // write dummy bytes to go along with that key len
                byte[] dummyMKey = new byte[m_mp.getSecretKeyLength()];
                os.write(dummyMKey);
            }
            
            if (digest != null)
            {
                StreamUtil.writeShort((short) digest.length, os);
                os.write(digest);
            }
            else if (m_digest != null)
            {
                StreamUtil.writeShort((short) m_digest.length, os);
                os.write(m_digest);
            }
            else
            {
                // A zero length tells the reader no digest follows.
                StreamUtil.writeShort((short) 0, os);
            }

            // if wire protection is needed
            if (needsWireProtection)
            {
                // write the dynamic header to a byte buffer
            	EnhancedByteArrayOutputStream baos = new EnhancedByteArrayOutputStream(m_dynamicHeader.length());
            	m_dynamicHeader.writeToStream(baos, ctx);
            	byte[] dhBuffer = baos.getBuffer();
            	int dhLength = baos.getBufferSize();

            	// if encryption is needed secretly encrypt the dynamic header
            	if (SecurityLogic.isMKeyEncryption(m_securityAttributeByte) || SecurityLogic.isSKeyEncryption(m_securityAttributeByte))
            	{
                    // The buffer is sized to the padded cipher output before encrypting in place.
                    byte[] encrypted = new byte[mp.getOutputSize(dhLength)];
                    System.arraycopy(dhBuffer, 0, encrypted, 0, dhLength);
            		mp.encryptWithSessionKey(encrypted, 0, dhLength, encrypted, 0);
                    dhBuffer = encrypted;
                    dhLength = encrypted.length;
            	}
            	
            	// if signing is needed digitally sign the dynamic header
            	if (SecurityLogic.isMKeyDigest(m_securityAttributeByte) || SecurityLogic.isSKeyDigest(m_securityAttributeByte))
            	{
            		// The MAC covers the header after encryption, so the reader verifies before
            		// decrypting.
            		byte[] key = ctx.csc.getDigestKey();
                    byte[] dhDigest = new byte[mp.getHashSize()];
                    mp.mac(key, 0, key.length, dhBuffer, 0, dhLength, dhDigest, 0, dhDigest.length);
                    os.write(dhDigest);
            	}

                // the length of the protected dynamic header
            	StreamUtil.writeInt(dhLength, os);
            	
                // write the protected dynamic header
                os.write(dhBuffer, 0, dhLength);
            }
            else
            {
            	m_dynamicHeader.writeToStream(os, ctx);
            }
        }
        else
        {
            // no writing necessary, also implies no wire protection
            int messageLength = m_dynamicHeader.getMessageLength();
            // The cached bytes except the trailing length are reused, and the current message
            // length is appended.
            os.write(m_db, 0, m_dbSize - 4);
            StreamUtil.writeInt(messageLength, os);
        }
    }

    /**
     * Initialize the Secure Dynamic Header fields from an input stream.
     *
     * @param   is   Read from this InputStream.
     * @param   mp   message protection used to unwrap a wire protected header
     * @param   csc  client security context supplying the digest key
     *
     * @throws IOException  Low-level I/O exception from the InputStream.
     */
    void initDynamicHeaderFromStream(InputStream is, IMessageProtection mp, ClientSecurityContext csc)
        throws IOException
    {
        m_securityAttributeByte = StreamUtil.readByte(is);
        // Wire protection is signalled only by the 0x40 bit, stripped so the stored byte matches
        // the plain form.
        boolean wireProtected = (m_securityAttributeByte & 0x40) > 0;
        // if it is wire protected strip off the wire protection bit
        if (wireProtected )
        {
        	// mask off the wire protection bit of the security byte
        	m_securityAttributeByte &= ~0x40;
        }
        short messageKeyLen = StreamUtil.readShort(is);
        // A length of zero or less means no key is present.
        if (messageKeyLen > 0)
        {
            m_messageKey = new byte[messageKeyLen];
            StreamUtil.readBytes(is, m_messageKey, 0, messageKeyLen);
        }
        else
        {
            m_messageKey = null;
        }
        short digestLen = StreamUtil.readShort(is);
        if (digestLen > 0)
        {
            m_digest = new byte[digestLen];
            StreamUtil.readBytes(is, m_digest, 0, digestLen);
        }
        else
        {
            m_digest = null;
        }
        // if the message was wire protected
        if ( wireProtected )
        {
        	// and there was a csc and mp initialized
        	if ( csc != null && mp != null )
        	{
	        	// read digest 
	        	byte[] dhDigest = null;
	        	if ( SecurityLogic.isMKeyDigest(m_securityAttributeByte) || SecurityLogic.isSKeyDigest(m_securityAttributeByte) )
	        	{
	        		byte[] key = csc.getDigestKey();
	        		dhDigest = new byte[mp.getHashSize()];
	                StreamUtil.readBytes(is, dhDigest, 0, dhDigest.length);
	        	}
	        	// read the protected dynamic header to a byte buffer
	        	int dhLength = StreamUtil.readInt(is);
                // The declared length is checked against the configured maximum before allocation,
                // when that maximum is positive.
                if ( SessionConfig.MAX_MSG_SIZE > 0 && dhLength > SessionConfig.MAX_MSG_SIZE )
                {
                    throw new EIntegrityCompromised();
                }
	        	byte[] dhBuffer = new byte[dhLength];
	            StreamUtil.readBytes(is, dhBuffer, 0, dhBuffer.length);
	            // if digested 
	            if ( dhDigest != null )
	            {
	            	// verify signature
            		byte[] key = csc.getDigestKey();
	            	// The MAC is checked before decryption and a mismatch rejects the header.
	            	if ( !mp.verifyMac(key, 0, key.length, dhBuffer, 0, dhLength, dhDigest, 0, dhDigest.length) )
	            	{
	            		throw new EIntegrityCompromised();
	            	}
	            }
            	// if the dynamic header is encrypted decrypt it
            	if (SecurityLogic.isMKeyEncryption(m_securityAttributeByte) || SecurityLogic.isSKeyEncryption(m_securityAttributeByte))
            	{
            		mp.decryptWithSessionKey(dhBuffer, 0, dhLength, dhBuffer, 0);	
            	}
	            // initialize the dynamic header from the byte array
	            m_dynamicHeader.initDynamicHeaderFromStream(new ByteArrayInputStream(dhBuffer), mp, csc);
        	}
        	else
        	{
        		// A wire protected header can't be read without both a security context and
        		// message protection.
        		throw new EIntegrityCompromised("Unexpected Secure Dynamic Header");
        	}
        }
        else
        {
        	// read the dynamic header directly from the stream
        	m_dynamicHeader.initDynamicHeaderFromStream(is, mp, csc);
        }

        // if a message protection was set
        if ( m_mp != null )
        {
            // then find out how large the plain text will be in bytes and how large padded cipher 
            // text can be
            int cipherTextSize              = m_mp.getOutputSize(m_dynamicHeader.getMessageLength());
            // and save the difference as pad len
            m_messageLenPad                 = cipherTextSize - m_dynamicHeader.getMessageLength();
        }
        // Status 2 is set only after the whole header has been read.
        m_mgram.setStatus(Mgram.DYNAMIC_HEADER_INITIALIZED);
    }

    
    
    /**
     * @return true if this header or the nested dynamic header has changed
     */
    boolean isDirty()
    {
        // A change in the nested header also counts, since it is serialized inside this one.
        return m_dbDirty || m_dynamicHeader.isDirty();
    }

    DynamicHeader getSecureDynamicHeader(IMessageProtection mp)
    {
        return this;
    }

    DynamicHeader getNonSecureDynamicHeader()
    {
        return m_dynamicHeader;
    }

    public void setSubject(ISubject s)
    {
        m_dynamicHeader.setSubject(s);
        // The subject lives in the nested header but affects this header's bytes, so the cache is
        // dirtied here.
        m_dbDirty = true;
    }

    public ISubject getSubject()
    {
        return m_dynamicHeader.getSubject();
    }

    // wire protection applies only to headers with a subject and a protection level
    private boolean needsWireProtection()
    {
        if (getSubject() != null)
        {
            return !SecurityLogic.isNoProtection(m_securityAttributeByte);
        }
        return false;
    }

    
    ////////////////////////////////////////////////////////////////
    // Data Members
    ////////////////////////////////////////////////////////////////
    
    /**
     * The security bits byte
     */
    private byte m_securityAttributeByte = SecurityLogic.getQueryAttribs();

    /**
     * the size of the pad in bytes
     */
    private int m_messageLenPad = 0;
    
    /**
     * the message protection obtained via a general purpose construction instantiation
     */
    private IMessageProtection m_mp = null;  

    /**
     * number of valid bytes in m_db
     */
    private int m_dbSize;

    /** An optional symmetric key for encryption of the message */
    private byte[] m_messageKey = null;

    /**
     * An optional field containing an encrypted direct signature or a digest.
     */
    private byte[] m_digest = null;
    
    /**
     * a copy of the secure dynamic header byte array 
     */
    private byte[] m_db = null;
    
    /**
     * the nonsecure dynamic header
     */
    private DynamicHeader m_dynamicHeader = null;

    private static final boolean DEBUG = false;
    
    /**
     * set to true if wire format properties have changed
     */
    private boolean m_dbDirty = true;
    
    /**
     * static memory usage
     */
    static final int s_dhMemSize = MemoryUtil.estimateBaseSize(SecureDynamicHeader.class);
    
    /**
     * used for efficient sizing of the db
     */
    private static int s_dynamicHeaderOverhead;
    
    /**
     * used to decide on whether to do a deep copy or shallow copy and what fields must be done on
     * clone/unprotect
     */
    private boolean m_isProtected = false;
    
}
