package progress.message.msg.v24;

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
 * Nack Payload class for Z-Mgram.
 */

final class NackPayload extends Payload implements IAckHandle{

    /**
     * The nack payload is just a 6-byte tracking number.
     */
    private static final int NACK_PAYLOAD_LENGTH = 6;

    /** Tracking Number */
    private long      m_trackingNum;

    private byte[]    m_payload ;

    /** Constructor */
    public NackPayload(Mgram zm)
    {   super(zm);
        m_payload = new byte[NACK_PAYLOAD_LENGTH];
    }


    /**
     * A NackPayload built for sending, not read from a stream, gets a zeroed m_payload from the
     * constructor; this replaces it with the bytes read from the stream.
     */
    void initPayloadFromStream(  InputStream inputstream)
        throws IOException,EMgramFormatError
    {
        m_payload = new byte[NACK_PAYLOAD_LENGTH];

        StreamUtil.readBytes(inputstream, m_payload, 0, NACK_PAYLOAD_LENGTH);
        // Decode the tracking number from the same bytes that are kept for writing back, so both
        // stay the same.
        m_trackingNum    = ArrayUtil.read6ByteLong(m_payload, 0);


    }

    /**
         * Convert Nack payload to byte array.
         *
         * @return   byte array for this nack payload.
         */
    byte[] toByteArray()
    {
        sync();
        byte[] ack = new byte[NACK_PAYLOAD_LENGTH];
        // Returns a copy, so callers cannot change the stored bytes; getRawPayload returns the
        // live array instead.
        System.arraycopy(m_payload, 0, ack, 0, NACK_PAYLOAD_LENGTH);


        return ack;
    }

    /**
     * Synchronize Nack Payload.
     */
    void sync()
    {
        // Noop
    }

    /**
        * get the raw payload bytes.
        *
        * @return   the raw byte array that represents the payload.
        */
    byte[] getRawPayload()
    {
        /* this is location where NACK payload sync occurs. */
        sync();
        return m_payload;
    }

    /**
         * Write Nack Payload to stream
         *
         * @exception   IOException
         */
    void writeToStream(OutputStream outputstream)
        throws IOException
    {
        // sync to ensure
        // updates to this payload are reflected, looking
        // from the bodies view.
        sync();

        // Writes the stored bytes, which always carry the latest setTrackingNumber value.
        outputstream.write (m_payload);
    }

    /**
         * setters for ACK message
         */
    public void setClientID(long clientId)
    {
        // Nacks carry only a tracking number; the client id, error and subject tracking accessors
        // always throw.
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    };

    /**
     * getter methods for ACK message
     */
    public long getClientID()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    };

    public void setErr(short err)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    };

    public short getErr()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    };

    public boolean isSubjectAck()
    {
        return false;
    }

    public short getSubjectTracking()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setSubjectTracking(short subjectTracking)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public long getTrackingNumber()
    {
        return m_trackingNum;
    };

    /**
         * @param   number  tracking number
         */
    public void setTrackingNumber(long number)
    {
        m_trackingNum = number;
        // Keep the raw bytes in step with the field, since serialization reads only m_payload;
        // values above 48 bits are cut down to 6 bytes.
        ArrayUtil.write6ByteLong(m_payload, 0, m_trackingNum);

    };

    /**
     * Get Ack Handle
     * @return    IAckHandle
     */
    public IAckHandle getAckHandle()
    {
        return this;
    }

    /**
     * The nack payload is always NACK_PAYLOAD_LENGTH bytes.
     */
    int length()
    {
        return NACK_PAYLOAD_LENGTH;
    }

} // NackPayload
