package progress.message.broker;

import java.util.ArrayList;

import progress.message.gr.RemoteBrokerHelper;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;
import progress.message.zclient.FastVector;

/**
 * Owns the pool of threads that serve queues with pending dispatch requests, plus single threads
 * for the routing queue and the delayed delivery queue.
 */
class AgentQueueDispatcher extends DebugObject
{

  /**
   * Drains the routing queue whenever routedMessageEnqueued wakes it, then wakes the remote broker
   * connect thread.
   */
  class RoutingDispatchThread extends DebugThread
  {

    RoutingDispatchThread()
    {
      super("RoutingDispatchThread");
    }

    public void threadMain() throws InterruptedException
    {
      int                 dispatched  = 0;
      RemoteBrokerHelper  rbHelper    = null;

      try
      {
        while (!Broker.exiting && !isShuttingDown())
        {
          synchronized (m_rqSyncObj)
          {
            if (DEBUG)
            {
              debug("AgentQueueDispatcher$RoutingDispatchThread.threadMain: grabbed lock on m_routingQ, at time = " + System.currentTimeMillis());
            }

            // The loop guards against spurious wakeups; when the broker exits it is left even if
            // the queue is empty.
            while (m_routingQ.getEnqueuedCount() == 0 && !Broker.exiting)
            {
              if (DEBUG)
              {
                debug("AgentQueueDispatcher$RoutingDispatchThread.threadMain: Going idle, waiting on m_routingQ, time = " + System.currentTimeMillis() + "...");
              }

              m_rqSyncObj.wait();

              if (DEBUG)
              {
                debug("AgentQueueDispatcher$RoutingDispatchThread.threadMain: Notified on m_routingQ, time = " + System.currentTimeMillis());
              }
            }
          }

          dispatched = 0;

          // make sure we're dispatching queued messages while
          // holding the lock on m_routingQ.  this will ensure 
          // that messages will be dispatched in order.
          synchronized(m_routingQ)
          {
            while (m_routingQ.getEnqueuedCount() > 0)
            {
              // Each call dispatches at the routing queue's own choice of client; an interrupt
              // between calls ends the thread at once.
              m_routingQ.dispatch(0L, 0, false);

              // check to see if this thread is being
              // interrupted during a blocking method
              // invocation.  If so, return so that
              // we don't execute any more code.
              if(Thread.currentThread().isInterrupted())
              {
                return;
              }

              dispatched++;

              if (DEBUG)
              {
                debug("AgentQueueDispatcher$RoutingDispatchThread.threadMain: # of messages successfully dispatched = " + dispatched);
              }
            }
          }

          rbHelper = s_queproc.getRemoteBrokerHelper();

          if (rbHelper != null)
          {
            rbHelper.wakeUpConnectThread();
          }

          if(DEBUG)
          {
            debug("AgentQueueDispatcher$RoutingDispatchThread.threadMain: releasing the lock on m_routingQ, time = " + System.currentTimeMillis());
          }

        }
      }

      catch (InterruptedException ie)
      {
        // An interrupt during broker exit is a normal stop; at any other time it is rethrown.
        if(Broker.exiting)
        {
          return;
        }
        else
        {
          throw ie;
        }
      }

      finally
      {
        if(DEBUG) debug("AgentQueueDispatch$DispatchThread.threadMain: broker exiting = " + Broker.exiting);
      }
    }
  }

  class DispatchThread extends DebugThread
  {

    DispatchThread()
    {
      super("DispatchThread " + (++s_count));
    }

    public void threadMain() throws InterruptedException
    {
      try
      {
        while (!Broker.exiting && !isShuttingDown())
        {
          // loop until there is something to do
          IAgentQueue iaq = null;

          synchronized (m_dispatchListSync)
          {
            // Waits without a timeout, so a thread idles until addQueueToDispatchList notifies it.
            while (m_dispatchList.isEmpty())
            {
              // wait until someone adds a queue to the queue
              // list.  Note that we wait on the object rather
              // than specifying a timeout value.
              m_dispatchListSync.wait();
            }

            // Each queue is taken by exactly one thread, so one queue's requests are never
            // processed by two threads at once.
            iaq = (IAgentQueue) m_dispatchList.remove(0);
          }

          iaq.processDispatchRequests();
        }
      }

      catch (InterruptedException ie)
      {
        if (Broker.exiting)
        {
          return;
        }
        else
          throw ie;
      }

      catch (EAssertFailure eaf)
      {

        // an assert failure while the broker is exiting is
        // not reported as a problem condition - suppress it (debug)
        if (!Broker.exiting)
        {
          throw eaf;
        }
        else if (DEBUG)
        {
          debug("************Broker exiting; Suppressing AssertFailure in " + Thread.currentThread().getName());
          eaf.printStackTrace();
        }

        return;
      }

      finally
      {
        if(DEBUG) debug("AgentQueueDispatch$DispatchThread.threadMain: broker exiting = " + Broker.exiting);
      }

    }
  }

  private FastVector m_dispatchers = new FastVector();
  private RoutingDispatchThread m_rdt = null;
  private boolean m_rdtStarted = false;
  private AgentRoutingQueue m_routingQ = null;
  private Object m_rqSyncObj;

  private DelayedDeliveryDispatchThread m_ddqThread = null;
  private boolean m_ddqStarted = false;

  private static volatile AgentQueueProcessor s_queproc = null;
  private static Object QUEPROC_LOCK_OBJ = new Object();

  AgentQueueDispatcher()
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "AgentQueueDispatcher" : null);

    // Double-checked lookup; s_queproc is volatile, so the instance is seen fully built and is
    // shared by all dispatchers.
    if(s_queproc == null)
    {
      synchronized(QUEPROC_LOCK_OBJ)
      {
        if(s_queproc == null)
        {
          s_queproc = AgentRegistrar.getAgentRegistrar().getQueueProc();
        }
      }
    }

    m_routingQ = s_queproc.getRoutingQueue();
    m_rqSyncObj = new Object();
  }

  synchronized void start()
  {

    // start the correct # of threads
    for (int i = 0; i < Config.QUEUE_DELIVERY_THREADS; i++)
    {
      DispatchThread dt = new DispatchThread();
      m_dispatchers.addElement(dt);
      dt.start();
    }
  }
  
  synchronized void startRoutingThread()
  {
    // the routing queue may not have existed when the
    // dispatcher was constructed; if so, look it up in
    // the queue processor again.
    if (m_routingQ == null)
    {
      m_routingQ = s_queproc.getRoutingQueue();
    }

    if (DEBUG)
    {
      debug("startRoutingThread: routing enabled, routing queue = " + m_routingQ);
    }

    // if routing queue was created, can start thread
    if (!m_rdtStarted && m_routingQ != null)
    {
      m_rdt = new RoutingDispatchThread();
      m_rdt.start();
      m_rdtStarted = true;
    }

    if (DEBUG)
    {
      debug("startRoutingThread: routing enabled, routing dispatcher thread started = " + m_rdtStarted);
    }
  }
  
  synchronized void startDelayedDeliveryThread()
  {
    // look up the delayed delivery queue in the queue processor;
    // it may or may not have been created yet.
    AgentDelayedDeliveryQueue m_delayedDeliveryQ = s_queproc.getDelayedDeliveryQueue();

    if (DEBUG)
    {
      debug("startDelayedDeliveryThread: delayed delivery enabled, queue = " + m_delayedDeliveryQ);
    }

    // if delayed delivery queue was created, can start thread
    if (!m_ddqStarted && m_delayedDeliveryQ != null)
    {
      m_ddqThread = new DelayedDeliveryDispatchThread(m_delayedDeliveryQ);
      m_ddqThread.start();
      m_ddqStarted = true;
    }

    if (DEBUG)
    {
      debug("startDelayedDeliveryThread: delayed delivery enabled, delayed delivery dispatcher thread started = " + m_ddqStarted);
    }
  }

  synchronized void shutdown()
  {
    RemoteBrokerHelper rbHelper = null;

    // Remote broker threads are stopped before the routing thread, since the routing thread wakes
    // their connect thread.
    if (m_rdtStarted && m_routingQ != null)
    {
      rbHelper = s_queproc.getRemoteBrokerHelper();

      if (rbHelper != null)
      {
        rbHelper.stopThreads();
      }

      if (m_rdt != null)
      {
        m_rdt.shutdown();
      }
    }
    if (m_ddqStarted && m_ddqThread != null)
    {
      m_ddqThread.shutdown();
    }

    // shutdown the threads
    DispatchThread dt = null;
    // Works on a snapshot of the pool, so threads are shut down from a fixed list.
    Object[] dispatchers = m_dispatchers.toArray();

    // shutdown the threads
    for (int i = 0; i < dispatchers.length; i++)
    {
      dt = (DispatchThread) dispatchers[i];
      if (dt != null)
      {
        dt.shutdown();
      }
    }
  }

  synchronized void routedMessageEnqueued()
  {
    if (m_routingQ != null)
    {
      // Notifies on m_rqSyncObj, the monitor the routing thread waits on; m_routingQ is only held
      // while it drains.
      synchronized (m_rqSyncObj)
      {
        m_rqSyncObj.notifyAll();
      }
    }
  }

  private final ArrayList m_dispatchList = new ArrayList();
  private final Object m_dispatchListSync = new Object();

  final void addQueueToDispatchList(IAgentQueue iaq)
  {
    synchronized (m_dispatchListSync)
    {
      // A queue may be added more than once; each entry leads to one more processDispatchRequests
      // call.
      m_dispatchList.add(iaq);
      m_dispatchListSync.notifyAll();
    }
  }

  final boolean removeQueueFromDispatchList(IAgentQueue iaq)
  {
    boolean remove = false;
    synchronized (m_dispatchListSync)
    {
      // Removes only the first matching entry and reports whether one was found.
      remove = m_dispatchList.remove(iaq);
    }
    return remove;
  }

  /**
   * Numbers DispatchThread names; it is incremented without a lock, so names can repeat if several
   * are built at once.
   */
  private static int s_count = 0; // static for all
                                 // DispatchThreads

}
