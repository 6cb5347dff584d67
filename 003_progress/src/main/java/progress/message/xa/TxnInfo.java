package progress.message.xa;

/**
 * A prepared global transaction as the broker reports it to a client during
 * XA recovery: the xid with the broker's transaction id and state.
 */
public class TxnInfo extends XidImpl
{
    private static final long serialVersionUID = 1L;

    private int m_tid;
    private short m_status;

    public TxnInfo(int tid, XidImpl xid, short status) {
        // Equality and hash come from XidImpl alone, so tid and status play no part when a TxnInfo
        // is used as a key.
        super(xid);
        m_tid = tid;
        m_status = status;
    }

    /**
     * @return the broker's transaction id
     */
    public int getTid() {
        return m_tid;
    }

    /**
     * @return the transaction's state in the broker
     */
    public short getStatus() {
        return m_status;
    }

    public String toString() {
        return super.toString() + "[tid=" + m_tid + ",status=" + m_status + "]";
    }
}
