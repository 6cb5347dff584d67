/*
 * Background loop that drains the delayed delivery queue. While nothing is enqueued it waits on
 * the queue's dispatch lock until notified, then calls dispatch and pauses for the configured
 * interval before checking again. The loop ends when the broker is exiting or the thread is
 * shutting down.
 */
package progress.message.broker;

import progress.message.zclient.DebugThread;

//
// Periodically dispatch messages from the delayed delivery queue
//
class DelayedDeliveryDispatchThread extends DebugThread
{
  private final AgentDelayedDeliveryQueue m_delayedDeliveryQ;

  DelayedDeliveryDispatchThread(AgentDelayedDeliveryQueue delayedDeliveryQ)
  {
    super("DelayedDeliveryDispatchThread");
    m_delayedDeliveryQ = delayedDeliveryQ;
  }

  public void threadMain() throws InterruptedException
  {
    try
    {
      while (!Broker.exiting && !isShuttingDown())
      {
        synchronized (m_delayedDeliveryQ.m_dispatchLock)
        {
          while (m_delayedDeliveryQ.getTotalEnqueued() == 0 &&
                 !Broker.exiting)
          {
	    if(DEBUG) debug("no messages found in SonicMQ.delayedDeliveryQueue, waiting...");
            m_delayedDeliveryQ.m_dispatchLock.wait();
          }
        }

	if(DEBUG) debug("dispatching messages to ultimate delivery destination...");
        int dispatched = 
	    m_delayedDeliveryQ.dispatch(0, 0, false);
	
	if(DEBUG)
	{
	  debug("# of delayed messages dispatched = "+dispatched);
	  debug("sleeping for "+Config.DELAYED_DELIVERY_INTERVAL+"ms");
	}
	
        Thread.sleep(Config.DELAYED_DELIVERY_INTERVAL);
      }
    }
    catch (InterruptedException ie)
    {
      // An interrupt during exit is the expected way to stop this thread and is swallowed; any
      // other interrupt is passed on to the caller.
      if (!Broker.exiting)
        throw ie;
    }
    finally 
    {
      if(DEBUG) debug("broker exiting = " + Broker.exiting);
    }
  }
}
