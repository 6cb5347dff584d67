package progress.message.msg.v24;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IAckHandle;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.prAccessor;

/**
 * Ack Payload class for Z-Mgram (types 3 and 14).
 *
 * <pre>
 * Guaranteed tracking number   6   only if the Z-Mgram is guaranteed
 * Transaction id               4   only if the Z-Mgram has a transaction
 * Tracking number              6
 * Error code                   2
 * Client id                    8
 * </pre>
 */
final class AckPayload extends Payload implements IAckHandle
{
    /** length of the fixed part that follows the optional fields */
    private static final int ACK_BODY_LENGTH = 16;

    /**
     * Stays -1 until set; it is read and written only for guaranteed mgrams.
     */
    private long m_guarTrackingNum = -1;
    private int m_txnId;
    private long m_trackingNum;
    private short m_err;
    private long m_clientID;

    /** Constructor */
    public AckPayload(Mgram zm)
    {
        super(zm);
    }

    void initPayloadFromStream(InputStream is)
        throws IOException, EMgramFormatError
    {
        // The optional fields come first and depend on the mgram's guaranteed and transaction
        // flags, so those flags must be set before reading.
        if (m_mgram.isGuarenteed())
            m_guarTrackingNum = StreamUtil.read6ByteLong(is);
        if (m_mgram.hasTxn())
            m_txnId = StreamUtil.readInt(is);
        // The fixed 16 bytes are laid out as follows: tracking number, 6 bytes at offset 0; error,
        // 2 bytes at offset 6; client id, 8 bytes at offset 8.
        byte[] body = new byte[ACK_BODY_LENGTH];
        StreamUtil.readBytes(is, body, 0, ACK_BODY_LENGTH);
        m_trackingNum = ArrayUtil.read6ByteLong(body, 0);
        m_err = ArrayUtil.readShort(body, 6);
        m_clientID = ArrayUtil.readLong(body, 8);
    }

    void writeToStream(OutputStream os) throws IOException
    {
        // This must keep the same order and conditions as initPayloadFromStream, or the two sides
        // misread each other.
        if (m_mgram.isGuarenteed())
            StreamUtil.write6ByteLong(m_guarTrackingNum, os);
        if (m_mgram.hasTxn())
            StreamUtil.writeInt(m_txnId, os);
        byte[] body = new byte[ACK_BODY_LENGTH];
        ArrayUtil.write6ByteLong(body, 0, m_trackingNum);
        ArrayUtil.writeShort(body, 6, m_err);
        ArrayUtil.writeLong(body, 8, m_clientID);
        os.write(body);
    }

    byte[] toByteArray()
    {
        // The buffer is sized with length(), so it does not need to grow.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(length());
        try
        {
            writeToStream(bos);
        }
        catch (IOException e)
        {
            // a byte array stream does not fail
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    int length()
    {
        // For example, a guaranteed ack with a transaction is 6 + 4 + 16 = 26 bytes; with neither
        // flag it is 16 bytes.
        return (m_mgram.isGuarenteed() ? 6 : 0) + (m_mgram.hasTxn() ? 4 : 0) + ACK_BODY_LENGTH;
    }

    /**
     * The fields are written directly, so there is nothing to synchronize.
     */
    void sync()
    {
    }

    void setGuarenteed(long tracking)
    {
        m_guarTrackingNum = tracking;
    }

    long getGuarenteedTrackingNum()
    {
        return m_guarTrackingNum;
    }

    void setTxn(int tid)
    {
        m_txnId = tid;
    }

    int getTxnId()
    {
        return m_txnId;
    }

    IAckHandle getAckHandle()
    {
        return this;
    }

    public long getTrackingNumber()
    {
        return m_trackingNum;
    }

    public void setTrackingNumber(long trackingNumber)
    {
        m_trackingNum = trackingNumber;
    }

    public short getErr()
    {
        return m_err;
    }

    public void setErr(short err)
    {
        m_err = err;
    }

    public long getClientID()
    {
        return m_clientID;
    }

    public void setClientID(long clientID)
    {
        m_clientID = clientID;
    }

    /**
     * Version 24 acks do not acknowledge single subjects of a message.
     */
    public boolean isSubjectAck()
    {
        return false;
    }

    public short getSubjectTracking()
    {
        // isSubjectAck is always false here, so both subject tracking calls always throw.
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setSubjectTracking(short subjectTracking)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
}
