package progress.message.msg.v26;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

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
 * The payload of a nack (type 20): the 6-byte tracking number of the mgram that is not
 * acknowledged. It is read through the ack handle; the ack fields a nack does not have fail.
 * Public because the broker's mgram creator builds nacks from a template.
 */
public final class NackPayload extends Payload implements IAckHandle
{
    /**
     * The tracking number travels in 6 bytes, so the payload length is fixed.
     */
    public static final int NACK_PAYLOAD_LENGTH = 6;

    static final int s_nackMemSize = MemoryUtil.estimateBaseSize(NackPayload.class);

    private long m_trackingNum;

    /**
     * The serialized form, rewritten by every setter.
     */
    private byte[] m_payload = new byte[NACK_PAYLOAD_LENGTH];

    public NackPayload(Mgram m)
    {
        super(m);
    }

    protected void dump()
    {
        PrintStream log = SessionConfig.getLog();
        synchronized (log)
        {
            log.println("Nacked Tracking Number: " + m_trackingNum);
        }
    }

    public int length()
    {
        return NACK_PAYLOAD_LENGTH;
    }

    protected int memoryLength()
    {
        // The serialized array is a separate object, so its 6 bytes are added to the base size.
        return s_nackMemSize + NACK_PAYLOAD_LENGTH;
    }

    protected boolean isDirty()
    {
        // Every setter rewrites m_payload, so the serialized form is never stale.
        return false;
    }

    protected void initPayloadFromStream(InputStream is, StreamUtilCounter sc)
        throws IOException, EMgramFormatError
    {
        // The bytes read are kept as they are, so writeToStream sends back exactly what arrived.
        StreamUtil.readBytes(is, m_payload, 0, NACK_PAYLOAD_LENGTH);
        m_trackingNum = ArrayUtil.read6ByteLong(m_payload, 0);
    }

    /**
     * @return a copy of the serialized payload
     */
    public byte[] toByteArray()
    {
        byte[] result = new byte[NACK_PAYLOAD_LENGTH];
        System.arraycopy(m_payload, 0, result, 0, NACK_PAYLOAD_LENGTH);
        return result;
    }

    public Object clone(Mgram m) throws CloneNotSupportedException
    {
        NackPayload np = (NackPayload)super.clone(m);
        // The field copy would share m_payload with this payload; the clone gets its own array, so
        // setting its tracking number leaves this one unchanged.
        np.m_payload = toByteArray();
        return np;
    }

    public void writeToStream(OutputStream os) throws IOException
    {
        os.write(m_payload);
    }

    public long getTrackingNumber()
    {
        return m_trackingNum;
    }

    public void setTrackingNumber(long n)
    {
        m_trackingNum = n;
        // The field and the serialized form are kept in step here.
        setTrackingNumber(n, m_payload);
    }

    /**
     * Writes the tracking number into a serialized nack payload (a template copy).
     */
    public static void setTrackingNumber(long n, byte[] buf)
    {
        // buf must hold at least 6 bytes; the number goes at offset 0.
        ArrayUtil.write6ByteLong(buf, 0, n);
    }

    public boolean isSubjectAck()
    {
        return false;
    }

    /*
     * A nack carries no client ID, error or subject tracking.
     */

    public long getClientID()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setClientID(long id)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public short getErr()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setErr(short err)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public short getSubjectTracking()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setSubjectTracking(short subjectTracking)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    IAckHandle getAckHandle()
    {
        return this;
    }
}
