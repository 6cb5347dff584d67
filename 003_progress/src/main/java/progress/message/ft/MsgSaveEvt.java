package progress.message.ft;

import progress.message.broker.NonLoggableEvt;
import progress.message.broker.RecoveryMgr;

/**
 * Broker redo component event.
 **/
public class MsgSaveEvt extends NonLoggableEvt
{
    /** ids of the recipient destinations */
    private long[] m_recipientIds;
    
    /**
     * Set only by the single-id constructor; redo uses it only when m_recipientIds is null.
     */
    private long m_recipientId;
    
    private long m_tracking;
    
    public MsgSaveEvt(long tracking, long[] ids)
    {
        m_recipientIds = ids;
        m_tracking = tracking;
    }
    
    public MsgSaveEvt(long tracking, long id)
    {
        m_recipientId = id;
        m_tracking = tracking;
    }

    @Override
    protected int memSizeBody()
    {
        // A fixed 20 bytes plus 8 per recipient id; 3 ids give 12 + 24 + 8 = 44.
        return 12 + (m_recipientIds == null ? 0 : m_recipientIds.length * 8) + 8;
    }

    /**
     * Implements the redo part of the recovery process.
     * Just forwards the redoMsgSave operation to the RecoveryMgr.
     *
     * @see progress.message.broker.NonLoggableEvt#redo(progress.message.broker.RecoveryMgr)
     */
    @Override
    public synchronized void redo(RecoveryMgr rm)
    {
        // A null array passed to the array constructor also lands here, with recipient id 0.
        if(m_recipientIds == null)
        {
            rm.redoMsgSave(m_tracking, m_recipientId);
        }
        else
        {
            rm.redoMsgSave(m_tracking, m_recipientIds);
        }
    }
}
