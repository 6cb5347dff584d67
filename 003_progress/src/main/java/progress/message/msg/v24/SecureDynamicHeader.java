/*
 * Wraps a DynamicHeader and puts a security block in front of it: an attribute byte, a key length
 * and key, and a digest length and digest, with zero filler written where a key or digest is
 * absent. The full serialized form is cached in m_db and rebuilt by sync whenever a change to the
 * security fields sets m_dbDirty. The wrapped header's message length is kept out of that cache:
 * it is read live and written over the last four bytes, which relies on the wrapped header ending
 * with its four-byte message length. Reading from a stream parses the block, delegates to the
 * wrapped header, then derives the cipher pad from the IMessageProtection.
 */
package progress.message.msg.v24;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.ArrayUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.SecurityLogic;

public final class SecureDynamicHeader extends DynamicHeader {
    private byte    m_securityAttributeByte;
    private short   m_subjKeyLen;
    private short   m_digestLen;
    /**
     * Difference between the cipher output size and the message length. It is not part of the
     * serialized bytes, so changing it needs no rebuild.
     */
    private int 	m_messageLenPad;
    private IMessageProtection m_mp;
    private byte[]  m_messageKey;
    private byte[]  m_digest;
	private byte[]  m_db;
	private DynamicHeader m_dynamicHeader;
	/**
	 * True while m_db is missing or stale; it starts true so the first sync builds the bytes.
	 */
	private boolean m_dbDirty;

    public Object clone(Mgram m) throws CloneNotSupportedException {
    	SecureDynamicHeader sdh = (SecureDynamicHeader)super.clone(m);
    	sdh.m_dynamicHeader = (DynamicHeader)m_dynamicHeader.clone(m);
    	// Only a current cache is copied, because a dirty one is rebuilt by the copy's own sync
    	// before it is used.
    	if (!m_dbDirty) {
	    	sdh.m_db = new byte[m_db.length];
	    	System.arraycopy(m_db, 0, sdh.m_db, 0, m_db.length);
    	}
    	if (m_messageKey != null) {
    		sdh.m_messageKey = new byte[m_messageKey.length];
        	System.arraycopy(m_messageKey, 0, sdh.m_messageKey, 0, 
        					 m_messageKey.length);
    	}
    	if (m_digest != null) {
	    	sdh.m_digest = new byte[m_digest.length];
	     	System.arraycopy(m_digest, 0, sdh.m_digest, 0, m_digest.length);
    	}
	    return sdh;
    }
    
    /**
     * Unlike clone, this copies no key, digest or cache arrays, only the wrapped header.
     */
    public Object shallowClone(Mgram m) throws CloneNotSupportedException {
    	SecureDynamicHeader sdh = (SecureDynamicHeader)super.clone(m);
    	sdh.m_dynamicHeader = (DynamicHeader)m_dynamicHeader.clone(m);
    	return sdh;
    }
    
    /**
     * Adopts dn's Mgram and keeps dn itself as the wrapped header, so changes made through either
     * reference reach the same object.
     */
    public SecureDynamicHeader(IMessageProtection mp, DynamicHeader dn) {
    	super(dn.m_mgram);
		m_securityAttributeByte = SecurityLogic.getQueryAttribs();
        m_subjKeyLen = 0;
        m_digestLen = 0;
        m_messageKey = null;
        m_messageLenPad = 0;
        m_digest = null;
		m_mp = mp;
    	m_db = null;
    	m_dynamicHeader = dn;
    	m_dbDirty = true;
    }
    
	/**
	 * Builds a fresh DefaultDynamicHeader for m to wrap.
	 */
	public SecureDynamicHeader(Mgram m, IMessageProtection mp) 
		throws IOException {
    	super(m);
		m_securityAttributeByte = SecurityLogic.getQueryAttribs();
        m_subjKeyLen = 0;
        m_digestLen = 0;
        m_messageKey = null;
        m_messageLenPad = 0;
        m_digest = null;
		m_dbDirty = true;
    	m_db = null;
    	
    	m_dynamicHeader = new DefaultDynamicHeader(m);
    	m_mp = mp;
	}

	private SecureDynamicHeader() throws IOException {
		super(null);
		m_securityAttributeByte = SecurityLogic.getQueryAttribs();
		m_subjKeyLen = 0;
		m_digestLen = 0;
		m_messageKey = null;
		m_messageLenPad = 0;
		m_digest = null;
		m_mp = null;
		m_db = null;
		m_dbDirty = true;
		m_dynamicHeader = new DefaultDynamicHeader(null);
	}
	
	public void setMessageProtection(IMessageProtection mp) {
		m_mp = mp;
	}
	
	public int getMessageLength() {
		return m_dynamicHeader.getMessageLength();
	}

	public int getMessagePad() {
		return m_messageLenPad;
	}

	public byte getSecurity() {
		return m_securityAttributeByte;
	}

	public byte[] getMessageKey() {
		return m_messageKey;
	}

	public int getSubjKeyLen() {
		return m_subjKeyLen;
	}

	public int getDigestLen() {
		return m_digestLen;
	}

	public byte[] getDigest() {
		return m_digest;
	}

	/**
	 * A null digest resets the length to 0, which lets writeToStream take the size from the
	 * IMessageProtection.
	 */
	public void setMessageDigest(byte[] digest) {
		m_digest = digest;
		if (digest != null )
			m_digestLen = (short) digest.length;
		else
			m_digestLen = 0;
		m_dbDirty = true;
	}

	/**
	 * Doesn't dirty the cache, because the length is read fresh and patched in on every
	 * toByteArray and writeToStream.
	 */
	public void setMessageLength(int length) {
		m_dynamicHeader.setMessageLength(length);
	}
	
	byte[] toByteArray() {
		return toByteArray(null);
	}

	/**
	 * The cache is built with the protection held in m_mp, then copied, and its last four bytes
	 * are overwritten with the current message length; for example, a cached 100 becomes 250 after
	 * setMessageLength(250).
	 */
	byte[] toByteArray(IMessageProtection mp) {
		sync();
		byte result[] = new byte[m_db.length];
		System.arraycopy(m_db, 0, result, 0, m_db.length);
		int messageLength = m_dynamicHeader.getMessageLength();
		ArrayUtil.writeInt(result, m_db.length - 4, messageLength);
		return result;
	}

	int length() {
		sync();
		return m_db.length;
	}

    public void setSecurityAttributeByte(byte value) {
    	if (m_securityAttributeByte != value) {
    		m_securityAttributeByte = value;
    		m_dbDirty = true;
    	}
    }
    
    /**
     * A null key keeps the earlier m_subjKeyLen, so the next rebuild writes that many filler bytes
     * in its place.
     */
    public void setMessageKey(byte [] messageKey) {
		m_messageKey = messageKey;
		if (messageKey != null)
			m_subjKeyLen = (short) messageKey.length;
		m_dbDirty = true;
    }
    
    public void setMessagePad(int pad) {
		m_messageLenPad = pad;
    }
    
	void sync() {
		if (m_dbDirty) 
			syncInternalData();
	}
	
	/**
	 * Sizes the buffer from the previous cache as a hint. m_dbDirty is cleared only after
	 * writeToStream has run, because writeToStream takes the full rebuild branch only while the
	 * flag is set. On an IOException the stack trace is printed and the old cache and the dirty
	 * flag stay as they were.
	 */
	private void syncInternalData() {
		ByteArrayOutputStream bos;
		if (m_db != null)
			bos = new ByteArrayOutputStream(m_db.length);
		else
			bos = new ByteArrayOutputStream();
		byte result[] = null;
		try {
			writeToStream(bos, m_mp);
			bos.flush();
			m_dbDirty = false;
			m_db = bos.toByteArray();
			} catch (IOException e) {
			e.printStackTrace();
		}
	}

    public void writeToStream(OutputStream os, IMessageProtection mp) 
    	throws IOException {
		if (m_dbDirty) {
			os.write(m_securityAttributeByte);
			// A zero key length is replaced from mp and kept in the field; for example, a 16-byte
			// secret key with no key set gives length 16 followed by 16 zero bytes.
			if (m_subjKeyLen == 0 && mp != null)
		        m_subjKeyLen = (short) mp.getSecretKeyLength();
			StreamUtil.writeShort(m_subjKeyLen, os);
			if (m_messageKey != null) 
				os.write(m_messageKey);
			else 
				writeFiller(m_subjKeyLen, os);
			if (m_digestLen == 0 && mp != null)
		        m_digestLen = (short) mp.getHashSize();
			StreamUtil.writeShort(m_digestLen, os);
			if (m_digest != null) 
				os.write(m_digest);
			else 
				writeFiller(m_digestLen, os);
			m_dynamicHeader.writeToStream(os);
		} else {
			// Cached path: everything except the trailing message length comes from m_db, then the
			// current length is written as an int.
			int messageLength = m_dynamicHeader.getMessageLength();
			os.write(m_db, 0, m_db.length - 4);
			StreamUtil.writeInt(messageLength, os);
		}
    }

	/**
	 * Writes that many zero bytes, since a new Java array is zero-filled. It serves both the key
	 * and the digest, and writes nothing for 0 or a negative count.
	 */
	private void writeFiller(short m_digestLen, OutputStream os) 
		throws IOException {
		if (m_digestLen > 0) {
			byte filler[] = new byte[m_digestLen];
			os.write(filler);
			}
		}
    
	void initDynamicHeaderFromStream(InputStream is) throws IOException {
		m_securityAttributeByte = StreamUtil.readByte(is);
		m_subjKeyLen = StreamUtil.readShort(is);
		// A negative length would make the array allocation fail, so it is rejected as an
		// IOException first; a zero length gives an empty key array, not null.
		if (m_subjKeyLen < 0)
			throw new IOException("Invalid key length: " + m_subjKeyLen);
		m_messageKey = new byte[m_subjKeyLen];
		StreamUtil.readBytes(is, m_messageKey, 0, m_subjKeyLen);
		m_digestLen = StreamUtil.readShort(is);
		// Unlike the key, a zero digest length leaves m_digest null.
		if (m_digestLen > 0) {
			m_digest = new byte[m_digestLen];
			StreamUtil.readBytes(is, m_digest, 0, m_digestLen);
			} else
			m_digest = null;
		m_dynamicHeader.initDynamicHeaderFromStream(is);
		// For example, a message length of 100 with a cipher output size of 112 gives a pad of 12.
		// With no protection set, the pad keeps its previous value.
		if (m_mp != null) {
			int cipherTextSize = m_mp.getOutputSize(
									   m_dynamicHeader.getMessageLength());
			m_messageLenPad = cipherTextSize - 
					m_dynamicHeader.getMessageLength();
		}
		m_mgram.setStatus(Mgram.DYNAMIC_HEADER_INITIALIZED);
	}

	/**
	 * This is already the secure form, so it returns itself; getNonSecureDynamicHeader exposes the
	 * wrapped plain header.
	 */
	DynamicHeader getSecureDynamicHeader(IMessageProtection mp) {
		return this;
	}

	DynamicHeader getNonSecureDynamicHeader() {
		return m_dynamicHeader;
	}
}
