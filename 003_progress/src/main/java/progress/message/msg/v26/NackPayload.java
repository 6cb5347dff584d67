package progress.message.msg.v26;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import progress.message.msg.IAckHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.prAccessor;

/**
 * Class NAckPayload -  Admin payload for Nacks
 * The NACK packet Mgram format mgram is the header followed by
 * a 6 byte tracking number of the Mgram nacked.
 *
 * For internal library use only.
 */

public final class NackPayload extends Payload implements
IAckHandle
{
    /**
     * The tracking number travels in six bytes, so it must fit in six bytes to survive the round
     * trip through m_payload.
     */
    public static final int NACK_PAYLOAD_LENGTH = 6;

    private long m_trackingNum;
    /**
     * Holds the serialized form. Every setter rewrites it, which is why sync does nothing.
     */
    private byte[] m_payload = new byte[NACK_PAYLOAD_LENGTH];

    /**
     * A per-class base size computed once, to which the fixed payload length is added.
     */
    static final int s_nackMemSize =
        MemoryUtil.estimateBaseSize(NackPayload.class);

    @Override
    protected void dump()
    {
        PrintStream log = SessionConfig.getLog();
        synchronized(log)
        {
            log.println("Nacked Tracking Number: " + getTrackingNumber());
        }
    }

    public NackPayload(Mgram m)
    {
        super(m);
    }

    /**
     *  Return the length of the admin payload
     */
    @Override
    public int length()
    {
        return NACK_PAYLOAD_LENGTH;
    }
    
    @Override
    protected int memoryLength()
    {
        sync();
        
        return s_nackMemSize + NACK_PAYLOAD_LENGTH;
    }

    @Override
    protected boolean isDirty()
    {
        // Never dirty, because m_payload is updated at the moment the tracking number changes.
        return false;
    }

    /**
     *  Initialise the payload from a stream - here this involves
     *  reading the tracking number.
     */
    @Override
    protected void initPayloadFromStream(InputStream is, StreamUtilCounter sc) throws
    IOException, EMgramFormatError
    {
        StreamUtil.readBytes(is, m_payload, 0, NACK_PAYLOAD_LENGTH);
        // The field is derived from the bytes just read, so both stay consistent.
        m_trackingNum = ArrayUtil.read6ByteLong(m_payload, 0);
    }

    /**
     *  Write the payload to a byte array
     */
    @Override
    public byte[] toByteArray()
    {
        sync();
        // Returns a copy, so callers cannot alter the internal buffer.
        byte[] result = new byte[NACK_PAYLOAD_LENGTH];
        System.arraycopy(m_payload, 0, result, 0, NACK_PAYLOAD_LENGTH);
        return result;
    }

    /**
     *  Create a clone of the NAck payload
     */
    @Override
    public Object clone(Mgram m) throws CloneNotSupportedException
    {
        NackPayload ap = (NackPayload)super.clone();
        ap.m_mgram = m;
        // super.clone would share the array, so the clone gets its own copy and a new owning
        // mgram.
        if(m_payload != null)
        {
            ap.m_payload = new byte[m_payload.length];
            System.arraycopy(m_payload, 0, ap.m_payload, 0, m_payload.length);
        }

        return ap;
    }

    @Override
    protected void sync()
    {
    }

    /**
     *  Get the serialized payload
     */
    byte[] getRawPayload()
    {
        sync();
        // Returns the internal array itself; writing into it changes this payload's serialized
        // form.
        return m_payload;
    }

    /**
     *  Write the NAck payload to the stream.
     *
     *  NOTE:  doesn't deal with the DataWriteStream instance since no
     *  String data is being written.
     */
    @Override
    public void writeToStream(OutputStream os) throws IOException
    {
        sync();
        os.write(m_payload);
    }

    /**
     * Not implemented here
     */
    @Override
    public void setClientID(long id)
    {
        // Client ID, error and subject tracking do not exist in a NACK, so these accessors always
        // throw.
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * Not implemented here
     */
    @Override
    public long getClientID()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * Not implemented here
     */
    @Override
    public void setErr(short err)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    /**
     * Not implemented here
     */
    @Override
    public short getErr()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    @Override
    public boolean isSubjectAck()
    {
        return false;
    }

    /**
     * Not implemented here
     */
    @Override
    public short getSubjectTracking()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    /**
     * Not implemented here
     */
    @Override
    public void setSubjectTracking(short subjectTracking)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    @Override
    public long getTrackingNumber()
    {
        return m_trackingNum;
    }

    @Override
    public void setTrackingNumber(long n)
    {
        // Both the field and the serialized bytes are updated.
        m_trackingNum = n;
        setTrackingNumber(n, m_payload);
    }
    
    public static void setTrackingNumber(long n, byte[] buf)
    {
        ArrayUtil.write6ByteLong(buf, 0, n);
    }

    @Override
    public IAckHandle getAckHandle()
    {
        return this;
    }

    @Override
    public HashMap getPayloadProperties()
    {
        HashMap result = new HashMap();
        // Uses the same key that setPayloadProperties reads back.
        result.put("ACK_TRACKING_NUMBER", new Long(m_trackingNum));
        return result;
    }

    @Override
    public void setPayloadProperties(HashMap map)
    {
        // The map must hold a Long under this key. A missing entry throws NullPointerException,
        // and another type throws ClassCastException.
        m_trackingNum = ((Long)map.get("ACK_TRACKING_NUMBER")).longValue();
        setTrackingNumber(m_trackingNum, m_payload);
    }
}
