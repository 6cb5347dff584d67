/*
 * Pairs a transaction with a short operation code and a completion flag that starts false;
 * setCompleted sets the flag, and nothing clears it again.
 */
package progress.message.broker;

class TxnAsyncOp {
    private short m_opcode;
    private Transaction m_txn;
    private boolean m_done;

    TxnAsyncOp(Transaction txn, short opcode) {
        m_txn = txn;
        m_opcode = opcode;
        m_done = false;
    }

    short getOpcode() {
        return m_opcode;
    }

    Transaction getTxn() {
        return m_txn;
    }

    void setCompleted() {
        m_done = true;
    }

    boolean isCompleted() {
        return m_done;
    }
}
