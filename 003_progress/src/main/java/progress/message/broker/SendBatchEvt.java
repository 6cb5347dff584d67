/*
 * An event that holds one batch send: the map, batch id, message protection and proxy recipient
 * table given to the constructor. When flushed, it passes all four unchanged to the message
 * processor's sendBatchInternal.
 */
package progress.message.broker;

import java.util.HashMap;

import progress.message.util.LongHashTable;
import progress.message.zclient.IMessageProtection;

public class SendBatchEvt extends NonLoggableEvt
{
    private HashMap m_ccs;
    private long m_batchId;
    private IMessageProtection m_mp;
    private LongHashTable m_proxyLBSRecipsTable;
    
    public SendBatchEvt(HashMap ccs, 
                        long batchId,
                        IMessageProtection mp,
                        LongHashTable proxyLBSRecipsTable)
    {
        m_ccs = ccs;
        m_batchId = batchId;
        m_mp = mp;
        m_proxyLBSRecipsTable = proxyLBSRecipsTable;
    }
    
    protected int memSizeBody()
    {
        // Four per map entry plus a fixed 8; a map of 3 entries gives 3 * 4 + 8 = 20.
        return ((m_ccs.size() * 4) + 8);
    }
    
    public boolean utilizeActionProcessor()
    {
        return true;
    }

    protected void onFlush()
    {
        AgentRegistrar.getAgentRegistrar().getMsgProc().sendBatchInternal(m_ccs, m_batchId, m_mp, m_proxyLBSRecipsTable);
    }
}
