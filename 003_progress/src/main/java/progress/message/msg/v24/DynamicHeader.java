package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.EAssertFailure;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.prAccessor;

/**
 * Abstract representation of Z-Mgram Dynamic Header
 */
public abstract class DynamicHeader implements Cloneable
{
    /**
     * Our Z-Mgram that owns us
     */
    protected Mgram m_mgram;

    /**
     *  Create a clone of the this Dynamic Header
     * @param   zm reference to Z-Mgram that will use this Dynamic Header
     * @return  cloned Object
     * @see Object#clone()
     */
    public Object clone(Mgram zm)
        throws CloneNotSupportedException
    {
        // The clone is shallow, so every field still refers to the same objects as this header;
        // only the owning Z-Mgram is repointed.
        DynamicHeader dh = (DynamicHeader) super.clone();

        // Repoint the owner so the copy does not sync or serialize against the Z-Mgram it was
        // cloned from.
        dh.m_mgram = zm;

        return dh;
    }

    /**
     * At this layer a shallow clone is the same as clone(zm); subclasses may override it to share
     * more state.
     */
    public Object shallowClone(Mgram zm)
        throws CloneNotSupportedException
    {
        // does not do anything at this layer above raw protocol
        // just call regular clone
        return this.clone(zm);
    }

    /**
     * Constructor
     *
     * @param   zm reference to Z-Mgram that will use this Dynamic Header
     *
     */
    DynamicHeader(Mgram zm)
    {
        // The owner may be null here; clone(zm) replaces it in every copy.
        m_mgram = zm;
    }

    /**
     * Initialize Dynamic Header from contents read in from a stream
     *
     * @param   inputStream stream for input
     * @exception   IOException if unable to read from stream
     */
    void initDynamicHeaderFromStream(InputStream inputStream)
        throws IOException
    {
        // Every operation below throws unless a subclass overrides it; only setMessageLength must
        // be implemented.
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * Get the overall message length information as represented in the
     *  Dynamic Header
     *
     * @return  overall message length represented in Dynamic Header
     */
    public int getMessageLength()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * Get the overall message pad information as represented in the
     *  Dynamic Header
     *
     * @return  overall message pad represented in Dynamic Header
     */
    public int getMessagePad()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * Get the Z-Mgram's security bitflag
     *
     * @return  secuirty byte of this Z-Mgram as stored in Dynamic Header
     */
    public byte getSecurity()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * @return  subject key as stored in the Dynamic Header
     */
    public byte[] getMessageKey()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * @return  subject key length as stored in the Dynamic Header
     */
    public int getSubjKeyLen()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * @return  digest length as stored in the Dynamic Header
     */
    public int getDigestLen()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * @return   digest of this Z-Mgram as stored in the Dynamic Header
     */
    public byte[] getDigest()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * set the message length as represented in the Dynamic Header.
     *
     * @param   length length of the entire Z-Mgram.
     */
    public abstract void setMessageLength( int length);

    /**
     * Set the message digest
     */
    public void setMessageDigest(byte[] digest)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * convert this Dynamic Header to byte array
     * @return   byte array representation of this Dynamic Header
     */
    byte[] toByteArray()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * convert this Dynamic Header to secure byte array
     * @return   byte array representation of this Dynamic Header
     */
    byte[] toByteArray(IMessageProtection ms)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * @return length of this dynamic header.
     */
    int length()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * set the security attributes (as one byte) field
     * @param   attributeByte security attribute bte
     */
    public void setSecurityAttributeByte(byte attributeByte)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * set the message key in the Dynamic Header
     * @param   messageKey new message key value
     */
    public void setMessageKey(byte[] messageKey)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * set the message pad in the Dynamic Header
     * @param   pad  value of pad that has to be set
     */
    public void setMessagePad(int pad)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * write this Dynamic Header to a given stream
     * The Dynamic Header will be written in secure byte array
     * @param   ms stream to which Dynamic Header has to be written
     * @param   mp encapsulates the security parameters needed for
     *          message encryption
     */
    public void writeToStream( OutputStream ms, IMessageProtection mp)
        throws IOException
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * write this Dynamic Header to a given stream
     * The Dynamic Header will be written in simple byte array
     * @param   ms stream to which Dynamic Header has to be written
     */
    public void writeToStream( OutputStream ms)
        throws IOException
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * Synchronize static & dynamic header to contain proper values after
     * message has been modified.
     */
    void sync()
    {
        // Only subclasses that keep derived fields such as length or digest override this; calling
        // it on the base type throws.
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    };

    /**
     * Both conversions between secure and non-secure forms throw at this layer.
     */
    DynamicHeader getSecureDynamicHeader(IMessageProtection mp)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    DynamicHeader getNonSecureDynamicHeader()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
};
