/*
 * Runs queued IPostponedOperation objects in order on one background worker thread, handing each
 * to the MsgSaver given at construction. performPostponedOperation appends to a FIFO and starts
 * the worker if none is running. The worker takes items through getNextOp and exits when a wait of
 * up to IDLE_TIMEOUT ms (300000, five minutes) ends with the queue still empty; the next enqueue
 * starts a new worker. Operations whose id is not -1 are also indexed by id, so cancel can pull
 * them out of the queue and post-process them on the caller's thread. flush enqueues a marker and
 * blocks until that marker's preProcess runs. All shared state is guarded by this object's
 * monitor.
 */
package progress.message.broker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import progress.message.util.LinkedList;
import progress.message.util.ListNode;
import progress.message.zclient.DebugObject;

public class PostponedMsgSaver extends DebugObject implements Runnable
{
  private MsgSaver m_msgSaver = null;
  /**
   * Queue nodes returned by append are what m_idToOplist stores, which lets cancel remove queued
   * entries by node rather than by searching.
   */
  private LinkedList m_ops = new LinkedList(); // a queue
  /**
   * Each list holds the queue nodes of one id in enqueue order. Because the queue is FIFO, the
   * node dequeued for an id is always that list's first entry, which getNextOp relies on when it
   * removes index 0.
   */
  private HashMap m_idToOplist = new HashMap(); // map the IPostponedOperations by id
  /**
   * Flush markers whose callers are still waiting; shutdown notifies each one so its waiter wakes
   * and rechecks m_isShutdown.
   */
  private ArrayList m_flushOps = new ArrayList(); // flush markers with waiting callers
  /**
   * Number of queued operations that carry an id. It rises on enqueue and falls on dequeue and
   * cancel, so it matches the total size of the lists in m_idToOplist.
   */
  private int m_count = 0;

  /**
   * Set when a worker is started and cleared when that worker reports it is exiting;
   * checkStartThread starts a new worker only while it is false.
   */
  private boolean m_isRunning = false;
  /**
   * Volatile because the worker and flush waiters read it between or outside synchronized blocks.
   */
  private volatile boolean m_isShutdown = false;

  private Thread m_postponedMsgSaverThread = null;
  /**
   * Gives each restarted worker, for example after an idle exit, a new thread name.
   */
  private int m_threadCount;
  
  // stop the thread after being idle for this many millis
  private static final int IDLE_TIMEOUT = 300000;

  public PostponedMsgSaver(MsgSaver msgSaver)
  {
    super("PostponedMsgSaver");
  
    m_msgSaver = msgSaver;
  }

  /**
   * The loop stops on broker exit, interrupt, shutdown, or a null from getNextOp. A
   * RuntimeException from one operation is printed and the loop goes on, while an
   * InterruptedException from getNextOp, raised when shutdown interrupts a waiting worker, ends
   * the thread.
   */
  public void run()
  {
    long numOps = 0;

    try
    {
      if (DEBUG) debug("Thread starting " +
                       Thread.currentThread().getName());

      for(;;)
      {
        // exit when the broker or this saver is shutting down,
        // or when the thread has been interrupted

        if (Broker.exiting || Thread.currentThread().isInterrupted()
            || m_isShutdown)
        {
          break;
        }

        IPostponedOperation op = getNextOp();
        if (op == null)
        {
          // idle timeout or shutdown
          break;
        }

        try
        {
          m_msgSaver.performPostponedOperation(op);
        }
        catch(RuntimeException e)
        {
          e.printStackTrace();
        }
        numOps++;

        if (DEBUG)
        {
          if (numOps % 100 == 0)
          {
            debug("run: numOps= " + numOps + " " +
                  Thread.currentThread().getName());
          }
        }

      } // for, infinite

    }
    catch(InterruptedException e)
    {
      return;
    }
    catch(RuntimeException e)
    {
      return;
    }
    finally
    {
      if (DEBUG) debug("run: Exiting PostponedMsgSaver; numOps= " + numOps +
                       " thread= " + Thread.currentThread().getName());
      // Runs on every exit path, so the running flag is released even when the loop ends by
      // exception.
      threadExiting(Thread.currentThread());
    }
    
  }

  /**
   * Callers hold this monitor, so the flag check, the start and the flag update happen as one
   * step.
   */
  public synchronized void checkStartThread()
  {
    if (!m_isRunning && !Broker.exiting && !m_isShutdown)
    {
      m_threadCount++;
      m_postponedMsgSaverThread = 
              new Thread(this, "Postponed Message Saver " +
                         m_threadCount);
      m_postponedMsgSaverThread.start();

      m_isRunning = true;
      if (DEBUG)
      {
        debug("checkStartThread: Started thread " +
              m_postponedMsgSaverThread.getName());
      }
    }
  }
    
  /**
   * The flag is set before any wake-up so each woken thread sees it. Each waiting flush caller is
   * notified on its own marker's monitor, and the worker is interrupted so a worker blocked in
   * wait leaves with InterruptedException.
   */
  public synchronized void shutdown()
  {
    m_isShutdown = true;

    for (Iterator it = m_flushOps.iterator(); it.hasNext(); )
    {
      Object fop = it.next();
      synchronized(fop)
      {
        fop.notifyAll();
      }
    }

    if (m_isRunning && m_postponedMsgSaverThread.isAlive())
    {
      m_postponedMsgSaverThread.interrupt();
    }
  }
    
  /**
   * When the id is not -1 the new queue node is also recorded under that id. notifyAll wakes a
   * worker waiting in getNextOp. During shutdown or broker exit the operation is not queued at
   * all.
   */
  public synchronized void performPostponedOperation(IPostponedOperation op)
  {
    if (!m_isShutdown && !Broker.exiting)
    {
      ListNode node = m_ops.append(op);
      long id = op.getId();
      if (id != -1)
      {
        Long ID = new Long(id);
        ArrayList list = (ArrayList)m_idToOplist.get(ID);
        if (list == null)
        {
          list = new ArrayList();
          m_idToOplist.put(ID, list);
        }
        list.add(node);
        m_count++;
      }
      checkStartThread();

      notifyAll();
    }
  }
  
  /**
   * Queue removal happens under this monitor, but postProcess runs after the lock is released. For
   * example, with A (id 5), B (id 7) and C (id 5) queued, the map holds 5 -> [A, C] and 7 -> [B]
   * and m_count is 3; cancel(5) removes A and C from the queue, leaves m_count at 1, then
   * post-processes A and then C. An id with nothing queued does nothing.
   */
  public void cancel(long id) throws InterruptedException
  {
    Long ID = new Long(id);
    ArrayList canceledOpList = null;

    synchronized(this)
    {
      canceledOpList = (ArrayList)m_idToOplist.get(ID);
      if (canceledOpList != null)
      {
        // Find the messages in canceledOpList in the queue and
        // remove them from the queue.

        int size = canceledOpList.size();
        m_count -= size;
        m_idToOplist.remove(ID);
        ListNode node;

        for(Iterator it = canceledOpList.iterator(); it.hasNext(); )
        {
          node = (ListNode)it.next();
          m_ops.remove(node);
        }
        if (DEBUG) debug("cancel: canceled " + size + " ID= " + ID +
                         " totalOps= " + m_ops.count());
      }
    }

    if (canceledOpList != null)
    {
      // so, now that we've removed canceledOpList from the queue,
      // we have to process each message in the list now. Loop, and
      // process all the messages in the canceledOpList...

      while(!canceledOpList.isEmpty())
      {
        ListNode node = (ListNode)canceledOpList.remove(0);
        IPostponedOperation op = (IPostponedOperation)node.obj;
        op.postProcess();
      }
    }
  }

  /**
   * Returns at once when no worker is running. Otherwise it queues a marker while still holding
   * this monitor, which is reentrant. It then waits on the marker outside this monitor so the
   * worker can keep dequeuing. Waiting stops when the marker completes, or on broker exit,
   * shutdown or interrupt; an InterruptedException from wait propagates to the caller.
   */
  public void flush() throws InterruptedException
  {
    PostponedMsgFlushOp op = null;

    synchronized (this)
    {
      if (!m_isRunning)
      {
        // this is OK, we don't need to bother
        return;
      }

      op = new PostponedMsgFlushOp();
      m_flushOps.add(op);
      performPostponedOperation(op);
    }

    if (DEBUG) debug("flush: Enqueued flush request");

    try
    {
      // The completion check and the wait use the marker's monitor, the same one preProcess uses
      // to set the flag and notify, so a completion that happens before the first wait is not
      // missed.
      synchronized(op)
      {
        while(!op.isCompleted() && !Broker.exiting && !m_isShutdown &&
              !Thread.currentThread().isInterrupted())
        {
          op.wait();

          if (m_isShutdown)
          {
            break;
          }
        }
      }
    }
    finally
    {
      // The marker leaves m_flushOps on every exit, including an InterruptedException, so shutdown
      // stops notifying it.
      synchronized(this)
      {
        m_flushOps.remove(op);
      }
    }

    if (DEBUG) debug("Flush completed");
  }

  /**
   * Only the thread currently recorded as the worker can clear the flag. A worker whose getNextOp
   * already reported its exit may reach its finally block after checkStartThread has started a
   * replacement; the identity check keeps that late call from clearing the new worker's flag.
   */
  private synchronized void threadExiting(Thread t)
  {
    if (m_isRunning && t != null && t == m_postponedMsgSaverThread)
    {
      m_isRunning = false;

      if (DEBUG) debug("threadExiting: " + t.getName());
    }
  }

  // Marker operation that signals when a flush has been reached
  final class PostponedMsgFlushOp implements IPostponedOperation
  {
    /**
     * Set by preProcess and read by isCompleted in flush, both under this marker's monitor.
     */
    boolean flushCompleted = false;

    PostponedMsgFlushOp()
    {
    }

    /**
     * This is the marker's only completion signal. getId returns -1, so the marker is never
     * indexed by id and cancel cannot remove it.
     */
    public void preProcess()
    {
      synchronized(this)
      {
        flushCompleted = true;
        notifyAll();
      }
    }

    public void postProcess()
    {
    }

    public boolean isPostProcessed()
    {
      return false;
    }

    public MsgSaverOp getOperation()
    {
      return null;
    }

    public long getId()
    {
      return -1;
    }

    public int memsize()
    {
      return 0;
    }

    boolean isCompleted()
    {
      return flushCompleted;
    }

    public String toString()
    {
      return "PostponedMsgFlushOp ";
    }
  }

  /**
   * A wait can end with the queue still empty, whether by timeout or by a notify such as the one
   * from shutdown. In that case the worker is marked exiting and null is returned. For a dequeued
   * operation with an id, the first node is dropped from that id's list, the map entry is removed
   * once the list is empty, and m_count is lowered.
   */
  private synchronized IPostponedOperation getNextOp() 
          throws InterruptedException
  {
    IPostponedOperation op;
    Thread caller = Thread.currentThread();
        
    while(m_ops.isEmpty() && !Broker.exiting &&
          !Thread.currentThread().isInterrupted() && !m_isShutdown)
    {
      wait(IDLE_TIMEOUT);
      if (m_ops.isEmpty())
      {
        threadExiting(caller);
        if (DEBUG) debug("getNextOp: PostponedMsgSaver timed out ");
        return null;
      }
    }

    // Rechecked after the loop because the loop can also end on these flags while operations are
    // still queued; those operations stay in the queue.
    if (Broker.exiting || Thread.currentThread().isInterrupted() 
            || m_isShutdown)
    {
      threadExiting(caller);
      return null;
    }
        
    op = (IPostponedOperation)m_ops.dequeue();
    // remove the ID->op list mapping
    long opid = op.getId();
    if (opid != -1)
    {
      Long ID = new Long(op.getId());
      ArrayList list = (ArrayList)m_idToOplist.get(ID);
      if (list != null)
      {
        if (!list.isEmpty())
        {
          list.remove(0);
          m_count--;
          if (list.isEmpty())
          {
            m_idToOplist.remove(ID);
          }
        }
        else
        {
          // op has no corresponding entries in the ID->op list mapping
          if (DEBUG)
          {
            debug("******** getNextOp: Removed op from m_ops; " +
                  "no corresponding op; id= " + ID);
          }
        }
      }
      else
      {
        // op is not in the ID->op list mapping
        if (DEBUG)
        {
          debug("******** getNextOp: Removed op from m_ops; " +
                "no corresponding id; id= " + ID);
        }
      }
    }

    return op;
  }
}
