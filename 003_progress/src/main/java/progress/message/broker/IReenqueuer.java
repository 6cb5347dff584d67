/*
 * Receives notice of reenqueues on an agent queue, along with nacks whose flow should clear, a
 * redelivered flag and an in-doubt log event, and flushes pending reenqueues.
 */
package progress.message.broker;

import java.util.List;

public interface IReenqueuer
{
    public void notifyReenqueue(IAgentQueue agentQ,
                                List nacksToClearFlow,
                                boolean isRedelivered,
                                InDoubtQMsgReenqueueEvt evt);

    public void flushReenqueues();
}
