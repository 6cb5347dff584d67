package progress.message.broker;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.notNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.List;
import org.junit.jupiter.api.Test;
import org.mockito.Answers;
import progress.message.msg.IMgram;

class QMsgStateMgrTest
{
    private static IMgram persistentMsg(long tracking, String queue)
    {
        IMgram m = mock(IMgram.class, Answers.RETURNS_DEEP_STUBS);
        when(m.getGuarenteedTrackingNum()).thenReturn(tracking);
        when(m.isJMSPersistent()).thenReturn(true);
        when(m.getBrokerHandle().getLocalQueueName()).thenReturn(queue);
        return m;
    }

    @Test
    void inDoubtMsgsRestoredPastADeletedQueueStillLogTheirReenqueue()
    {
        AgentRegistrar reg = mock(AgentRegistrar.class, Answers.RETURNS_DEEP_STUBS);
        IAgentQueue kept = mock(IAgentQueue.class);
        // "A" is grouped before "B"; "A" no longer exists
        when(reg.getQueueProc().getAgentQueue("A")).thenReturn(null);
        when(reg.getQueueProc().getAgentQueue("B")).thenReturn(kept);
        QMsgStateMgr mgr = new QMsgStateMgr(reg);
        QMsgStateMgr before = AgentQueueMsgTracker.s_qMsgStateMgr;
        AgentQueueMsgTracker.s_qMsgStateMgr = mgr;
        try {
            IReenqueuer reenqueuer = mock(IReenqueuer.class);
            mgr.restoreXOnceMsgsToQueues(List.of(persistentMsg(1, "A"), persistentMsg(2, "B")), true, reenqueuer);
            verify(reenqueuer).notifyReenqueue(eq(kept), any(), eq(true), notNull());
        } catch (EAsyncOpNotSupported e) {
            throw new AssertionError(e);
        } finally {
            AgentQueueMsgTracker.s_qMsgStateMgr = before;
        }
    }
}
