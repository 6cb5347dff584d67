package progress.message.broker;

import progress.message.msg.IMgram;

/**
 * Asynchronous transaction operation carrying a request message.
 */
class TxnRequestOp
    extends TxnAsyncOp
{
    private IMgram m_request;

    TxnRequestOp(IMgram request, short opcode)
    {
        // No value is passed for the base class's first argument, only the request's opcode.
        super(null, opcode);
        m_request = request;
    }

    /**
     * Gets the request message of this operation
     */
    IMgram getRequest()
    {
        return m_request;
    }
}
