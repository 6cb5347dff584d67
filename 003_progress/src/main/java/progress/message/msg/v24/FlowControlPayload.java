package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IFlowControlHandle;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;

/**
 * Flow Control Payload class for Z-Mgram.
 */

final class FlowControlPayload extends Payload implements IFlowControlHandle
{

    /**
     *  Length of this payload
     */
    private static final int FLOW_CONTROL_PAYLOAD_LEN = 1;

    /**
     * Priority. Is a write-able/read-able member.
     */
    private byte m_priority;

    /**
     * Constructor
     */
    public FlowControlPayload(Mgram zm)

    {
        super(zm);
    }

    /**
     * @param   inputstream
     * @throws EMgramFormatError 
     * @exception   IOException
     */
    @Override
    void initPayloadFromStream(InputStream inputstream) throws IOException, EMgramFormatError
    {
        // The payload is one byte, the minimum priority; a negative byte is kept as it is.
        m_priority = StreamUtil.readByte(inputstream);
    }

    /**
     * @retrun byte representation of this Payload
     */
    @Override
    byte[] toByteArray()
    {
        byte[] ba = new byte[FLOW_CONTROL_PAYLOAD_LEN];

        // This layout has to stay in step with writeToStream and FLOW_CONTROL_PAYLOAD_LEN.
        ba[0] = m_priority;

        return ba;
    }

    /**
     * Synchronize Payload
     */
    @Override
    void sync()
    {
        // Noop
    }

    /**
     * @param   os
     * @exception   IOException
     */
    @Override
    void writeToStream(OutputStream os)
        throws IOException
    {
        // OutputStream.write(int) writes only the low 8 bits, so exactly one byte is sent.
        os.write(m_priority);
    }

    /**
     * Get payload length
     *
     * @return  length of this payload
     */
    public int length()
    {
        return FLOW_CONTROL_PAYLOAD_LEN;
    }

    /**
     * Get minimum priority
     * @return    byte
     */
    public byte getMinPriority()
    {
        return m_priority;
    }

    /**
     * Set minimum priority
     * @param   priority
     */
    public void setMinPriority(byte priority)
    {
        m_priority = priority;
    }

    /**
     * Get Flow Control Handle
     * @return    IFlowControlHandle
     */
    public IFlowControlHandle getFlowControlHandle()
    {
        return this;
    }

} // FlowControlPayload
