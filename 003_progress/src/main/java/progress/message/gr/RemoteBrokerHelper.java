/*
 * Keeps messages bound for other brokers moving: route picks a remote broker for each message and
 * sends it at once when allowed, otherwise parks it in that broker's pending queue and files a
 * connect request. RemoteBrokerConnectThread loops over node updates, connect requests and pending
 * queues, and gives each queue at most one asynchronous connect, dispatch, remove or reroute task
 * through AsyncTaskControl and the DRA thread pool. A failed attempt goes through prepareRetry
 * into the ineligible table, and RetryInfoThread moves it back into the connect requests once its
 * retry or pause interval has passed. ConnectThreadMonitor times threads that are inside a connect
 * call and logs or interrupts them when they run too long. The threads start only when the broker
 * state listener sees state 1, and stop through stopThreads; m_connectRequests is both a request
 * table and the monitor the connect thread waits on.
 */
package progress.message.gr;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpDirectDispatchThreadPool;
import com.bradetec.net.http.HttpRemoteBroker;
import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.util.WSAClusteringHelper;
import com.bradetec.wsp.OperationContextManager;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.AgentRoutingQueue;
import progress.message.broker.Broker;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.Config;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.IStateListener;
import progress.message.broker.PendingQueue;
import progress.message.broker.PublishLimiterNotify;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticClient;
import progress.message.client.EInterrupted;
import progress.message.client.EUserAlreadyConnected;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;
import progress.message.zclient.SessionConfig;

@SuppressWarnings({"deprecation","serial"})
public class RemoteBrokerHelper extends DebugObject implements IStateListener
{
	  // Taken from the registrar singleton in the constructor; the reg argument passed to the
	  // constructor is not stored.
	  private AgentRegistrar			m_reg = null;
	  private RouterManager				m_rtmgr = null;
	  private RouteForwarder			m_rtf = null;

	  // Brokers waiting for a connect task, each with its retry state. The table is also the
	  // monitor that the connect thread waits on and that wakeUpConnectThread notifies, and route
	  // and checkOkToSend hold it while deciding between sending and queueing.
	  private Hashtable<IRemoteBroker, RetryElem>		m_connectRequests                  = null;
	  // Brokers sitting out a retry or pause interval, keyed like m_connectRequests.
	  // RetryInfoThread waits on this table while it is empty, so every put here is followed by
	  // notifyAll.
	  private Hashtable<IRemoteBroker, RetryElem>		m_ineligibleRetryRequests          = null;
	  // Maps a destination node name to the old node name whose pending queues must be rerouted;
	  // selfNotify stores a node under its own name. The connect thread removes an entry once its
	  // reroute task is submitted or no queue matches.
	  private Hashtable<String, String>				m_nodeUpdates                      = null;

	  private RemoteBrokerConnectThread m_connectThread = null;
	  private ConnectThreadMonitor      m_monitorThread = null;
	  
      // Passed to every isOkToSend and checkDeletePendingIfEmpty call; it is built over
      // m_connectRequests in the constructor.
      private PublishLimiterNotify   	    m_notifyLimiter;


	  // The list is its own lock; adding or removing also tells the HTTP dispatch pool, inside the
	  // same lock, so the two stay in step.
	  private ArrayList<HttpRemoteBroker> m_httpRemoteBrokers = null; 
	  public ArrayList<HttpRemoteBroker> getHttpRemoteBrokers(){return m_httpRemoteBrokers;}
	  // m_httpDispatchThreadPool is only created in RBHActive when HTTP direct routing is enabled,
	  // so this and removeHttpRemoteBroker need that to have happened first.
	  void addHttpRemoteBroker(HttpRemoteBroker hrb){
		  synchronized(m_httpRemoteBrokers) {
			  m_httpRemoteBrokers.add(hrb);
			  m_httpDispatchThreadPool.onHttpRemoteBrokerAdd(hrb);
		  }
	  }
	  void removeHttpRemoteBroker(HttpRemoteBroker hrb){
		  synchronized(m_httpRemoteBrokers) {
			  m_httpRemoteBrokers.remove(hrb);
			  m_httpDispatchThreadPool.onHttpRemoteBrokerRemove(hrb);
		  }
		  // The broker is disconnected only after it has left the list and the pool, and outside
		  // the list lock.
		  hrb.disconnect(-1);
	  }

	  // Set once RBHActive has started the threads, so a second active-state notification does
	  // nothing.
	  private boolean					m_isActive                         = false;

	   ConnectThreadMonitor getConnectThreadMonitor() {
	    return m_monitorThread;
	  }

	  private RetryInfoThread			m_retryInfoThread                  = null;

	  // Set by stopThreads and cleared by RBHActive. While it is set, an EInterrupted connect
	  // failure in handleUnregisteredRB is rethrown as InterruptedException instead of scheduling
	  // another retry.
	  private boolean						m_stopping = false;

	  // In seconds, like the RetryElem times it is compared with; RetryInfoThread waits this long
	  // for paused entries.
	  private static long		s_pauseInterval = Config.CONNECT_ATTEMPT_INTERVAL;

	  // SimpleDateFormat is not safe to share between threads, so each thread gets its own; it
	  // stamps the authentication failure messages. The kk pattern prints hours 1 to 24.
	  private static final ThreadLocal<SimpleDateFormat> DATE_PARSER_THREAD_LOCAL = new ThreadLocal<SimpleDateFormat>() {
	    protected SimpleDateFormat initialValue() {
	        return new SimpleDateFormat("yy/MM/dd kk:mm:ss");
	    }
	  };
 

	  private DRAThreadPool m_DRAThreadPool;
	  private AsyncTaskControl m_asyncTaskControl;

	  // When true the connect thread waits for each task it submits to complete before going on,
	  // so work runs one task at a time.
	  static boolean sync = false;
  
		private HttpDirectDispatchThreadPool m_httpDispatchThreadPool;
		public HttpDirectDispatchThreadPool getHttpDispatchThreadPool() {
			return m_httpDispatchThreadPool;
		}
  
		private RMManager m_rmManager;
		public RMManager getRMManager() {
			return m_rmManager;
		}
		
		// Started in RBHActive and stopped in stopThreads when the registrar supplies one.
		@SuppressWarnings("unused")
		private OperationContextManager m_ocManager;
		@SuppressWarnings("unused")
		private WSAClusteringHelper m_wsaClusterSupport;
 
	// Wires the helper into the route forwarder and builds the request tables and the task
	// machinery; no thread starts here, that waits for stateChanged.
	public RemoteBrokerHelper(AgentRegistrar reg, RouterManager rm, RouteForwarder rtf)
	{
		super(DebugState.GLOBAL_DEBUG_ON ? "RemoteBrokerHelper":null);
		if(checkDebugFlags(64)) 
			debug("Constructed ");
      
		m_connectRequests               = new Hashtable<IRemoteBroker, RetryElem>();
		m_ineligibleRetryRequests       = new Hashtable<IRemoteBroker, RetryElem>();
		m_nodeUpdates                   = new Hashtable<String, String>();

		m_httpRemoteBrokers = new ArrayList<HttpRemoteBroker>();

		m_reg = AgentRegistrar.getAgentRegistrar();

		m_rtmgr = rm;

		m_rtf = rtf;
		// The forwarder gets a back reference to this helper before any thread exists.
		m_rtf.setRemoteBrokerHelper(this);
		m_DRAThreadPool = new DRAThreadPool();
		// AsyncTaskControl registers itself with m_DRAThreadPool in its constructor, so the pool
		// must be created first.
		m_asyncTaskControl = new AsyncTaskControl();
 
        // The limiter is built over the same table that serves as the connect thread's wait
        // monitor.
        m_notifyLimiter = new PublishLimiterNotify(m_connectRequests, "RemoteBrokerHelper.m_connectRequests");
         
	}

    // Looked up from the registrar on every call rather than cached.
    AgentRoutingQueue getRoutingQueue() { 
        	return m_reg.getQueueProc().getRoutingQueue();
    }

	
	// Nothing is done before a state change.
	public void stateChanging(int newState) {}

	//Listen for the broker active state.
	public void stateChanged(int newState) throws Exception
	{
		// Only state 1 starts the helper; every other state is ignored.
		switch( newState ) {
		 case 1 :
				RBHActive();
				 break;
		 default:
		 }
	}
   
	  // Starts the worker threads once the broker is active: monitor, DRA pool, the HTTP direct
	  // parts when enabled, then the connect thread and the retry thread.
	  private void RBHActive()
	  {
		  if (m_isActive) return;

		  try { 
			  // Blocks until the registrar's status changes. On interrupt the flag is restored and
			  // nothing starts; any other throwable is logged as a warning unless the broker is
			  // exiting. In both cases m_isActive stays false, so a later state 1 tries again.
			  BrokerStateManager.getBrokerStateManager().waitForStatusChange(m_reg); 
		  } catch (InterruptedException ie) { 
			  Thread.currentThread().interrupt();
			  return; 
		  } catch (Throwable t) { 
			  if (!Broker.exiting) BrokerComponent.getComponentContext().logMessage(t, Config.WARNING); 
			  return; 
		  }

		  m_stopping = false;
		  m_isActive = true;
		  // Create a new thread to detect deadlocked connect requests
		  long interval = Config.REMOTE_BROKER_MONITOR_INTERVAL*1000;
		  // Config values are seconds and the monitor works in milliseconds, so 60 becomes 60000.
		  long reportTimeout = Config.REMOTE_BROKER_MONITOR_TIMEOUT*1000;
		  long abortTimeout = Config.REMOTE_BROKER_CONNECT_TIMEOUT*1000;
		  m_monitorThread = new ConnectThreadMonitor(interval,reportTimeout,abortTimeout);
		  if (m_monitorThread != null) m_monitorThread.start();

		  m_DRAThreadPool.start();

		  // When HTTP direct routing is off, the dispatch pool and the reliable messaging,
		  // operation context and clustering parts stay null and are skipped in stopThreads.
		  if (Config.ENABLE_HTTP_DIRECT) {
			  m_httpDispatchThreadPool = new HttpDirectDispatchThreadPool(this);
			  if (m_httpDispatchThreadPool != null) m_httpDispatchThreadPool.start();

			  m_rmManager = m_reg.getReliableSequenceMgr();
			  if (m_rmManager != null) 
			  m_rmManager.start();

			  m_ocManager = m_reg.getOperationContextMgr();
			  if (m_ocManager != null) 
			  m_ocManager.start();
 
			  m_wsaClusterSupport = m_reg.getWSAClusteringHelper();

			  if (m_wsaClusterSupport != null)
					m_wsaClusterSupport.start();
			  

		  } 


		  // Started after the monitor and the DRA pool that its connect calls and tasks use.
		  m_connectThread = new RemoteBrokerConnectThread();
		  if (m_connectThread != null) m_connectThread.start();

		  m_retryInfoThread = new RetryInfoThread();
		  if (m_retryInfoThread != null) m_retryInfoThread.start();

	  }
	  
	  

	  // m_stopping is set first, so a connect that fails with EInterrupted while the threads stop
	  // ends its task instead of retrying. Each thread is shut down only if alive and each pool or
	  // manager only if created; m_isActive is left as it is.
	  public void stopThreads()
	  {
		  m_stopping = true;
		  if (m_retryInfoThread != null && m_retryInfoThread.isAlive()) 
			  m_retryInfoThread.shutdown();
		  if (m_monitorThread != null && m_monitorThread.isAlive()) 
			  m_monitorThread.shutdown();
		  if (m_connectThread != null && m_connectThread.isAlive()) 
			  m_connectThread.shutdown();
		  if (m_DRAThreadPool != null) 
			  m_DRAThreadPool.stopThreads();
		  if (m_httpDispatchThreadPool != null)
            		m_httpDispatchThreadPool.stopThreads();
		  if (m_ocManager != null)
			   	  m_ocManager.stop();

		  if(m_rmManager != null)
			   	m_rmManager.stopThreads();
	  }


	  // Returns true only when the broker is already connected, after just waking the connect
	  // thread. Otherwise the request is stored unless one exists; an existing entry keeps its own
	  // RetryElem and reParam is dropped. The connect thread is woken under the same lock, and
	  // false is returned.
	  public boolean addConnectRequest(IRemoteBroker irb, RetryElem reParam)
	  {
		  RetryElem re = reParam;
		  if(checkDebugFlags(16)) 
			  debug("connectRequest: RemoteBroker connected = " + irb.isConnected());
		  if (irb.isConnected()) 
		  {
			  wakeUpConnectThread();
			  return true;
		  }

		  synchronized( m_connectRequests )
		  {
			  if( ! m_connectRequests.containsKey(irb) )
			  {
				  // A fresh request is stamped with the current time in seconds, which starts both
				  // its retry interval and its routing timeout.
				  if (re == null) re = new RetryElem( System.currentTimeMillis() / 1000 );

				  m_connectRequests.put(irb, re);
			  }
			  wakeUpConnectThread();
		  }
		  return false;
	  }

	  // Returns the removed retry state, or null when the broker had no request.
	  public RetryElem removeConnectRequest( IRemoteBroker irb)
	  {
		  if( checkDebugFlags( 16 ) ) 
			  debug("removeConnectRequest: RemoteBroker connected = " + irb.isConnected());
		  RetryElem re = null;
		  synchronized( m_connectRequests )
		  {
			  if( ! m_connectRequests.isEmpty() )
				  re =  m_connectRequests.remove(irb);
		  }
		  return re;
	  }


	  // Returns true only when a new entry was created; an existing entry and its timing are left
	  // untouched.
	  public boolean addIneligibleRequest( IRemoteBroker irb)
	  {
		  boolean added = false;

		  synchronized( m_ineligibleRetryRequests )
		  {
			  RetryElem ere =  m_ineligibleRetryRequests.get(irb);
			  //if this is a new entry, add it the our 'ineligible' request table.  the retry thread
			  //will pick it up as necessary.
			  if (ere == null)
			  {
				  ere = new RetryElem( System.currentTimeMillis() / 1000 );
				  m_ineligibleRetryRequests.put(irb, ere);
				  added = true;
				  // Wakes RetryInfoThread, which waits on this table whenever it is empty.
				  m_ineligibleRetryRequests.notifyAll();
			  }
		  }
		  return added;
	  }

	  // Returns the removed retry state, or null when the broker had none.
	  public RetryElem removeIneligibleRequest( IRemoteBroker irb)
	  {
		  RetryElem re = null;
		  synchronized( m_ineligibleRetryRequests )
		  {
			  re =  m_ineligibleRetryRequests.remove(irb);
		  }
		  return re;
	  }


	  // Returns true only when the routing queue is empty, the broker has no pending queue and the
	  // broker reports it may send. Any other result creates an empty pending queue, so later
	  // messages line up behind it. Example: a non-empty routing queue gives false and a pending
	  // queue for the broker.
	  public boolean checkOkToSend(IRemoteBroker irb)
	  {
	    boolean okToSend;
	    // Read before the lock is taken, so q describes whether a pending queue existed before
	    // this call.
	    PendingQueue q =
	      getRoutingQueue().getPendingQueue( irb.getPendingQueueName(), false );
	    synchronized(m_connectRequests) {
	      if( ! getRoutingQueue().isRoutingQueueEmpty() )
		okToSend = false;
	      else if( q != null )
	      // check if there is a pending queue, since the call to isOkToSend may be very
	      // expensive (in the case of pub/sub, it involves has_next).
	        okToSend = false;
	      else
	        okToSend = irb.isOkToSend( m_notifyLimiter );
	      if (!okToSend ) {
		if( checkDebugFlags(64) ) 
		  debug("checkOkToSend: Creating PQ pq name: " + irb.getPendingQueueName() + " irb: " + irb);
		getRoutingQueue().createEmptyPendingForIRB(irb);
		// A connect request is filed only when the pending queue is new here and the broker is not
		// connected; an existing queue already has its request or a task.
		if ( q == null && !irb.isConnected() ) {
		  if( checkDebugFlags( 64) ) 
		    debug("Adding connect request for newly created PQ pq name: " +
				  irb.getPendingQueueName() + " irb: " + irb);
		    addConnectRequest(irb,null);
		}
	      }
	      
	    }

	    return okToSend;
	  }
	  // Entry point without retry state; both overloads lock this helper, so routing never
	  // interleaves with a dequeue and send in dispatchPendingQueue.
	  public synchronized void route( IMgram m ) throws InterruptedException
	  {
		    route(m,null);
	  }

	  // Sends directly when possible. Otherwise the message goes to the broker's pending queue, or
	  // to the undelivered path when no broker exists for its route.
	  private synchronized void route(IMgram m,RetryElem retryElement) throws InterruptedException
	  {
		    // Null for publish/subscribe messages; point-to-point messages use the subject's match
		    // vector.
		    int[] dest = retrieveMatchVector(m);
		    String node = retrieveNode(m);

		    if( checkDebugFlags(16) ) 
		        debug("send(Mgram): dispatching mgram to node: " + node +
		                ", destination: " + m.getSubject() + " sender: " + m_reg.getClientFullName(m.getBrokerHandle().getSenderID()));

		    // May repeat the lookup to replace a stale broker; see selectRemoteBroker.
		    IRemoteBroker irb = selectRemoteBroker(node, dest, m);

		    if(irb == null)
		    {

		        if( checkDebugFlags( 16 ) )
		        {
		            debug("send(Mgram): no RemoteBroker found for route node: " + node + ", destination: " + m.getSubject());
		            debug("send(Mgram): putting mgram " + m.getGuarenteedTrackingNum() + " on the dead message queue");
		        }

		        // Reason 4 when the route points at this broker's own routing node, 3 for any
		        // other node.
		        int reason = (node.equals(Config.ROUTING_NODE_NAME)
		                      ? 4
		                      : 3);

		        m_reg.getQueueProc()
		            .processUndelivered(m, reason, true);

		        return;
		    }

		    // If the broker already has a pending queue, even an empty one, the message joins it so
		    // it stays behind earlier ones. The connect thread is woken to drain the queue.
		    if (getRoutingQueue().checkEnqueuePending(irb, m))
		    {
		        if( checkDebugFlags( 16 ) )
		            debugPendingQueues();
		        wakeUpConnectThread();

		        return;
		    }

		    if( checkDebugFlags( 16 ) )
		      debugPendingQueues();

		    boolean okToSend = false;

		    // The decision is made under the connect request lock, but irb.send runs after the
		    // lock is released.
		    synchronized( m_connectRequests )
		    {
		        if( irb.isOkToSend( m_notifyLimiter ) )
		            okToSend = true; // dispatch outside synchronized block
		        else
		        {
		            if( checkDebugFlags( 8 ) )
		            {
		                Date date = new Date(System.currentTimeMillis());
		                debug(date.getTime() + ", send(Mgram): not ok to send, irb " + irb.hashCode()  + " is connected = " + irb.isConnected());
		            }

		            
		            // A discardable message that cannot be sent now is not queued and is dropped
		            // from this path.
		            if(!m.isDiscardable())
		                getRoutingQueue().enqueuePending(irb, m);

		            // A disconnected broker gets a connect request with a copy of the caller's
		            // retry state, so later changes to the request do not touch retryElement.
		            // RetryElem holds only primitive fields, so the clone copies them all.
		            if( !irb.isConnected() )
		            {
		                getRoutingQueue().setPendingQueueDisconnected(irb.getPendingQueueName());
		                RetryElem re = ((retryElement != null) ? ((RetryElem)retryElement.clone()) : null);
		                addConnectRequest(irb,re);
		            }
		            else
		                getRoutingQueue().setPendingQueueFlowControlled(irb.getPendingQueueName());
		        }
		    }


		    if( okToSend )
		    {
		        irb.send(m);
		    }

	  }
	  // Returns a broker for the route, or null. The lookup is repeated with the final argument
	  // true when the first result is a RemoteBroker whose connection timed out, or one that is
	  // registered yet neither connected nor connecting.
	  public IRemoteBroker selectRemoteBroker(String node, int[] dest, IMgram message) {
 

		    IRemoteBroker irb = m_rtf.getRemoteBroker(node, dest, message, false);
		    if (irb == null)
		      return null;

		    if( irb instanceof RemoteBroker )
			  {
				  RemoteBroker rb = (RemoteBroker) irb;
				  
				  if ( rb.hasConnectionTimedOut() || ( rb.isRegistered() && !rb.isConnected() && !rb.isConnecting() ) )
				  {
					  irb = m_rtf.getRemoteBroker(node, dest, message, true);
					  if (irb == null)
						  return null;
				  }
			  }

		    // Looked up by the chosen broker's queue name, after any replacement above.
		    PendingQueue pq = getRoutingQueue().getPendingQueue(irb.getPendingQueueName(), false);
		    if (!irb.isConnected()) {
		      boolean relookup = false;
		      if (pq == null) relookup = true;
		      else {
			boolean removeFlag = false;
			// The remove flag is read under the queue's own lock.
			synchronized(pq) {
			  removeFlag = pq.getRemoveFlag();
			  if (removeFlag) relookup = true;
			}
		      }
		      // A disconnected broker with no pending queue, or whose queue is marked for removal,
		      // is looked up again; this second pass only rechecks the connection timeout, not the
		      // registered-but-idle case.
		      if (relookup) {
			irb = m_rtf.getRemoteBroker(node, dest, message, false);
			if (irb == null)
			  return null;
			if ( irb instanceof RemoteBroker)
			    {
				RemoteBroker rb = (RemoteBroker) irb;
				if ( rb.hasConnectionTimedOut() )
				    {
					irb = m_rtf.getRemoteBroker(node, dest, message, true);
					if (irb == null)
					    return null;
				    }
			    }
 

		      }
		    }
		    return irb;
	  }

	  //return number of messages dispatched
	  public int dispatchPendingQueue(IRemoteBroker irb) throws InterruptedException 
	  {
	    if( checkDebugFlags(16) ) 
	      debug("send(IRemoteBroker): sending mgrams to RemoteBroker for node: " + irb.getNodeName() +
		    ", hashcode = " + irb.hashCode() );
	    int ct = 0;
	    while( ! getRoutingQueue().checkDeletePendingIfEmpty( irb.getPendingQueueName(),
                                           m_notifyLimiter) )
	    {
	      if( ! irb.isOkToSend( m_notifyLimiter) )
	      {
		if( checkDebugFlags( 8 ) )
		{
		  Date date = new Date(System.currentTimeMillis());
		  debug(date.getTime() + ", send(irb): not ok to send, irb " + irb.hashCode()  + " is connected = " + irb.isConnected());
		}
		if (DEBUG && ct > 0)
		    debug("dispatchPendingQueue; notOkToSend; DispatchedSome " + ct + " queue= " + irb.getPendingQueueName());
		return ct;
	      }

	      IMgram m;

	      // The code below shows that the dequeue/send cycle must be done in a synchronized
	      //  block so that the next guy does not override the dequeue and thus send messages out
	      //  of order.
	      synchronized( this )
	      {
		// The dequeue and send run under this helper's lock, the same lock route holds, so no
		// other message can be sent between them.
		m = getRoutingQueue().dequeuePending(irb.getPendingQueueName());
		// A null dequeue is not counted; the loop then asks checkDeletePendingIfEmpty again.
		if( m != null )
		{
		  irb.send( m );
		  ct++;
		}
	      }

	    }
	    if( checkDebugFlags( 64 ) )
	      debug("dispatchPendingQueue: Completed dispatch; numLastBatch= " + ct + " queue= " + irb.getPendingQueueName());
	    return ct;
	  }
 
	  // Only sets the queue's removal flag and reason; the connect thread later sees the flag and
	  // submits a DRARemovePendingTask. Nothing happens when the queue is gone.
	  void markPendingQueueForMessageRemoval( IRemoteBroker irb, int reason,
						  boolean notifyConnectThread )
	  {
	    PendingQueue pq = getRoutingQueue().getPendingQueue( irb.getPendingQueueName(), false);
	    if (pq != null) {
	      pq.setRemoveMessages( reason );
	      if (notifyConnectThread) wakeUpConnectThread();
	    }
	  }
	  //return number of messages removed
	  int removePendingMsgs(IRemoteBroker irb, int reason) throws InterruptedException
	  {
	    if (irb == null) return 0;
	    int ct = 0;
	    while( ! getRoutingQueue().checkDeletePendingIfEmpty(irb.getPendingQueueName(),
                                            m_notifyLimiter) )
	    {
	      IMgram m = getRoutingQueue().dequeuePending( irb.getPendingQueueName() );
	      if (m != null) {
		m_reg.getQueueProc().processUndelivered(m, reason, true);
		ct++;
	      }
	    }
	    if( checkDebugFlags( 64 ))
	      debug("removePendingMsgs: removed " + ct + " messages; pqueue= " + irb.getPendingQueueName());
	    return ct;
	  }

	  // Removes the broker from both request tables and resets the retry counters of whichever
	  // entries were removed.
	  private void clearConnectRequests(IRemoteBroker irb) {
	    RetryElem re = removeConnectRequest(irb);
	    clearOutRetryElem(re);

	    re = removeIneligibleRequest(irb);
	    clearOutRetryElem(re);
	    re = null;
	  }
	  // the given pending queues must be cleared of connect request
	  //return number of messages rerouted
	  public int reroutePendingQueues(Vector queues, String destinationNodeName, String oldNodeName )
	      throws InterruptedException
	  {
            int ct = 0;
            Iterator it = queues.iterator();
            while (it.hasNext())
            {
                String pendingQueueName = (String) it.next();
                if (destinationNodeName.equals(oldNodeName) )
                    ct += reroutePendingMsgs(pendingQueueName, null);
                else
                    ct += reroutePendingSelective(pendingQueueName, destinationNodeName);
            }
            return ct;
	  }

	  // A neighbor queue matches when its name starts with the old node name; any other queue must
	  // equal it. Each matching queue's broker loses its connect and ineligible requests as a side
	  // effect, before the queue name is returned.
	  public Vector getPendingQueuesToReroute(String destinationNodeName, String oldNodeName )
	  {
	      // get all applicable pending queues that need to be rerouted
	      Vector queues = new Vector();
	      Iterator pendingQueueNames = getRoutingQueue().getPendingQueueNames().iterator();
	      while (pendingQueueNames.hasNext())
	      {
		        String pendingQueueName = (String) pendingQueueNames.next();

		        boolean matches;

		        if( !AgentRoutingQueue.isNeighborPendingQueue(pendingQueueName) )
		            matches = pendingQueueName.equals(oldNodeName);
		        else
		        {
		            matches = pendingQueueName.startsWith(oldNodeName);
		        }

		        if (matches)
		        {
		            IRemoteBroker irb = getRoutingQueue().getPendingRemoteBroker(pendingQueueName);
		            if (irb != null)
		                clearConnectRequests(irb);
		            queues.add(pendingQueueName );
		        }
	      }

	      return queues;
	  }

	  // Returns the number of messages taken from the swapped-out queue, rerouted or not. Messages
	  // whose route equals rerouteNode go through route; the rest go back onto the same broker's
	  // pending queue in their original order.
	  int reroutePendingSelective(String pendingQueueName, String rerouteNode )
	   throws InterruptedException
	  {
		  
	    boolean reroutedSomeMsgs = false;
	    int ct = 0;
	    int rerouted = 0;
	    synchronized(this)
	    {
	      PendingQueue old =
		getRoutingQueue().swapPendingQueue(pendingQueueName);
	      if( old == null) return ct;

	    IRemoteBroker irb = getRoutingQueue().getPendingRemoteBroker(pendingQueueName);
	    
	    while(!old.isEmpty())
	    {
		IMgram m = (IMgram)old.dequeue();
		if (m != null) {
		    String node = m.getRoutingHandle().getRouting();
		    if (node.equals(rerouteNode)) {
			// route also locks this helper; Java monitors are reentrant, so the nested call does
			// not block.
			route(m);
			reroutedSomeMsgs = true;
			rerouted++;
		    } else {
			//preserve the population order from the queue!
			getRoutingQueue().enqueuePending(irb,m);
		    }
		    ct++;
		}
	    }
	    }
	    
	    // Runs outside the lock and tells the routing queue whether any message left the queue.
	    getRoutingQueue().checkDeletePendingIfEmpty( pendingQueueName,
                                      m_notifyLimiter,
						 reroutedSomeMsgs);

	    if( checkDebugFlags( 64 ) )
		debug("reroutePendingSelective processed " + ct + " messages; pqueue= " + pendingQueueName +
		      " rerouted " + rerouted + " for Node= " + rerouteNode );
	    return ct;
	  }

	  // Defaults to keeping the redelivered state of each message.
	  public void rerouteUnacknowledged( Enumeration mgrams )
	  {
	    rerouteUnacknowledged(mgrams, true);
	  }
	  
	  @SuppressWarnings("rawtypes")
	public void rerouteUnacknowledged( Enumeration mgrams, boolean preserveRedelivered )
	  {
	    // save enumeration to work with later
	    Stack stack = new Stack();
	    while( mgrams.hasMoreElements() )
	    {
	      Object mgram =  mgrams.nextElement();
	      stack.push( mgram );
	    }

	    // enqueue the unacknowledged messages in reverse order back onto their pending queues,
	    // holding the lock on this helper.
	    synchronized( this )
	    {
	      while( ! stack.isEmpty() )
	      {
		IMgram mgram = (IMgram) stack.pop();
		rerouteUnacknowledgedInternal(mgram, preserveRedelivered);
	      }
	    }

	    // inform the connect thread
	    wakeUpConnectThread();

	  }

	  public void rerouteUnacknowledged( IMgram mgram )
	  {
		synchronized( this )
		{
			rerouteUnacknowledgedInternal(mgram, true);
		}

	    // inform the connect thread
	    wakeUpConnectThread();

	  }
      
	  // Uses the route forwarder directly rather than selectRemoteBroker. With no broker the
	  // message goes to the cleanup thread with reason 4 or 3, chosen as in route.
	  private void rerouteUnacknowledgedInternal( IMgram mgram, boolean preserveRedelivered )
	  {
	    int[] dest = retrieveMatchVector(mgram);
	    String node = retrieveNode(mgram);

	    IRemoteBroker irb = m_rtf.getRemoteBroker(node, dest, mgram, false);
	    if (irb == null)
	    {
	      int reason = (node.equals(Config.ROUTING_NODE_NAME)
		  ? 4
		  : 3);
	      m_reg.getQueueProc().getCleanupThread().addMsgForCleanup(mgram, reason);
	      return;
	    }
		getRoutingQueue().reenqueuePending(irb, mgram, preserveRedelivered);
	  }

	  private int[] retrieveMatchVector(IMgram m)
	  {
	    int[] dest = null;
	    if (!m.isPubSub())
		dest = m.getSubject().getMatchVector();
		return dest;
	  }
	  private String retrieveNode(IMgram m)
	  {
	    String node = m.getRoutingHandle().getRouting();
	    // An empty route means the local routing node.
	    if(node.equals(""))
			node = Config.ROUTING_NODE_NAME;
			return node;
	  }
	  // reroute messages from this pending queue
	  int reroutePendingMsgs(String pendingQueueName, RetryElem retryElement)
	      throws InterruptedException
	  {
	    boolean reroutedSomeMsgs = false;
	    int ct = 0;
	    synchronized(this)
	    {
	        PendingQueue old =
	            getRoutingQueue().swapPendingQueue(pendingQueueName);
	        if( old == null) return ct;
	        if( checkDebugFlags( 64 ) )
	        {
	            int cto = old.getCurrentEnqueuedCountUnsynchronized();
	            if ( cto > 0)
	                debug("reroutePendingMsgs starting; numToReroute= " + cto + " queue= " + pendingQueueName + " " + old.getDebugInfo() );
	        }
	        while(!old.isEmpty())
	        {
	            IMgram m = (IMgram)old.dequeue();
	            if (m != null) {
	            	route(m, retryElement);
	            	reroutedSomeMsgs = true;
	            	ct++;
	            }
	        }
	    }
	    getRoutingQueue().checkDeletePendingIfEmpty( pendingQueueName,
                                   m_notifyLimiter,
                                  reroutedSomeMsgs);

	    if( checkDebugFlags( 64 ) )
	      debug("reroutePendingMsgs rerouted " + ct + " queue= " + pendingQueueName);
	    return ct;
	  }

	  // A later update for the same destination replaces the earlier old node name.
	  public void notifyNodeUpdate( String destinationNodeName, String oldNodeName )
	  {
	    m_nodeUpdates.put( destinationNodeName, oldNodeName );
	    wakeUpConnectThread();
	  }
	  // Records nodeName under its own name unless some pending update already names it as its old
	  // node. That entry later makes the connect thread reroute every message of the node's
	  // matching queues.
	  public void selfNotify( String nodeName )
	  {
	    synchronized(m_nodeUpdates) {
	     boolean update = false;
	     
	      if (!m_nodeUpdates.isEmpty()) {
		String node = null; 
		Enumeration enu = m_nodeUpdates.elements();
		while(enu.hasMoreElements()) {
		  node = (String)enu.nextElement();
		  if (nodeName.equals(node)) {
		    update = true;
		    break;
		  }
		}
	      }
	      
	      if ( ! update )
		m_nodeUpdates.put( nodeName, nodeName );
	    }
	    wakeUpConnectThread(); // just a cheap notification
	  }


	  // Returns null when a pending node update already names this node as its old node, or when
	  // the broker is now connected. Otherwise the node is looked up with the final argument true;
	  // a different broker takes over the pending queue, and with no broker the queue is marked
	  // for removal with reason 3 when asked. The result may be irb itself.
	  private IRemoteBroker switchToUnregisteredIRB(IRemoteBroker irb,
							  boolean removePQIfNotFound) {
	    boolean found = false;
	    String currentNode = irb.getNodeName();

	    // check the node update table for pending notifications, if there are we are not
	    // interested because processing will occur via the connect thread in due course
	    synchronized(m_nodeUpdates) {
	      if (!m_nodeUpdates.isEmpty()) {
		Enumeration enu = m_nodeUpdates.elements();
		while(enu.hasMoreElements()) {
		  String node = (String)enu.nextElement();
		  if (currentNode.equals(node)) {
		    found = true;
		    break;
		  }
		}
	      }
	    }

	    if (found) return null;

	    // do another check using isConnected flag to make sure this is up to date
	    if( irb.isConnected() )
	      return null;

	    IRemoteBroker diffIRB;
	    diffIRB = m_rtf.getRemoteBroker(irb.getNodeName(), null, true);
	    if (checkDebugFlags(16)) {
	      debug("prepareRetry: orig irb hash = " + irb.hashCode());
	      debug("prepareRetry: diff irb hash = " + (diffIRB != null ? String.valueOf(diffIRB.hashCode()) : "null"));
	    }

	    if (diffIRB != null && diffIRB != irb)
	    {
	      getRoutingQueue().setPendingRemoteBroker(irb.getPendingQueueName(), diffIRB);
	      if( checkDebugFlags( 16 ) )
		debug("prepareRetry: modifing RemoteBroker ref for pending messages from " +
		      irb.getBrokerName() + " to " + diffIRB.getBrokerName());
	    } else {
	      if( checkDebugFlags( 16 )) {
		if (diffIRB != null)
		  debug("prepareRetry: diffIRB = " + diffIRB.hashCode()
			+ ", irb = " + irb.hashCode() + " - if diffIRB null or equal to irb, that's really BAD!");
		else
		  debug("diffIRB is null.");
	      }
	      if (diffIRB == null && removePQIfNotFound) {
					markPendingQueueForMessageRemoval(irb, 3, false);
	      }
	    }

	    return diffIRB;
	  }

	  // Decides the next step after a failed or pending connect attempt. With no retry state a new
	  // ineligible entry is made if none exists. After the routing timeout the queue is marked for
	  // message removal. After the maximum number of retries the broker is paused, and a neighbor
	  // is also rerouted; otherwise the attempt is counted and the entry waits in the ineligible
	  // table.
	  public void prepareRetry(IRemoteBroker irbParam, RetryElem re)
	   throws InterruptedException
	  {
	    IRemoteBroker irb = irbParam;
	    if( checkDebugFlags( 16 ) )
	    {
	        if (irb != null)
	            debug("prepareRetry: set up for a reconnect attempt, RemoteBroker irb = " + irb.getBrokerName()
	                 + ", hashcode = " + irb.hashCode() + " re= " + re );
	        else
	            debug("prepareRetry: irb is NULL");
	    }

	    if (irb == null) return;

	    if (re == null) {
	      synchronized( m_ineligibleRetryRequests )
	      {
		RetryElem ere =  m_ineligibleRetryRequests.get(irb);
		//if this is a new entry, add it the our 'ineligible' request table.  the retry thread
		//will pick it up as necessary.
		if (ere == null)
		{
		  re = new RetryElem( System.currentTimeMillis() / 1000 );
		  m_ineligibleRetryRequests.put(irb, re);
		  m_ineligibleRetryRequests.notifyAll();
		}
	      }
	      return;
	    }

	    // Measured from the initial connect time, which resetRetryInfo does not change, so pauses
	    // never extend it. Example: initial 1000, routing timeout 600, now 1600 gives a difference
	    // of 600, which is timed out.
	    if (re.hasRoutingTimedOut()) {

	      String node = null;
	      if (irb!=null)
	      {
	        node = irb.getNodeName()!=null ? irb.getNodeName() : "<unknown node>";
	      }
	      else
	      {
	        node = "<unknown node>";
	      }
	      Object[] obj = {Config.ROUTING_NODE_NAME, Config.BROKER_NAME, node};

	      BrokerComponent.getComponentContext().logMessage(
		MessageFormat.format(prAccessor.getString("RTCONN_ROUTING_TIMEOUT"), obj),
		Config.WARNING);

	      if (checkDebugFlags(16))
		debug("prepareRetry: routing timeout period expired...");


	      // A non-neighbor broker is cast to RemoteBroker here.
	      if (!irb.isNeighbor()) {

		RemoteBroker rb = (RemoteBroker)irb;
		if( rb.isRegistered() )
		{
		  IRemoteBroker diffIRB = switchToUnregisteredIRB(rb, false);
		  //it's gotta be != null, since the lookup by node name will
		  //create an unregistered placeholder server for INS name or node name, i.e.
		  //it will place both INS name and node name in the map so that it doesn't
		  //do it again.
		  if (diffIRB != null)
		    irb = diffIRB;
		}
	      }
	      // -1 means no reason was recorded for this failure, so 5 is used; the authentication
	      // paths record 7 or 8 just before calling here.
	      int lastUndeliveredReason = re.getLastUndeliveredReason();
	      if (lastUndeliveredReason == -1)
	      {
					markPendingQueueForMessageRemoval(irb, 5, false);
	      }
	      else
	      {
					markPendingQueueForMessageRemoval(irb, lastUndeliveredReason, false);
	      }
	    }
	    else
	    {
	      // Cleared on every non-timeout pass, so the timeout branch only sees a reason set by the
	      // failure that led to this call.
	      re.clearLastUndeliveredReason();
	      if (re.hasMadeMaxRetries()) {

		if( checkDebugFlags( 16 ) )
		  debug("prepareRetry: made max num of retry attempts for RemoteBroker  irb = " + irb.getBrokerName()
		      + ", hashcode = " + irb.hashCode() );
				PendingQueue pq = getRoutingQueue().getPendingQueue(irb.getPendingQueueName(), false );
				// With nothing queued and no blocked client for the queue, the broker is dropped
				// from retrying altogether.
				if ((pq == null || pq.isEmpty()) && !m_reg.getFlowControlManager().existBlockedClients(irb.getPendingQueueName()))
		  return;

		// A neighbor is paused and its path is reported as failed; its queued messages are
		// rerouted with the paused retry state, under this helper's lock.
		if (irb.isNeighbor()) {
		    re.resetRetryInfo();
		    re.pauseOn();
		    synchronized(this) {
			m_rtf.onRoutePathFailure( irb.getNodeName(), irb.getBrokerName() );
			reroutePendingMsgs(irb.getPendingQueueName(), re);
		    }
		    return;
		}
		
		//need to know if we have a non-registered (place-holder) entry in the RemoteBroker
		//table so that the putIfAbsent will switch all PQs, which is what we want to do.
		IRemoteBroker diffIRB = switchToUnregisteredIRB(irb, true);
		// When another broker took over the queue, the paused retry state moves to that broker
		// instead.
		if (diffIRB!= null && diffIRB != irb) {
		    re.resetRetryInfo();
		    re.pauseOn();
		    synchronized( m_ineligibleRetryRequests )
		    {
			m_ineligibleRetryRequests.put(diffIRB, re);
			m_ineligibleRetryRequests.notifyAll();
		    }
		    return;
		}
		//added new re entry to our re entry request table and reset the 
		//max retries, as well as set the pause flag.  the retry thread will
		//handle calling addConnectRequest() after the interval passes.
		re.resetRetryInfo();
		re.pauseOn();
		synchronized( m_ineligibleRetryRequests )
		{
		    m_ineligibleRetryRequests.put(irb, re);
		    m_ineligibleRetryRequests.notifyAll();
		}

	      } else //if made max retries is false
	      {
		if( checkDebugFlags( 16 ) )
		  debug("prepareRetry: update retry elem for RemoteBroker  irb = " + irb.getBrokerName()
		      + ", hashcode = " + irb.hashCode() );
		// Counts the attempt and restarts the retry interval from now.
		re.updateRetryInfo(irb.getBrokerName());
		synchronized( m_ineligibleRetryRequests )
		{
		  m_ineligibleRetryRequests.put(irb, re);
		  m_ineligibleRetryRequests.notifyAll();
		}
	      }

	    }
	  }

	  // Per-thread timing record for ConnectThreadMonitor: start time in milliseconds, a
	  // description of the action, whether timing is on, whether the thread may be interrupted,
	  // and whether this is a first connect attempt.
	  class MonitoredThread
	      {
		  private long m_lastActive;
		  private String m_action;
		  private boolean   m_monitor;
		  private boolean   m_okToInterrupt;
          private boolean   m_firstConnectAttempt;

		  void startMonitor(String action, boolean firstConnectAttempt) {
		      m_lastActive = System.currentTimeMillis();
		      m_monitor = true;
		      m_okToInterrupt = false;
		      m_action = action;
                      m_firstConnectAttempt = firstConnectAttempt;
		  }
		  void stopMonitor() {
		      m_monitor = false;
		      m_action = null;
		      // -1 marks no active timing; m_monitor false already keeps the monitor from reading
		      // it.
		      m_lastActive = -1;
		  }
	      }

	  // Watches threads that are inside a connect or reconnect call. Entries are keyed by thread
	  // and are reused, never removed, and every method that touches the table locks the monitor.
	  class ConnectThreadMonitor extends DebugThread
	  {
	    private long m_checkInterval;
	    private long m_reportTimeout;
	    private long m_abortTimeout;

	    Hashtable< Thread, MonitoredThread > m_monitoredThreads = new Hashtable<>();

	    private boolean DEBUG1;

	    ConnectThreadMonitor(long checkInterval, long reportTimeout, long abortTimeout)
	    {
	      super("ConnectThreadMonitor");
	      m_checkInterval = checkInterval;
	      m_reportTimeout = reportTimeout;
	      m_abortTimeout = abortTimeout;
	      DEBUG1 = (debugFlags & 0x40) > 0;
	      if (DEBUG1) debug("Constructed; ");
	    }
	    /**
	     * Without the flag, the attempt counts as a first one, so its slowness is always reported.
	     */
	    synchronized void setMonitor(String action) {
                setMonitor(action, true);
            }
	    
            synchronized void setMonitor(String action, boolean firstConnectAttempt) {
	      MonitoredThread monitoredThread = m_monitoredThreads.get(Thread.currentThread());
	      if (monitoredThread == null) {
		  monitoredThread = new MonitoredThread();
		  m_monitoredThreads.put(Thread.currentThread(),monitoredThread);
	      }
	      monitoredThread.startMonitor(action, firstConnectAttempt);
	      if (DEBUG) debug("setMonitor: " + Thread.currentThread() );
	    }
	    synchronized void unsetMonitor() {
	      MonitoredThread monitoredThread = m_monitoredThreads.get(Thread.currentThread());
	      if (monitoredThread == null) return;
	      monitoredThread.stopMonitor();
	      if (DEBUG) debug("unsetMonitor: " + Thread.currentThread() );
	    }
	    /**
	     * Returns the previous value so a caller can restore it, or null when the calling thread
	     * has never been monitored.
	     */
	    synchronized Boolean setOkToInterrupt(boolean okToInterrupt) {
	      MonitoredThread monitoredThread = m_monitoredThreads.get(Thread.currentThread());
	      if (monitoredThread == null) return null;
	      boolean val = monitoredThread.m_okToInterrupt;
	      monitoredThread.m_okToInterrupt = okToInterrupt;
	      if (DEBUG) debug("setOkToInterrupt: " + Thread.currentThread() + " param= " + okToInterrupt );
	      return new Boolean(val);
	    }

	    /**
	     * Every check interval each timed thread is examined. Past the abort timeout, and only
	     * when interruption is allowed, it is logged and interrupted. Otherwise, past the report
	     * timeout, it is logged if logConnectFailure allows. Example: interval 10000 and report
	     * timeout 60000 log a stuck thread at each check from about 60 seconds on.
	     */
	    @SuppressWarnings("rawtypes")
	    public void threadMain()
	    {
	      Object[] formatObjects = new Object[2];
	      if (DEBUG1) debug("Starting; ");
	      while (!Thread.interrupted()) {
		try {
		    Thread.sleep(m_checkInterval);
		    synchronized(this) {
                        Enumeration threads = m_monitoredThreads.keys();
			while(threads.hasMoreElements()) {
			  Thread threadObj = (Thread)threads.nextElement();
			  MonitoredThread thread = m_monitoredThreads.get(threadObj);
			  if (thread.m_monitor) {
			      Long elapsed = new Long(System.currentTimeMillis() - thread.m_lastActive);
			      if (thread.m_okToInterrupt && elapsed > m_abortTimeout) {
				  formatObjects[0] = elapsed;
				  formatObjects[1] = thread.m_action;
				  BrokerComponent.getComponentContext().logMessage(
						  MessageFormat.format(prAccessor.getString("RTCONN_MON_ABORT"),formatObjects),
						  Config.WARNING);
				  threadObj.interrupt();
			      } else if (logConnectFailure(thread.m_firstConnectAttempt) && elapsed > m_reportTimeout) {
				  formatObjects[0] = elapsed;
				  formatObjects[1] = thread.m_action;
				  BrokerComponent.getComponentContext().logMessage(
						  MessageFormat.format(prAccessor.getString("RTCONN_MON_TIMEOUT"),formatObjects),
						  Config.WARNING);
			      }
			  }
			}
		      }
		} catch (InterruptedException ie) {
		  return;
		}
	      }
	    }
	  }


	  // notifyAll needs the monitor, so the lock is taken even though nothing is changed.
	  public void wakeUpConnectThread()
	  {
	    synchronized( m_connectRequests )
	    {
	      m_connectRequests.notifyAll();
	    }
	  }

	  // Wakes the connect thread only when the broker's queue has no active task; a null broker
	  // always wakes it.
	  public void wakeUpConnectThread(IRemoteBroker irb)
	  {
	    // only wake up the connect thread if there is no active task for the irb's pending queue
	    synchronized( m_connectRequests )
	    {
		if (m_connectThread != null && m_connectThread.isOkToWakeUp(irb))
			m_connectRequests.notifyAll();
	    }
	  }

	  // Returns how many pending queue names were seen, including those with no queue or an empty
	  // one; only non-empty queues are logged.
	  private int debugPendingQueues() {
	    PendingQueue tpq = null;
	    String nodeName = null;
	    Iterator it = getRoutingQueue().getPendingQueueNames().iterator();

	    int ct = 0;
	    while (it.hasNext()) {
	      nodeName = (String)it.next();
	      tpq = getRoutingQueue().getPendingQueue(nodeName,false);
	      ct++;
	      if (tpq == null) {
		continue;
	      }
	      if (tpq.isEmpty()) {
		continue;
	      }
	      SessionConfig.logln("node = " + nodeName + ", pq " +  tpq.hashCode() + " has " +
				  tpq.getCurrentEnqueuedCountUnsynchronized() + " mgrams enqueued");

	    }
	    return ct;
	  }

	// A connected neighbor needs nothing. Otherwise a retry is prepared and the thread pauses
	// three seconds; an interrupt during the pause is dropped unless the broker is exiting.
	void handleNeighbor(IRemoteBroker irb, RetryElem re) throws InterruptedException
	  {
	    if( ! irb.isConnected() ) {
	      prepareRetry(irb,re);

	      // Need to avoid holding locks in this loop if possible, so lets sleep here
	      try {
		Thread.sleep(3000);
	      } catch (InterruptedException ie) { if ( Broker.exiting ) throw ie; };
	      return;
	    }
	  }

	// Starts a connect for an unregistered broker or a reconnect for a registered one, unless it
	// is connected or already connecting. A connecting broker only gets a retry prepared.
	@SuppressWarnings("rawtypes")
	void handleRemoteBroker(IRemoteBroker irb, RetryElem re)  throws InterruptedException
	  {

 
		if(irb==null) return;	
		
	    RemoteBroker rb = (RemoteBroker) irb;
	    if( checkDebugFlags( 16 ) )
	    {
	      debug("handleRemoteBroker: RemoteBroker rb = " + rb);
	      if (rb != null)
	        debug("handleRemoteBroker: rb name = " + rb.getBrokerName() +
	                ", rb hashcode = " + rb.hashCode() +
	                ", connected = " + rb.isConnected() +
	                ", connecting = " + rb.isConnecting() +
	          ", registered = " + rb.isRegistered() );
	      else
	        debug("handleRemoteBroker: rb is NULL");
	    }

	    if( rb.isConnected() || rb.isConnecting() )
	    {
                if( rb.isConnecting() )
                {
                  if( checkDebugFlags( 16 ) ) {
		    Date date = new Date(System.currentTimeMillis());
		    debug(date.getTime() + ", threadMain: rb " + rb.hashCode()  + " in connecting state - prepare retry...");
		  }
                  prepareRetry( rb, re );
                }
	      return;
	    }
	    
		boolean successFlag = true;

	    //see if this is an unregistered RemoteBroker (and we need to initiate a tcp 
	    //connection.  or, a 'registered' RemoteBroker (- this will happen in the cases
	    //where we have broken connections or in ha case...).
	    Object[] arr = new Object[1];
	    arr[0] = rb;
	    if( ! rb.isRegistered() )
	    {
	    	successFlag = handleUnregisteredRB(arr, re);
	    }
	    else
	    {
	    	successFlag = handleRegisteredRB(arr, re);
	    }
 
	    rb = (RemoteBroker) arr[0];
	    //this case means we had catastrophic error on connect or re-connect attempt.
	    if (!successFlag) {
 
		  m_reg.getGSManager().onFailedConnectInitiation( rb);
	      return;
	    }

	    // A call that returned normally but left the broker disconnected is retried like a
	    // failure.
	    if( rb != null && (! rb.isConnected() ))
	    {
	      	if( checkDebugFlags( 16 ) )
		  	debug( "handleRemoteBroker: adding a reconnect request after failed connect/reconnect attempt " +
		  			"for registered RemoteBroker rb hashcode = " + rb.hashCode()  );
	    	prepareRetry( rb, re );
	    }

	  }

		// Connects an unregistered broker and, when connect returns a different broker, moves the
		// pending queue to it and logs success. Every caught failure prepares a retry or node
		// update and returns false; the monitor entry is cleared in finally on every path.
		@SuppressWarnings("rawtypes")
		private boolean handleUnregisteredRB(Object[] arr, RetryElem re) throws InterruptedException {
			RemoteBroker rb = (RemoteBroker) arr[0];
			boolean successFlag = true;
			try
			{
			  if( checkDebugFlags( 16) )
			  {
			    if (rb != null)
			      debug( "handleUnregisteredRB: before connect attempt, original RemoteBroker rb hashcode = " +
			          rb.hashCode() );
			    else
			      debug("handleUnregisteredRB: before connect attempt, rb is NULL");
			  }

		      // The attempt counts as first, for the monitor's reporting, when there is no retry
		      // state or no failure has been logged for it yet.
		      if ( m_monitorThread != null )
		          m_monitorThread.setMonitor(MessageFormat.format(prAccessor.getString("RTCONN_SET_MON"), rb.getNodeName()),
		                                     (re == null) || !re.loggedConnectFailure() );
		      RemoteBroker returnedRB = null;
		      
		      if(DEBUG)
		    	  debug("handleUnregisteredRB connecting to RemoteBroker " + rb.getNodeName()+ "::" + rb.getBrokerName() + " connect url = " + 
		    			  rb.getConnectURL() + " info =  " + rb.getConnectInfo());
		      returnedRB = rb.connect( m_reg );

		      if( checkDebugFlags( 16 ) )
		      {
		    	  debug( "handleUnregisteredRB: after connect attempt, original RemoteBroker rb = " +
		    			  rb.getBrokerName() + ", hashcode = " + rb.hashCode() + ", registered = " + rb.isRegistered() );
		    	  debug( "handleUnregisteredRB: after connect attempt, returned registered RemoteBroker returnedRB = " +
		        			  returnedRB.getBrokerName() + ", hashcode = " + returnedRB.hashCode() + ", registered = " + returnedRB.isRegistered() );
		    	  debug( "handleUnregisteredRB: the two should not be the same at this point..." );
		      }

		      //this would be the case in which rb was in place holder status.  i.e. we did a connect here and we have a registered
		      //return value now.
		      if( returnedRB != rb )
		      {
		    	  //switching from rb to returnedRB
		    	  getRoutingQueue().setPendingRemoteBroker(rb.getPendingQueueName(), returnedRB);

		    	  //Now, setting rb to returnedRB
		    	  arr[0] = returnedRB;
		    	  // From here rb is the broker returned by connect, which the caller also receives
		    	  // through arr.
		    	  rb = returnedRB;

		          String node = null;
		          String broker = null;

		          if(rb!=null)
		          {
		            node = rb.getNodeName();
		            broker = rb.getBrokerName();

		            // The connect URL, when present, is added to the broker name in the success
		            // message.
		            if(rb.getConnectURL() != null)
		            {
		              broker = broker + " (" + rb.getConnectURL() + ")";
		            }
 	          }

		          Object[] obj = { Config.ROUTING_NODE_NAME, Config.BROKER_NAME,
		        		  	   node == null ? "<unknown node>" : node,
		        			   broker == null ? "<unknown broker>" : broker	};

		          BrokerComponent.getComponentContext().logMessage(
		            MessageFormat.format(prAccessor.getString("RTCONN_SUCCESS"), obj),
	        		Config.INFO);
		      }
		      else if( checkDebugFlags( 16 ) )
		    	  debug( "handleUnregisteredRB: returned RB ref same as orig RB ref....bad!!!" );
		    }
		    catch (EAlreadyConnecting ace)
		    {
		    	if( checkDebugFlags( 16 ) )
		    		debug( "connect attempt on unregistered RemoteBroker - already connecting...", ace );
		    	// Another connect on the same broker is in progress, so this one only schedules a
		    	// retry.
		    	prepareRetry( rb, re );
		    	successFlag = false;
		    	return successFlag;
		    }
		    catch ( EUserAlreadyConnected uace)
		    {
		        // The node already has a connection, so instead of retrying, all its pending
		        // queues are queued for rerouting through a node update.
		        selfNotify(rb.getNodeName());
		        successFlag = false;
		        return successFlag;
		    }
		    catch ( ERouterAuthenticationFailure rafe )
		      {
		        // Records reason 8 and prepares a retry.
		        successFlag = prepareRetry(re,rb,rafe);
		        return successFlag;
		      }
		    catch (EInauthenticClient ice)
		    {

		      String user = null;
		      String node = null;
		      if (rb != null)
		      {
		        RoutingConnectionInfo rci = rb.getConnectInfo();
		        if (rci != null)
		        {
		          user = rci.getUserName();
		          node = rci.getRoutingNodeName();
		        }
                }
		      // The user and node come from the connection info when it exists; a missing value
		      // prints as a placeholder.
		      Object[] obj = {  user == null ? "<unknown user>" : user,
		    		  			node == null ? "<unknown node>" : node,
		    		  			DATE_PARSER_THREAD_LOCAL.get().format(new Date(System.currentTimeMillis()))};
                      String msg = prAccessor.getString("RTAUTH_CONNECT_FAILED");
		      successFlag = formatPopulateIndeliveredReasonAndRetry(msg,obj,re,rb,ice);
		      return successFlag;
		    }
		    catch (EGeneralException ge)
		    {
		    	// EInterrupted during stopThreads escapes as InterruptedException rather than
		    	// leading to another retry.
		    	if (ge instanceof EInterrupted) {
		    		if (m_stopping) throw new InterruptedException();
		    	}
		      if ( checkDebugFlags( 16 ) )
		      debug( "connect attempt on unregistered RemoteBroker threw exception...", ge );
		    {
		      // The failure is logged once per retry state, then again only with the 0x40 trace
		      // bit; the logged flag is set right after.
		      if( logConnectFailure( re == null || !re.loggedConnectFailure() ) )
		      {
		        String node = null;
		        if (rb!=null)
		          node = rb.getNodeName()!=null ? rb.getNodeName() : "<unknown node>";
		        else
		          node = "<unknown node>";

		        Object[] obj = { Config.ROUTING_NODE_NAME, Config.BROKER_NAME, node };

		        BrokerComponent.getComponentContext().logMessage(
		          MessageFormat.format(prAccessor.getString("RTCONN_FAILURE"), obj) + " " + ge.getMessage(),
		          Config.WARNING);
		        configLoggedConnectFailureTrue(re);
		      }
		      prepareRetry( rb, re );
		      successFlag = false;
		      return successFlag;
		    }
			}
			finally
			{
				unsetMonitorCheckingNull();
			}
			
			return successFlag;
		}

		// Reconnects a registered broker. If a different broker comes back, the pending queue
		// moves to it and the retry counters are reset. Failures prepare a retry and return false,
		// and the monitor entry is cleared in finally.
		@SuppressWarnings("rawtypes")
		private boolean handleRegisteredRB(Object[] arr, RetryElem re)
				throws InterruptedException {
			RemoteBroker rb = (RemoteBroker) arr[0];
			boolean successFlag = true;
			 
			try
			{
			  if( checkDebugFlags( 16 ) )
			    debug( "handleRegisteredRB: rb = " + rb.getBrokerName() + ", invoke rb's reconnect method, hashcode = " + rb.hashCode() );
			    if ( m_monitorThread != null )
			        m_monitorThread.setMonitor(MessageFormat.format(prAccessor.getString("RTRECONN_SET_MON"),rb.getNodeName()),
			                                   (re == null) || !re.loggedConnectFailure() );

			  RemoteBroker returnedRB = rb.reconnect( m_reg );

			  if( returnedRB != rb )
			  {
			    getRoutingQueue().setPendingRemoteBroker(rb.getPendingQueueName(), returnedRB);

	    	  	clearOutRetryElem(re);
	    	  	arr[0] = returnedRB;
	    	  	rb = returnedRB;
			  }
			}
			catch (ERouterAuthenticationFailure rafe)
			{
			  successFlag = prepareRetry(re,rb,rafe);
			  return successFlag;
			}
			catch (EInauthenticClient ice)
			{

			  String user = null;
			  String node = null;
			  if (rb != null)
			  {
			    // The user and node are read from the broker itself here, not from its connection
			    // info as in the connect path.
			    user = rb.getUserID();
			    node = rb.getNodeName();
			  }
		          Object[] obj = {  user == null ? "<unknown user>" : user,
		        		  			node == null ? "<unknown node>" : node,
		        		  			DATE_PARSER_THREAD_LOCAL.get().format(new Date(System.currentTimeMillis()))};
		          String msg = prAccessor.getString("RTAUTH_RECONNECT_FAILED");

			  successFlag = formatPopulateIndeliveredReasonAndRetry(msg,obj,re,rb,ice);
			  return successFlag;
			}
		    catch (EAlreadyConnecting ace)
		    {
		    	if( checkDebugFlags( 16 ) )
		    		debug( "reconnect attempt on registered RemoteBroker - already connecting...", ace );
		    	prepareRetry( rb, re );
		    	successFlag = false;
		    	return successFlag;
		    }
		    catch (EGeneralException ge)
		    {
		     //attempt to reconnect again
		        if( checkDebugFlags( 16 ) )
		            debug( "handleRegisteredRB: exception thrown on reconnect attempt on rb = " +
		                     rb.getBrokerName() + ", hashcode = " + rb.hashCode(), ge );

		        if( logConnectFailure( re == null || !re.loggedConnectFailure() ) )
		        {
		            String node = null;
		            String broker = null;

		            if(rb!=null)
		            {
		                node = rb.getNodeName();
		                broker = rb.getBrokerName();

		                if(rb.getConnectURL() != null)
		                    broker = broker + " (" + rb.getConnectURL() + ")";
		            }

		            // The message also carries the configured retry count and retry interval.
		            Object[] obj = { Config.ROUTING_NODE_NAME, Config.BROKER_NAME,
		                             node == null ? "<unknown node>" : node,
		                             broker == null ? "<unknown broker>" : broker,
		                             Integer.toString(Config.CONNECT_RETRY_COUNT),
		                             Long.toString(Config.CONNECT_RETRY_INTERVAL) };

		            BrokerComponent.getComponentContext().logMessage(
		            MessageFormat.format(prAccessor.getString("RTCONN_FAILURE_AND_RETRY"), obj) + " " + ge.getMessage(),
		            Config.WARNING);
		            configLoggedConnectFailureTrue(re);
		        }

		        prepareRetry( rb, re );
		        successFlag = false;
		        return successFlag;
		    }
			finally
			{
				unsetMonitorCheckingNull();
			}
			
			return successFlag;
		}

		// Logs the authentication failure, records reason 8 on the retry state, prepares a retry
		// and always returns false.
		private boolean prepareRetry(RetryElem re,
				RemoteBroker rb,
				ERouterAuthenticationFailure rafe) throws InterruptedException {
			BrokerComponent.getComponentContext().logMessage(
			  rafe.getMessage(),
			  rafe,
			  Config.WARNING);
			if (re != null)
			{
     				  re.setLastUndeliveredReason(8);
			}
			prepareRetry( rb, re );
			return false;
		}

		// Logs the formatted authentication message, records reason 7, prepares a retry and always
		// returns false.
		private boolean formatPopulateIndeliveredReasonAndRetry(String msg,
				Object[] obj, RetryElem re, RemoteBroker rb,
				EInauthenticClient ice) throws InterruptedException {
			BrokerComponent.getComponentContext().logMessage(
			  MessageFormat.format(msg,obj),
			  ice,
			  Config.WARNING);
			if (re != null)
			{
			          re.setLastUndeliveredReason(7);
			}
			prepareRetry( rb, re );
			return false;
		}
		private static void clearOutRetryElem(RetryElem re) {
			if(re == null)
				return;
		  re.resetRetryInfo();
		}

		private static void configLoggedConnectFailureTrue(RetryElem re) {
			if(re == null)
				return;
			re.setLoggedConnectFailure(true);
		}

		private void unsetMonitorCheckingNull() {
			if ( m_monitorThread != null )
			  m_monitorThread.unsetMonitor();
		}

		//connect failures are always logged on the first attempt; after that they are only
		//logged when the 0x40 trace mask bit is set.
		private boolean logConnectFailure(boolean firstConnectAttempt)
		{
			if (firstConnectAttempt)
				return true;
			BrokerComponent brokerComponent = BrokerComponent.getBrokerComponent();
			int traceMask = brokerComponent.getTraceMask();
			if ((traceMask&0x40) == 0)
				return false;
			return true;
		}

		// Submits with no queue claim, so nothing stops this task from running alongside another
		// task for the same queue.
		boolean submitDRATask(IDRATask task)
	  {
		  return m_asyncTaskControl.submitDRATask(task);
	  }


  // The single loop that turns requests and queue states into DRA tasks; it sleeps on
  // m_connectRequests when there is nothing to do.
  class RemoteBrokerConnectThread extends DebugThread {

    private boolean DEBUG1;

    RemoteBrokerConnectThread()
    {
      super("RemoteBrokerConnectThread");
      DEBUG1 = (debugFlags & 0x40) > 0;
      if (DEBUG1) debug("Constructed; sync= " + sync);
    }
    /**
     * False only when the broker's pending queue already has an active task.
     */
    public boolean isOkToWakeUp(IRemoteBroker irb) {
    		String pq = null;
    		
    		if (irb != null) {
    		pq = irb.getPendingQueueName();

    		if ( m_asyncTaskControl.containsActiveTask( pq ))
    			return false;
    		}

    		
    		return true;
    }
 
    @SuppressWarnings("rawtypes")
	private String debugPQS(Vector vec) {
	if (vec.isEmpty()) return "<none>";
	Iterator it = vec.iterator();
	StringBuffer buf = new StringBuffer();
	while(it.hasNext()) {
	  String pq = (String) it.next();
	  buf.append(pq);
	  buf.append(";");
	}
	return buf.toString();
    }
    /**
     * Each pass handles node updates first, then submits at most one connect task, then dispatch
     * or remove tasks for idle queues, then decides whether to wait. The loop ends when the broker
     * exits, the thread is interrupted, or an InterruptedException reaches the outer try.
     */
    @SuppressWarnings("rawtypes")
	public void threadMain()
    {
      long numLoops = 0;
      long numWakeUps = 0;
      long numTasks = 0;

      long numConnects = 0;
      long numDispatch = 0;
      long numReroute = 0;
      long numDelete = 0;

      long oldNumTasks=0;
		
      long lastDebugPQ = System.currentTimeMillis();


      if (DEBUG1) debug("Starting...");
      try { // catch InterruptedExceptions, others are severe errors
	while( ! ( Broker.exiting || isInterrupted() ) )
	{
      	    numLoops++;
      	    boolean skippedReroute = false;

			// Process node updates
			if( ! m_nodeUpdates.isEmpty()) {
				synchronized(m_nodeUpdates) {
 
					Enumeration enu = m_nodeUpdates.keys();
					while(enu.hasMoreElements() && (!Broker.exiting)) 
					{
						String destinationNodeName = (String)enu.nextElement();
						String oldNodeName = (String)m_nodeUpdates.get(destinationNodeName);
						// Also clears the connect and ineligible requests of each matched broker.
						Vector pqs = getPendingQueuesToReroute(destinationNodeName,oldNodeName);
						if (DEBUG) debug("Node update; dest= " + destinationNodeName + " oldNodeName " + oldNodeName + " pqs.size= " + pqs.size());
						if (pqs.isEmpty()) {
							m_nodeUpdates.remove(destinationNodeName);
							if (DEBUG1) debug("Node update; dest= " + destinationNodeName + " oldNodeName " + oldNodeName + " No pqs to reroute...");
							continue;
						}
						// The reroute task claims every matched queue at once and only when none
						// of them is busy; otherwise the update stays and the pass is marked as
						// having skipped a reroute.
						if (!m_asyncTaskControl.containsActiveTask(pqs)) {
								IDRATask reroute = new DRAReroutePendingTask(destinationNodeName,oldNodeName,pqs);
								if (m_asyncTaskControl.submitDRATask(pqs,reroute)) {
									m_nodeUpdates.remove(destinationNodeName);
									numTasks++;
									numReroute++;
									if (sync) reroute.waitForCompletion();
									if (DEBUG1) debug("Submitted reroute task  for -- dest= " + destinationNodeName + " oldNodeName " + oldNodeName
											+ " pqs= " + debugPQS(pqs));
								} else  {
									skippedReroute = true;
									if (DEBUG1) debug("Reroute task postponed for -- dest= " + destinationNodeName + " oldNodeName " + oldNodeName
											+ " pqs= " + debugPQS(pqs));

								}
						}
						else {
							if (DEBUG1) debug("Reroute task postponed for: dest= " + destinationNodeName + " oldNodeName " + oldNodeName
									+ " pqs= " + debugPQS(pqs));
							skippedReroute = true;
						}
					}
				}
			}

			boolean isEmpty = true;

			IDRATask conntask = null;
			synchronized(m_connectRequests) {
				// Entries are removed from the first key one at a time before any check, so a
				// request whose broker is connected or whose queue is busy is dropped. The inner
				// loop stops after the first task is submitted or when the table runs empty.
				if( ! m_connectRequests.isEmpty()) {
					isEmpty = false;
					if (DEBUG) debug("threadMain: re/connect requests pending; size= " + m_connectRequests.size());
					boolean addedConnectTask = false;
					while (!addedConnectTask) {
						Enumeration enu = m_connectRequests.keys();
						if(!enu.hasMoreElements()) {
							isEmpty = true;
							break;
						}

						IRemoteBroker irb = (IRemoteBroker)enu.nextElement();
						RetryElem re = m_connectRequests.remove(irb);

						if(irb != null && (!irb.isConnected()) )
						{
							if(!m_asyncTaskControl.containsActiveTask(irb.getPendingQueueName())) {
								conntask = new DRAConnectTask(irb,re);
								addedConnectTask = m_asyncTaskControl.submitDRATask(irb.getPendingQueueName(),conntask);
								if (addedConnectTask) {
									numTasks++;
									numConnects++;
								} else {
									conntask = null;
									if (DEBUG1) debug("DRAConnectTask not added (submitDRATask); active task exists for " + irb.getPendingQueueName() + " irb= " + irb);
								}
							}
							else {
								if (DEBUG1) debug("DRAConnectTask not added; active task exists for " + irb.getPendingQueueName() + " irb= " + irb);
							}
						}
						else {
								if (DEBUG1) debug("DRAConnectTask not added; irb is null or connected  irb= " + irb);
						}
							
					}
				}
			}

			// With sync set, the connect task finishes before the loop goes on.
			if (conntask != null && sync) conntask.waitForCompletion();

			// While requests existed the thread skips the queue scan and loops again at once,
			// working through the connect requests first.
			if ( !isEmpty ) {
				// synchronized on m_connectRequests - so we dont have to check post-Wait
				if (DEBUG) debug("Continuing... 1");
				continue;
			}

			Iterator pmqnames = getRoutingQueue().
				getPendingQueueNames().iterator();

			// Each idle queue with a broker gets one task: a remove task when it is flagged for
			// removal, otherwise a dispatch task if the broker may send.
			while(pmqnames.hasNext()) {
				String name = (String) pmqnames.next();
				if( name == null) {
					if (DEBUG) debug("Pending queue is null ");
					continue;
				}

				// Determine if there is already an active task for this queue
				if( m_asyncTaskControl.containsActiveTask(name) ) {
					if (DEBUG1) debug("DRADispatchTask or DRARemoveTask not added; task already in progress; pqname= " + name);
					continue;
				}

				IRemoteBroker dispatchRB = getRoutingQueue().
					getPendingRemoteBroker(name);
				if( dispatchRB == null)
				{
					continue;
				}
				PendingQueue pq = getRoutingQueue().
					getPendingQueue( name, false);

				// Check for queue deletion
				if(pq == null)
				{
					continue;
				}

				// Check for delete
				if( pq.getRemoveMessagesFlag() )
				{
					IDRATask removeTask = new DRARemovePendingTask(dispatchRB,pq.getRemoveMessagesReasonCode());

					if( m_asyncTaskControl.submitDRATask(name, removeTask) )
					{
						if (DEBUG1) debug("Added remove task for " + name + " pq= " + pq.hashCode());
						numTasks++;
						numDelete++;
						if (sync) removeTask.waitForCompletion();
					}
					continue;
				}

				// Check for sendability
				if( !dispatchRB.isOkToSend( m_notifyLimiter ) )
				{
					boolean isCon = dispatchRB.isConnected();
					boolean connecting = dispatchRB.isConnecting();
					if (DEBUG1) debug("Can't Add dispatch task for pq= " + name + " isOkToSend= false " + dispatchRB + " connected= " + isCon + " connecting= " + connecting);
					continue;
				}

				IDRATask dispatchTask = new DRADispatchPendingTask(dispatchRB);

				// Task added - walk away
				if( m_asyncTaskControl.submitDRATask(name, dispatchTask) )
				{
					if (DEBUG) debug("Added dispatch task for pq= " + name);
					numTasks++;
					numDispatch++;
					if (sync) dispatchTask.waitForCompletion();
				} else {
					if (DEBUG1) debug("Cannot add dispatch task for pq= " + name + " submitDRATask returned false" );
				}
			}


			synchronized( m_connectRequests )
			{
				boolean canProcess = false;
				Vector needRetry = new Vector();
				Vector queuesToProcess = new Vector();

				// Fills the two vectors: queues that can be worked on now, and brokers that need
				// another connect attempt.
				canProcess = getRoutingQueue().
					canProcessAnyPendingQueue(queuesToProcess,
							needRetry,
							m_notifyLimiter );

				if (canProcess)
				{
					int numActive = 0;
					Enumeration enu = queuesToProcess.elements();
					while (enu.hasMoreElements())
					{
						String qname = (String)enu.nextElement();
						if( m_asyncTaskControl.containsActiveTask(qname) )
							numActive++;
					}
					// When every processable queue already has a task there is nothing new to do,
					// and the wakeup comes from taskCompleted.
					if (numActive == queuesToProcess.size())
					{
						if (DEBUG) debug("Resetting canProcess=false; numActive= " + numActive);
						canProcess = false;
					}
				}

				// A broker that needs a retry goes to the ineligible table unless it already has a
				// connect request or a task owns its queue.
				Enumeration enu = needRetry.elements();
				while(enu.hasMoreElements())
				{
					IRemoteBroker irb = (IRemoteBroker)enu.nextElement();
					if(irb == null)
						continue;

					if(m_connectRequests.get(irb) != null)
						continue;

					if(m_asyncTaskControl.containsActiveTask(irb.getPendingQueueName()))
						continue;

					if (DEBUG1)
						debug("adding ineligible request for " + irb);

					addIneligibleRequest(irb);

				}

				// Waits only when nothing can be processed, no request is queued and the broker is
				// not exiting. A skipped reroute with no tasks active means the blocking claim has
				// gone, so the pass repeats at once.
				if( !canProcess  && m_connectRequests.isEmpty() && !Broker.exiting )
				{
					if (skippedReroute && !m_asyncTaskControl.hasActiveTasks()) {
						 if (DEBUG1) debug("Continuing... 2");
						continue;
					}

					if (DEBUG) debug("threadMain: re/connect requests = " 
							+ m_connectRequests.size() + ", wait on m_connectRequests...");

					// Untimed; released by wakeUpConnectThread, addConnectRequest or a finished
					// task that asks for it.
					m_connectRequests.wait();
					numWakeUps++;

				}
				else if (DEBUG1) debug("Continuing... 3 canProcess= " + canProcess + " connectreqSize= " + m_connectRequests.size());
			}

			if (DEBUG1) {
				long time = System.currentTimeMillis();
				// With the 0x40 debug flag, the queues are logged at most once every 30 seconds.
				if ( (time - lastDebugPQ) > 30000) {
					int ct = debugPendingQueues();
					lastDebugPQ = System.currentTimeMillis();
					if (DEBUG1) debug("PQ debug completed; ct= " + ct);
				}
			}


		}
      } catch (InterruptedException ie) {
	// exit method
      } finally {
	  if (DEBUG) debug("threadMain: exiting, broker exiting = " + Broker.exiting);
      }

    }
  }



  // Retry state for one broker; every time field holds seconds since the epoch. Holding only
  // primitive fields, a clone is a complete independent copy.
  class RetryElem implements Cloneable
  {
    public int     m_retryAttempts;
    public long    m_lastRetryTime;
    public boolean m_connectAttempt;
    public long    m_initialConnectTime;
    public boolean m_pause;
    public boolean m_loggedConnectFailure=false;
    public int     m_lastUndeliveredReason=-1;

    RetryElem(long currTime)
    {
      m_retryAttempts = 0;
      m_lastRetryTime = currTime;
      m_connectAttempt = false;
      m_initialConnectTime = currTime;
      m_pause = false;
    }

    public Object clone() {
      RetryElem re = null;
      try {
	re = (RetryElem) super.clone();
      } catch (CloneNotSupportedException e) {
      } // ignore - we impl cloneable
      
      return re;
    }

    /**
     * Same test as hasIntervalPassed.
     */
    synchronized boolean isTimeToRetry()
    {
      return hasIntervalPassed();
    }

    /**
     * Example: last retry at 100 and an interval of 30 gives true from 130 on.
     */
    synchronized boolean hasIntervalPassed()
    {
      long diff = (System.currentTimeMillis() / 1000) - m_lastRetryTime;
      return (diff >= Config.CONNECT_RETRY_INTERVAL);
    }

    /**
     * Example: a retry count of 3 is reached after the third updateRetryInfo.
     */
    synchronized boolean hasMadeMaxRetries()
    {
      return (m_retryAttempts >= Config.CONNECT_RETRY_COUNT);
    }

    synchronized boolean isPaused()
    {
      return m_pause;
    }
    synchronized void pauseOn()
    {
      m_pause = true;
    }
    synchronized void pauseOff()
    {
      m_pause = false;
    }
    synchronized long getLastRetryTime()
    {
      return m_lastRetryTime;
    }
    synchronized boolean hasMadeConnectAttempt()
    {
      return m_connectAttempt;
    }

    synchronized long getInitialConnectTime()
    {
      return m_initialConnectTime;
    }

    synchronized boolean hasRoutingTimedOut()
    {
      long diff = (System.currentTimeMillis() / 1000) - m_initialConnectTime;
      return (diff >= Config.ROUTING_TIMEOUT);
    }

    /**
     * Restarts the retry interval from now and counts one more attempt.
     */
    synchronized void updateRetryInfo(String rbName)
    {
      m_lastRetryTime = System.currentTimeMillis() / 1000;
      m_retryAttempts++;
      m_connectAttempt = true;
      if( checkDebugFlags( 16 ) )
      {
	debug("updateRetryInfo: RemoteBroker = " + rbName + ", retry attempts = " + m_retryAttempts +
	      ", last retry time = " + m_lastRetryTime + ", current time = " + System.currentTimeMillis() / 1000);
      }
    }

    /**
     * Leaves the initial connect time, the logged flag and the undelivered reason as they are, so
     * the routing timeout still counts from the first request.
     */
    synchronized void resetRetryInfo()
    {
      m_lastRetryTime = System.currentTimeMillis() / 1000;
      m_retryAttempts = 0;
      m_connectAttempt = false;
    }


    synchronized boolean loggedConnectFailure()
    {
      return m_loggedConnectFailure;
    }

    synchronized void setLoggedConnectFailure(boolean loggedConnectFailure)
    {
      m_loggedConnectFailure = loggedConnectFailure;
    }

    synchronized void clearLastUndeliveredReason()
    {
            m_lastUndeliveredReason = -1;
    }

    synchronized void setLastUndeliveredReason(int lastUndeliveredReason)
    {
            m_lastUndeliveredReason = lastUndeliveredReason;
    }

    synchronized int getLastUndeliveredReason()
    {
            return m_lastUndeliveredReason;
    }


  }

  // This is the retry thread.  Entries are added to the m_ineligibleRetryRequests structure
  // while they wait for their next retry.  The retry thread wakes up
  // periodically and checks to see if any entires are ready for addition back into the failed
  // connect request table and if not, waiting for the next cycle.

  class RetryInfoThread extends DebugThread
  {
    /**
     * Moves ineligible entries whose interval has passed back into m_connectRequests.
     */
    RetryInfoThread()
    {
      super("RetryInfoThread");
    }

    @SuppressWarnings("rawtypes")
	public void threadMain()
    {
      try {
      while( ! ( Broker.exiting || isInterrupted() ) )
      {
        synchronized( m_ineligibleRetryRequests )
        {
          if ( ! m_ineligibleRetryRequests.isEmpty() ) ;
          else
              m_ineligibleRetryRequests.wait();
        }
        if( DEBUG )
          debug("threadMain: ineligible retry requests =  " + m_ineligibleRetryRequests.size());

        // Starts at the full retry interval and shrinks to the nearest upcoming deadline, in
        // seconds.
        long sleepInterval = Config.CONNECT_RETRY_INTERVAL;

        Enumeration enu = null;
        IRemoteBroker irb = null;
        RetryElem re = null;
        long elapsedTime = 0;
        long remainingTime = Config.CONNECT_RETRY_INTERVAL;
        Vector connectRequests = new Vector();
        Object[] connectRequest = null;

        synchronized( m_ineligibleRetryRequests )
        {

          // iterate through the list of ineligible requests
          enu = m_ineligibleRetryRequests.keys();
          while(enu.hasMoreElements() && (! Broker.exiting) )
          {
            irb = (IRemoteBroker) enu.nextElement();
            re = m_ineligibleRetryRequests.get(irb);

            //get the elapsed time since we last tried to connect to the RemoteBroker
            elapsedTime = (System.currentTimeMillis() / 1000) - re.getLastRetryTime();

            if( DEBUG )
            {
              debug("threadMain: retry elem for RemoteBroker node: " +
                        irb.getNodeName() + ", hashcode = " + irb.hashCode() +
                            ", elapsed time since last retry = " + elapsedTime);
              debug("threadMain: elapsedTime = " + elapsedTime);
            }

            // An unpaused entry waits the retry interval; a paused one waits s_pauseInterval.
            // Example: an interval of 30 and 12 seconds elapsed leave 18.
            if (!re.isPaused())
            {
              //check to see if enough time has elapsed between the last connect attempt and now
              if( elapsedTime >= Config.CONNECT_RETRY_INTERVAL )
              {
                connectRequest = removeBrokerAddConnectRequest(irb, re, connectRequests);
                continue;
              }
              else
              {
                //subtract from the current retry sleep interval, the difference between the time on the
                //wait calendar and the Interval.  we may wake up earlier; find the earliest
                //wakeup time.  we need to catch the case where we make it into the if
                //statement below, and have not updated our retry information ...
                //in which case, the sleep interval will be < 0.
                long interval = Config.CONNECT_RETRY_INTERVAL - elapsedTime;
                remainingTime = (interval > 0 ? interval : 0);
              }
            }
            else
            {
              if (elapsedTime >= s_pauseInterval)
              {
                connectRequest = removeBrokerAddConnectRequest(irb, re, connectRequests);
                continue;
              }
              else
              {
                remainingTime = (s_pauseInterval - elapsedTime);
              }
            }

            if( DEBUG )
            {
              debug("threadMain: remaining time = " + remainingTime);
              debug("threadMain: sleep interval = " + sleepInterval);
            }

            //to determine our new sleep interval, we take the remaining time (the
            //interval), and subtract from it the time that has elapsed between
            //now and our current last retry time for this entry.  if the difference
            //is less than the last sleep interval, set the sleep interval = this difference,
            //so we can be sure to wake up in time for this check the next time around
            if( ( remainingTime > 0 ) && ( remainingTime < sleepInterval ) )
              sleepInterval = remainingTime;
            else if (sleepInterval <= 0)
              sleepInterval = s_pauseInterval;
 
            if( DEBUG )
            {
              debug("threadMain: sleep interval = " + sleepInterval);
            }
          }
        }

          IRemoteBroker remoteBroker = null;
          RetryElem retryElem = null;
          boolean paused = false;

          enu = connectRequests.elements();

          // iterate through the list of eligible requests
          while(enu.hasMoreElements() && (! Broker.exiting) )
          {

            connectRequest = (Object[]) enu.nextElement();

            remoteBroker = (IRemoteBroker) connectRequest[0];
            retryElem = (RetryElem) connectRequest[1];
            paused = retryElem.isPaused();

            if ( DEBUG)
            {
                if (!paused)
                    debug("threadMain, add conn request #2...");
                else
                    debug("threadMain, add conn request #3...");
            }

            // The pause is cleared before the entry returns, so the next failure counts as an
            // ordinary retry.
            if (paused)
            {
                retryElem.pauseOff();
            }

            // Add the request back to the real retry table
            boolean conn = addConnectRequest(remoteBroker, retryElem);
            if ( DEBUG)
            {
                if (!paused)
                    debug("threadMain: not paused #2, irb connected = " + conn + " (interesting if this is true)...");
                else
                    debug("threadMain: paused #3, irb connected = " + conn + " (interesting if this is true)...");
            }
          }

        // Sleeps only when entries remain; otherwise the loop goes back to waiting on the empty
        // table.
        if(!m_ineligibleRetryRequests.isEmpty() && !Broker.exiting )
        {
          if( DEBUG )
          {
            debug("threadMain: retry info thread going to sleep at " + System.currentTimeMillis() +
                      ", for " + sleepInterval + " seconds...");
          }

          Thread.sleep(sleepInterval * 1000);

          if( DEBUG )
          {
            debug("threadMain: retry info thread woke up at " + System.currentTimeMillis());
          }
        }
      }
      } catch (InterruptedException ie) {
      } finally { 
	    if( DEBUG )
	      debug("threadMain: retry thread exiting, broker exiting = " + Broker.exiting);
      }

    }

    /**
     * Called with the ineligible table's lock held; collects the pair for the re-add step.
     */
    private Object[] removeBrokerAddConnectRequest(IRemoteBroker irb,
						   RetryElem re,
						   Vector connectRequests)
    {
      m_ineligibleRetryRequests.remove(irb);
      Object[] connectRequest = new Object[2];
      connectRequest[0] = irb;
      connectRequest[1] = re;
      connectRequests.addElement(connectRequest);
      return connectRequest;
    }

  }

  // Tracks which pending queue names are owned by a submitted task; a name maps to its task until
  // taskCompleted releases it, and every claim check runs under the m_activePQs lock.
  class AsyncTaskControl extends DebugObject implements ITaskCompletionListener
  {

    // Map of active PQ names
    private Hashtable m_activePQs = new Hashtable();

    /**
     * Needs m_DRAThreadPool already created, which the helper's constructor ensures.
     */
    AsyncTaskControl()
    {
      m_DRAThreadPool.setTaskCompletionListener(this);
    }

    /**
     * Queues the task without claiming any name and always reports success.
     */
    private boolean submitDRATask(IDRATask task)
    {

      m_DRAThreadPool.addDRATask(task);

      if (DEBUG)
	  debug("added task; numAsynTasks= " + m_activePQs.size() + " task= " + task.getClass().getName() );

      return true;
    }

    /**
     * Returns false and leaves the task unqueued when the name is already owned.
     */
    private boolean submitDRATask(String id, IDRATask task)
    {
      boolean added = addActiveTask(id,task);

      if (added)
	m_DRAThreadPool.addDRATask(task);

      return added;
    }

    /**
     * All or nothing: either none of the names is owned and all are claimed by this task, or
     * nothing is claimed.
     */
    private boolean submitDRATask(Vector ids, IDRATask task)
    {
      boolean added = addActiveTask(ids,task);

      if (added)
	m_DRAThreadPool.addDRATask(task);

      return added;
    }

    private boolean containsActiveTask(String id)
    {
      return m_activePQs.containsKey(id);
    }

    @SuppressWarnings("rawtypes")
	private boolean containsActiveTask(Vector vec) {
      synchronized(m_activePQs) {
	Iterator it = vec.iterator();
	while(it.hasNext()) {
	  String pq = (String) it.next();
	  if (containsActiveTask(pq)) return true;
	}
      }
      return false;
    }

    private boolean hasActiveTasks() {
      return (m_activePQs.size() > 0);
    }

    private boolean addActiveTask(String id, IDRATask task)
    {
      synchronized(m_activePQs) {

      if( containsActiveTask(id) )
      {
		return false;
      }

      m_activePQs.put(id, task);
      }

      debugData(id,task);

      return true;
    }
    
    @SuppressWarnings("unchecked")
	private boolean addActiveTask(Vector vec, IDRATask task)
    {
      synchronized(m_activePQs) {
        if( containsActiveTask(vec) ) return false;
        Iterator it = vec.iterator();
        while(it.hasNext()) {
          String pq = (String) it.next();
          m_activePQs.put(pq, task);
          debugData(pq,task);
        }
      }
      return true;
  }

    private void debugData(String pq, IDRATask task) {

      if (DEBUG)
	  debug("added " + pq + " numAsynTasks= " + m_activePQs.size() + " task= " + task.getClass().getName());

    }
    /**
     * Releases the task's names first: each element when its target identity is a Vector, else the
     * identity itself. It then marks the task completed and, if the task asks, wakes the connect
     * thread, which then sees the queues free.
     */
    public void taskCompleted(IDRATask task)
    {
      if (null != task.getTargetObjectIdent()) {
        if (task.getTargetObjectIdent() instanceof Vector) {
          synchronized(m_activePQs) {
            Iterator it = ((Vector)task.getTargetObjectIdent()).iterator();
            while(it.hasNext()) {
              Object obj = it.next();
              m_activePQs.remove(obj);
              if (DEBUG) debug("removed " + (String)obj);
            }
          }
        } else {
	  m_activePQs.remove( task.getTargetObjectIdent() );
          if (DEBUG) debug("removed " + task.getTargetObjectIdent() + " numAsyncTasks= " + m_activePQs.size() );
        }
      }
      else if (DEBUG) {
	  debug("removed " + task.getClass().getName() + " numAsyncTasks= " + m_activePQs.size() );
      }

      task.setCompleted();

      if ( task.notifyDispatcher() )
      {

		wakeUpConnectThread();

      }
    }
  }
}
