/*
 * Wraps another dynamic header with a security section and caches the combined serialized bytes.
 * The layout is one security-attribute byte, a short-prefixed message key, a short-prefixed
 * digest, and then the wrapped header's own bytes; initDynamicHeaderFromStream reads the same
 * layout back. Setters that change the attribute byte, key or digest mark the cache dirty, and
 * sync rebuilds it through writeToStream before length or toByteArray use it. The protected flag
 * lets clones share the key, digest and cache arrays until a setter calls unprotectDynamicHeader,
 * which copies them first.
 */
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

public final class SecureDynamicHeader extends DynamicHeader {
    /**
     * Starts from SecurityLogic.getQueryAttribs and is the first byte that writeToStream emits.
     */
    private byte m_securityAttributeByte = SecurityLogic.getQueryAttribs();
    /**
     * Extra bytes the cipher adds to the message body; for example, an output size of 48 for a
     * 40-byte message gives 8.
     */
    private int m_messageLenPad = 0;
    private IMessageProtection m_mp = null;
    /**
     * Only the first m_dbSize bytes of m_db belong to the serialized header; clone and toByteArray
     * copy just that many.
     */
    private int m_dbSize;
    private byte m_messageKey[] = null;
    private byte m_digest[] = null;
    /**
     * Cached serialized form, meaningful only while m_dbDirty is false.
     */
    private byte m_db[];
    
    /**
     * Header whose bytes follow the security section; it is also the live source of the message
     * length.
     */
    private DynamicHeader m_dynamicHeader = null;
    private boolean m_dbDirty = true;            // m_db needs to be updated

    static final int s_dhMemSize = MemoryUtil.estimateBaseSize(SecureDynamicHeader.class);
    /**
     * Shared starting capacity for rebuild buffers; it starts at 0 and becomes twice any larger
     * header seen, so a 300-byte header seen while it is 256 sets it to 600.
     */
    private static int s_dynamicHeaderSize;
    /**
     * While true, m_db, m_messageKey and m_digest may be shared with another instance and must be
     * copied before they change.
     */
    private boolean m_isProtected = false;

    /**
     * Holds the log stream's lock across both parts so output from other threads cannot land
     * between the security line and the wrapped header's dump.
     */
    void dump() {
        PrintStream s = SessionConfig.getLog();
        synchronized (s) {
        	printMgramSecurityInfo();         
            m_dynamicHeader.dump();
        }
    }

    private void printMgramSecurityInfo() {
        PrintStream s = SessionConfig.getLog();
        synchronized (s) {
            s.print("Security Attributes: ");
            if (m_mgram.isSecure()) {
                SecurityLogic.debugPrintPrivate(m_securityAttributeByte);
            } 
            else {
            	s.println("NONE");
            }
        }
    }
    
    
    /**
     * Copies the valid cache, the key and the digest into new arrays so later changes to the clone
     * do not reach this instance; the wrapped header is cloned as well.
     */
    public Object clone(Mgram mgram) throws CloneNotSupportedException {
        SecureDynamicHeader sdh = (SecureDynamicHeader) super.clone(mgram);

        sdh.m_dynamicHeader = (DynamicHeader) this.m_dynamicHeader.clone(mgram);

        if (!this.m_dbDirty) {
            sdh.m_db = new byte[this.m_dbSize];
            System.arraycopy(this.m_db, 0, sdh.m_db, 0, this.m_dbSize);
        }

        if (m_messageKey != null) {
            sdh.m_messageKey = new byte[m_messageKey.length];
            System.arraycopy(this.m_messageKey, 0, sdh.m_messageKey, 0, m_messageKey.length);
        }

        if (m_digest != null) {
            sdh.m_digest = new byte[m_digest.length];
            System.arraycopy(this.m_digest, 0, sdh.m_digest, 0, m_digest.length);
        }
    
        return sdh;
    }

    /**
     * Only the wrapped header is cloned; all other fields stay as super.clone leaves them.
     */
    public Object shallowClone(Mgram mgram) throws CloneNotSupportedException {
        SecureDynamicHeader sdh = (SecureDynamicHeader) super.clone(mgram);
        sdh.m_dynamicHeader = (DynamicHeader) this.m_dynamicHeader.clone(mgram);
        return sdh;
    }

    /**
     * Marks this instance, not the new one, as protected, so a later setter here copies the arrays
     * it may now share; the wrapped header uses its own protectedClone.
     */
    public Object protectedClone(Mgram mgram) throws CloneNotSupportedException {
        m_isProtected = true;
        SecureDynamicHeader sdh = (SecureDynamicHeader) super.clone(mgram);
        sdh.m_dynamicHeader = (DynamicHeader) this.m_dynamicHeader.protectedClone(mgram);
        return sdh;
    }

    public void protect() {
        m_isProtected = true;
    }

    /**
     * Copy-on-write step: each possibly shared array is replaced by a private copy, and a dirty
     * cache is dropped instead because sync will rebuild it anyway.
     */
    public void unprotectDynamicHeader() {
        if (m_isProtected) {
        	
            if (!m_dbDirty) {
                byte[] db = new byte[this.m_dbSize];
                System.arraycopy(this.m_db, 0, db, 0, this.m_dbSize);
                this.m_db = db;
            }
            else {
            	this.m_db = null;
            }

            if (m_messageKey != null) {
                byte[] messageKey = new byte[m_messageKey.length];
                System.arraycopy(this.m_messageKey, 0, messageKey, 0, messageKey.length);
                this.m_messageKey = messageKey;
            }

            if (m_digest != null) {
                byte[] digest = new byte[m_digest.length];
                System.arraycopy(this.m_digest, 0, digest, 0, m_digest.length);
                this.m_digest = digest;
             }
            m_isProtected = false;
        }
    }

    /**
     * Takes the mgram from the wrapped header; the cache starts dirty so the first length or
     * toByteArray call builds it.
     */
    public SecureDynamicHeader(IMessageProtection mp, DynamicHeader dn) {
        super(dn.m_mgram);
        this.m_mp = mp;
        this.m_dynamicHeader = dn;
        this.m_dbDirty = true;
    }

    SecureDynamicHeader(Mgram mgram, IMessageProtection mp) throws IOException {
        super(mgram);
        m_dynamicHeader = new DefaultDynamicHeader(mgram);
        m_mp = mp;
    }

    private SecureDynamicHeader() throws IOException{
        super(null);
        m_dynamicHeader = new DefaultDynamicHeader(null);
    }

    public void setMessageProtection(IMessageProtection mp) {
        m_mp = mp;
    }

    public int getMessageLength() {
        return m_dynamicHeader.getMessageLength();
    }

    public int getMessagePad() {
        return this.m_messageLenPad;
    }

    IMessageProtection getMessageProtection() {
        return this.m_mp;
    }

    public byte getSecurity() {
        return m_securityAttributeByte;
    }

    public byte[] getMessageKey() {
        return this.m_messageKey;
    }
    
    public byte[] getDigest() {
        return this.m_digest;
    }

    /**
     * The given array is stored as is, after any shared arrays have been copied.
     */
    public void setMessageDigest(byte[] digest) {
        unprotectDynamicHeader();
        m_digest = digest;
        m_dbDirty = true;
    }

    /**
     * Return the byte[] for this class including internal DynamicHeaders.
     */
    public byte[] toByteArray() {
        return toByteArray(null);
    }

    /**
     * Returns a new copy, so callers can change it without touching the cache.
     */
    byte[] toByteArray(IMessageProtection mp) {
        sync();
        byte[] result = new byte[m_dbSize];
        System.arraycopy(m_db, 0, result, 0, m_dbSize);
        // The last four bytes carry the current message length
        int messageLength = m_dynamicHeader.getMessageLength();
        // The length is patched in on each call, so a change in the wrapped header's length shows
        // up without a rebuild; a length of 1024 overwrites the last four bytes with that value.
        ArrayUtil.writeInt(result, m_dbSize - 4, messageLength);
        return result;
    }

    /**
     * if object is dirty call sync and return length.
     */
    int length() {
        sync();
        return m_dbSize;
    }

    /**
     * Calls length, so it may rebuild the cache.
     */
    int memoryLength() {
        return s_dhMemSize + length();
    }

    public void setSecurityAttributeByte(byte securityAttributeByte) {
        // Setting the same byte again keeps the cache valid.
        if (this.m_securityAttributeByte != securityAttributeByte) {
            this.m_securityAttributeByte = securityAttributeByte;
            this.m_dbDirty = true;
        }
    }

    public void setMessageKey(byte[] messageKey) {
        unprotectDynamicHeader();
        this.m_messageKey = messageKey;
        this.m_dbDirty = true;
    }

    /**
     * The pad is not serialized, so the cache is not marked dirty.
     */
    public void setMessagePad(int messageLenPad) {
        this.m_messageLenPad = messageLenPad;
    }

    void sync() {
        if (m_dbDirty) {
            syncInternalData();
        }
    }

    /**
     * Rebuilds the cached serialized form of this header.
     */
    private void syncInternalData() {
        EnhancedByteArrayOutputStream bos = new EnhancedByteArrayOutputStream(
                SecureDynamicHeader.s_dynamicHeaderSize);
        byte[] result = null;

        try {
            // m_dbDirty is still true here, so writeToStream takes the full path instead of
            // copying the old cache.
            writeToStream(bos, m_mp);
            bos.flush();
            this.m_dbDirty = false;
            this.m_db = bos.getBuffer();
            this.m_dbSize = bos.getBufferSize();

            if (m_dbSize > SecureDynamicHeader.s_dynamicHeaderSize) {
                // Not atomic, but not important even if adjusted to wrong
                // value
                SecureDynamicHeader.s_dynamicHeaderSize = m_dbSize * 2;
            }
        } 
        catch (IOException e) {
            // On failure the flag stays dirty and m_db keeps its old value, so the next sync tries
            // again.
            e.printStackTrace();
        }
    }

    void writeToStream(OutputStream os) throws IOException {
        writeToStream(os, null);
    }

    void writeToStream(OutputStream os, IMessageProtection mp) throws IOException {
        writeToStream(os, mp, null, null);
    }

    /**
     * Writes the security attributes, message key and digest, followed by the wrapped dynamic header.
     * Does not flush the stream.
     */
    public void writeToStream(OutputStream os, IMessageProtection imp, byte[] encryptedMessageKey, byte[] digest)
            throws IOException {

        // Fast path: writes the cached bytes except the trailing four, then the current message
        // length; any override key or digest forces the full path.
        if (!m_dbDirty && encryptedMessageKey == null && digest == null) {
            int messageLength = m_dynamicHeader.getMessageLength();
            os.write(m_db, 0, m_dbSize - 4);
            StreamUtil.writeInt(messageLength, os);
            return;
        }

        os.write(m_securityAttributeByte);
             
        // An override key changes only what is written; m_messageKey is left as it is.
        if (encryptedMessageKey != null) {
            StreamUtil.writeShort((short) encryptedMessageKey.length, os);
            os.write(encryptedMessageKey);
        }
        else {
            if (m_messageKey != null) {
            	StreamUtil.writeShort((short) m_messageKey.length, os);
                
                os.write(m_messageKey);
            }
            else {
                // No key yet: write a zero-filled placeholder of the secret key length
                if (m_mp == null) {
                    // With no protection set, a new cipher-suite instance is created and kept in
                    // m_mp for later writes.
                    try {
                        m_mp = AbstractCipherSuite.getNewMessageProtectionInstance();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    }
                }
               
                StreamUtil.writeShort((short) m_mp.getSecretKeyLength(), os);
                // A 16-byte secret key length, for example, writes a short of 16 followed by 16
                // zero bytes.
                byte dummyMKey[] = new byte[m_mp.getSecretKeyLength()];
                os.write(dummyMKey);
            }
        }

        if (digest != null) {
            StreamUtil.writeShort((short) digest.length, os);
            os.write(digest);
        } else {
            if (m_digest != null) {
                StreamUtil.writeShort((short) m_digest.length, os);
                os.write(m_digest);
            } else {
                // A zero length stands for no digest; the reader maps any non-positive length to
                // null.
                StreamUtil.writeShort((short) 0, os);
            }
        }

        m_dynamicHeader.writeToStream(os);
    }

    /**
     * Fields are read in the same order writeToStream writes them, and the wrapped header must
     * come last.
     */
    void initDynamicHeaderFromStream(InputStream is) throws IOException {
        m_securityAttributeByte = StreamUtil.readByte(is);

        short messageKeyLen = StreamUtil.readShort(is);
        // A zero-filled placeholder key has a positive length, so it reads back as an array of
        // zeros, not as null.
        if (messageKeyLen > 0) {
            m_messageKey = new byte[messageKeyLen];
            StreamUtil.readBytes(is, m_messageKey, 0, messageKeyLen);
        } else {
            m_messageKey = null;
        }

        short digestLen = StreamUtil.readShort(is);
        
        if (digestLen > 0) {
            m_digest = new byte[digestLen];
            StreamUtil.readBytes(is, m_digest, 0, digestLen);
        } else {
            m_digest = null;
        }

        m_dynamicHeader.initDynamicHeaderFromStream(is);
        // Calc message pad
        if (m_mp != null) {
            int cipherTextSize = m_mp.getOutputSize(m_dynamicHeader.getMessageLength());
            m_messageLenPad = cipherTextSize - m_dynamicHeader.getMessageLength();
        }

        // The status is set only after the wrapped header has been read in full.
        m_mgram.setStatus(Mgram.DYNAMIC_HEADER_INITIALIZED);
    }

    boolean isDirty() {
        return m_dbDirty;
    }

    /**
     * Returns this header whatever protection is passed in.
     */
    DynamicHeader getSecureDynamicHeader(IMessageProtection mp) {
        return this;
    }

    /**
     * Gives the wrapped header without the security section.
     */
    DynamicHeader getNonSecureDynamicHeader() {
        return m_dynamicHeader;
    }
}
