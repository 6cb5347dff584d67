package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IErrorHandle;
import progress.message.util.ArrayUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;

/**
 * Error Payload class for Z-Mgram.
 */
final class ErrorPayload extends Payload implements IErrorHandle
{

    /**
     * Length of this payload
     */
    private static final int ERROR_PAYLOAD_LEN = 8; // 2 ints

    /**
     * Error Code
     */
    private int m_errCode;

    /** Error Info */
    private int m_errInfo;

    /**
     * Constructor
     */
    public ErrorPayload(Mgram zm)

    {
        super(zm);
    }

    @Override
    void initPayloadFromStream(InputStream inputstream) throws IOException,EMgramFormatError
    {
        // Fields are read in wire order: the error code and then the error info, each a 4-byte
        // int.
        m_errCode = StreamUtil.readInt(inputstream);

        m_errInfo = StreamUtil.readInt(inputstream);
    }

    @Override
    byte[] toByteArray()
    {
        // The layout is fixed at 8 bytes: the error code at offset 0 and the error info at offset
        // 4, matching writeToStream.
        byte[] errorBytes = new byte[ERROR_PAYLOAD_LEN];

        ArrayUtil.writeInt(errorBytes, 0, m_errCode);

        ArrayUtil.writeInt(errorBytes, 4, m_errInfo);

        return errorBytes;
    }

    /**
     * Nothing is derived from other state, so there is nothing to sync.
     */
    @Override
    void sync()
    {
        // Noop
    }

    /**
     * @param   outputstream
     * @exception   IOException
     */
    void writeToStream(OutputStream outputstream)
        throws IOException
    {
        // The write order must match initPayloadFromStream and toByteArray.
        StreamUtil.writeInt(m_errCode, outputstream);

        StreamUtil.writeInt(m_errInfo, outputstream);
    }

    /**
     * Get payload length
     *
     * @return  length of this payload
     */
    public int length()
    {
        return ERROR_PAYLOAD_LEN;
    }

    /**
     * Set the error information
     * @param   err error info
     */
    public void setErrInfo(int err)
    {
        m_errInfo = err;
    }

    /**
     * Get the error information
     */
    public int getErrInfo()
    {
        return m_errInfo;
    }

    /**
     * Set the error code
     * @param   err error code
     */
    public void setErrCode(int err)
    {
        m_errCode = err;
    }

    /**
     * Get the error code
     */
    public int getErrCode()
    {
        return m_errCode;
    }

    /**
     * Get Error Handle
     * @return    IErrorHandle
     */
    public IErrorHandle getErrorHandle()
    {
        // The payload is its own error handle, so changes through the handle go straight to the
        // fields that get written.
        return this;
    }

} // ErrorPayload
