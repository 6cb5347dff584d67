/*
 * Tracks pending get requests from local and remote clients and drives delivery of enqueued
 * messages to them, and keeps per-queue metric statistics. addRequest stores a request in one of
 * two FastVectors under m_dispatchMutex and calls initiateDispatching, which either delivers at
 * once on the caller's thread or puts the queue on the AgentQueueDispatcher's list. The dispatcher
 * later calls processDispatchRequests, which makes another synchronous pass. Dispatching happens
 * only between dispatchStartup and dispatchShutdown. The static metric methods share one registrar
 * and walk the registered queues; each queue then creates, registers or drops its own IStatistic
 * fields, which the update methods feed as messages arrive and leave.
 */
package progress.message.broker;

import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;
import com.bradetec.mq.components.BrokerComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;
import progress.message.zclient.FastVector;

/**
 * Implements IMinEnqueuePriorityListener so that a priority change can restart dispatching through
 * notifyMinEnqueuePriorityChange.
 */
public abstract class BaseAgentQueue extends DebugObject implements IAgentQueue, IMinEnqueuePriorityListener{
	
	// Variables -------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------
	
	protected AgentQueueDispatcher			    m_dispatcher	      = null;
	/**
	 * Requests from remote clients. This list is only filled when the queue is clustered, and it
	 * is not final because clearAllRemoteRequests swaps in a new vector.
	 */
	private FastVector							m_remoteGetRequests   = new FastVector();
	/**
	 * Requests from local clients, kept in arrival order. Each sync pass serves this list before
	 * the remote one.
	 */
	private final FastVector                    m_localGetRequests    = new FastVector();
	/**
	 * Guards both request vectors and the two dispatch flags. Every method that reads or changes
	 * them takes this lock.
	 */
	private final Object                        m_dispatchMutex       = new Object();
	/**
	 * True only between dispatchStartup and dispatchShutdown. While it is false,
	 * initiateDispatching returns at once.
	 */
	private boolean                             m_dispatchStarted     = false;
	/**
	 * True while this queue sits on the dispatcher's list. It stops the queue from being added
	 * twice.
	 */
	private boolean                             m_pendingDispatch     = false;
	/**
	 * Static lock shared by all queues. It serialises enableMetrics and disableMetrics.
	 */
	private static Object                       m_metricsMutex        = new Object();
	/**
	 * Registrar stored by enableMetrics and shared by every queue. Until it is set,
	 * checkInstanceMetricEnabled reports every metric as disabled.
	 */
	private static IMetricsRegistrar            m_metricsRegistrar ;
	/**
	 * Each rate statistic stays null while its metric is disabled. updateStatistics then skips it.
	 */
	protected IStatistic                        m_queueRecvdPerSecStat;
	protected IStatistic                        m_queueDelvdPerSecStat;
	protected IStatistic                        m_queueBytesRecvdPerSecStat;
	protected IStatistic                        m_queueBytesDelvdPerSecStat;
	/**
	 * One statistic serves both the max-depth and the message-count metrics. It is registered
	 * under both instance ids.
	 */
	protected IStatistic                        m_queueMaxDepthStat;
	/**
	 * Records that the max-depth metric is using m_queueMaxDepthStat.
	 */
	private boolean                             m_queueMaxDepthInstanceEnabled;
	/**
	 * Records that the count metric is using m_queueMaxDepthStat. The statistic is dropped only
	 * when both flags are false.
	 */
	private boolean                             m_queueCountInstanceEnabled;
	/**
	 * Size, age and time-in-queue statistics, each null while its metric is off.
	 */
	protected IStatistic                        m_queueSizeStat;
	protected IStatistic                        m_maxAgeStat;
	protected IStatistic                        m_timeInQueueStat;
	
	
	// Constructs ------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------
	
	public BaseAgentQueue(){
	}

	/**
	 * The name is handed to DebugObject for debug output.
	 */
	public BaseAgentQueue(String debugName){
		super (debugName);
	}
	

	// Override -------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------

	@Override
	final public boolean canLogFlushBeDelayed() {
	    // Locks the queue object itself. getRequestCount then also takes m_dispatchMutex inside
	    // this lock.
	    synchronized (this) {
	        // For example, a queue 3 percent full passes the first test. A queue holding 10
	        // messages against 12 outstanding requests passes the second.
	        final boolean fewPending = (getPercentageFull() < 5L
	                || getTotalEnqueued() <= getRequestCount());     // no more queued msgs than outstanding requests
    		
	        // Needs at least one receiver, and none of them may be non-delayable.
	        final boolean delayableReceivers = getReceiverCount() > 0 && getNonDelayableReceiverCount() <= 0;


	        // The flush may be delayed only when few messages are pending and every receiver
	        // allows the delay.
	        return fewPending && delayableReceivers;
	    }
	}

	/**
	 * Records that client cid wants count more messages, then tries to deliver at once on the
	 * calling thread.
	 */
	protected final void addRequest(long cid, int count, boolean isRemoteRequest)
	{
	    // Remote requests are dropped when the queue is not clustered.
	    if (isRemoteRequest && !isClustered())
	        return;

	    synchronized (m_dispatchMutex)
	    {
	        if (isRemoteRequest)
	        {
	            this.m_remoteGetRequests.addElement(new GetRequest(cid, count)); 
	        }
	        else
	        {
	            this.m_localGetRequests.addElement(new GetRequest(cid, count)); 
	            // Only a new local request can trigger the outstanding-request hook.
	            generateRemoteGetsIfNeeded();
	        }
	        // sync=true makes a delivery attempt in this thread before falling back to the
	        // dispatcher.
	        initiateDispatching(true);
	    }
	}
    
	/**
	 * Calls onOutstandingLocalClientGetRequests when the queue is clustered, holds local requests
	 * and is empty.
	 */
	protected final void generateRemoteGetsIfNeeded()
	{
		synchronized (m_dispatchMutex)
		{
			if (m_localGetRequests.m_count > 0 && isClustered())
			{
				if (getTotalEnqueued() == 0)
					onOutstandingLocalClientGetRequests();
			}
		}
	}
	
	@Override
	public final void clearAllRemoteRequests()
	{
		synchronized (m_dispatchMutex)
		{
			// Replaces the vector instead of emptying it, so every remote request is dropped in
			// one step.
			m_remoteGetRequests  = new FastVector();
		}
	}
	
	/**
	 * Total outstanding requests, local and remote, counted by entries and not by messages.
	 */
	private final int getRequestCount()
	{
	    synchronized (m_dispatchMutex)
		{
			return m_localGetRequests.m_count + m_remoteGetRequests.m_count;
		}
	}

	@Override
	public final void startDelivery(long cid){
	    // The cid is not used: this only starts an asynchronous dispatch attempt for the whole
	    // queue.
	    initiateDispatching();
	}

	@Override
	public final void clearRemoteRequests(long cid)
	{
		synchronized (m_dispatchMutex)
		{
			// i advances only when nothing is removed, because removeElementAt shifts the later
			// entries down. With entries for clients A, B, A and cid A, both A entries go and B is
			// kept.
			for (int i = 0;  i < m_remoteGetRequests.m_count; )
			{
				if (((GetRequest)m_remoteGetRequests.m_data[i]).m_client == cid)
				{
					if (DEBUG)
					{	
						debug("AgentQueueDispatcher$RequestQueue.clearRemoteRequests: " + 
							"Removing REMOTE get request" + " CID:" +
							((GetRequest)m_remoteGetRequests.m_data[i]).m_client + ", count = " +
							((GetRequest)m_remoteGetRequests.m_data[i]).m_count);
					}
					// After the removal, index i now holds the next entry, so it is checked again.
					m_remoteGetRequests.removeElementAt(i);
				}
				else
					++i;
			}
		}		
	}
	
	@Override
	public final void clearLocalRequests(long cid){
		synchronized(m_dispatchMutex){
			// Same removal loop as clearRemoteRequests, applied to the local list.
			for (int i = 0;  i < m_localGetRequests.m_count; ){
				if (((GetRequest)m_localGetRequests.m_data[i]).m_client == cid){
					if (DEBUG)
					{
						debug("AgentQueueDispatcher$RequestQueue.clearRequests: " + 
							"Removing request" + " CID:" +
							((GetRequest)m_localGetRequests.m_data[i]).m_client + ", count = " +
							((GetRequest)m_localGetRequests.m_data[i]).m_count);
					}
					m_localGetRequests.removeElementAt(i);
				}
				else{
					++i;
				}
			}
		}
	}
	
    /**
     * Stores the dispatcher, marks dispatching as started and runs a first attempt for requests
     * already queued.
     */
    protected final void dispatchStartup(AgentQueueDispatcher dispatcher)
    {
        // Set before the flag, so initiateDispatching never reaches addQueueToDispatchList with a
        // null dispatcher.
        m_dispatcher = dispatcher;
         
        synchronized(m_dispatchMutex)
        {
            m_dispatchStarted = true;
            initiateDispatching();              
        }
    }

	/**
	 * Stops further dispatching and takes the queue off the dispatcher's list if it is there.
	 */
	protected final void dispatchShutdown()
	{
	    synchronized(m_dispatchMutex)
	    {
	        m_dispatchStarted = false;
	        // Called while m_dispatchMutex is held, as cancelPendingDispatch expects.
	        cancelPendingDispatch();
	    }
	}
	@Override
	public void notifyMinEnqueuePriorityChange(){
		if(DEBUG){
			debug(" ++++++UNBLOCKING++++++ notifyMinEnqueuePriorityChange");
		}
		
		// Asynchronous path (sync=false), so this listener callback does not deliver messages
		// itself.
		initiateDispatching();		
	}
	
	protected final void initiateDispatching(){
		initiateDispatching(false);
	}
	
	/**
	 * With sync=true, tries to serve requests here first. Otherwise, or when that pass fails, it
	 * queues this object once with the dispatcher, which later calls processDispatchRequests.
	 */
	protected final void initiateDispatching(boolean sync)
	{
	    synchronized(m_dispatchMutex)
	    {
	        if (!m_dispatchStarted)
	            return;
	                
	        // isDispatchNeeded also passes for an empty clustered queue, so the
	        // outstanding-request hook can still fire.
	        if (!isDispatchNeeded())
	            return;
	            
	        if (sync)
		    {   	
		       try
		       {
		    	   // Returns true when the pass ended without a failed dispatch, or when failures
		    	   // left nothing more to deliver.
		    	   if (doSyncDispatchingInternal())
		    	   {   	   
		    		   // The work is done, so a queued asynchronous attempt is withdrawn.
		    		   cancelPendingDispatch();
		    		   if (DEBUG)
		    		   	   debug("Sync Dispatch success!");
		    		   return;
		    	   }
	    		   
	    		   if (DEBUG)
	    			   debug("Sync Dispatch was not successful.");
			   }
	  		   catch (InterruptedException ie)
	  		   {	 
		           // restore the interrupt flag and fall back to the dispatcher
		           Thread.currentThread().interrupt();
	  		   }
		    }

			// Reached after a failed sync pass, an interrupt or when sync is false. The flag keeps
			// the queue on the dispatcher's list only once.
			if (!m_pendingDispatch)
			{	    
	            m_pendingDispatch = true;
	            m_dispatcher.addQueueToDispatchList(this);
			}
		}
	}
    
    /**
     * Callers must hold m_dispatchMutex. If the dispatcher does not remove the queue, the flag
     * stays true until processDispatchRequests clears it.
     */
    private void cancelPendingDispatch()
    {
    	if (m_pendingDispatch)
    	{
    		if (m_dispatcher.removeQueueFromDispatchList(this))
    			m_pendingDispatch = false;
    	}
    }
    
    /**
     * Called by the dispatcher for a queue on its list. The flag is cleared first, so a sync pass
     * that fails inside can queue the queue again.
     */
    @Override
    public final void processDispatchRequests() throws InterruptedException
    {
        synchronized(m_dispatchMutex)
        {
        	m_pendingDispatch = false;
        	
            if(DEBUG){
            	debug("AQD DISPATCH on queue: " + getDispatchDebugStats());
            }
            
            initiateDispatching(true);
            
            if(DEBUG){
            	debug("AQD DISPATCH FINISHED on queue: " + getDispatchDebugStats());
            }
        }
    }
    
	/**
	 * Debug text with the queue name, its depth and both request counts.
	 */
	private final String getDispatchDebugStats()
	{
		return this.getQueueName() + "\n count: " + getTotalEnqueued() + " locReq: " + m_localGetRequests.m_count + " remReq: " + m_remoteGetRequests.m_count;      		
	}

	/**
	 * Runs one synchronous pass over the local list, then the remote list. It returns false only
	 * when some dispatch failed and both requests and messages still remain, which tells the
	 * caller to fall back to the dispatcher.
	 */
	private final boolean doSyncDispatchingInternal() throws InterruptedException
	{
		if (DEBUG){
			debug("Processing sync dispatches on queue: " + getDispatchDebugStats());
	    }
	    
		boolean reinitiateDispatching = false;

		// Local clients are served before remote ones, so they see the messages first.
		if (m_localGetRequests.m_count > 0)
		{
		    if (!processGetRequestsListInternal(m_localGetRequests, false))
		       reinitiateDispatching = true;
		}
		
		if (m_remoteGetRequests.m_count > 0)
		{			
			if (!processGetRequestsListInternal(m_remoteGetRequests, true))
				reinitiateDispatching = true;
		}	
			
		if (DEBUG)
			debug("Finished dispatches on queue: " + getDispatchDebugStats());

		// If a failure happened but the queue is now empty or has no requests, the pass still
		// counts as finished.
		if (reinitiateDispatching && canDispatch())
			return false;
	
		return true;
	}
	
	/**
	 * Walks getReqs and delivers to each client in turn. The result of dispatch is the number of
	 * messages delivered, and a negative result marks a failure. Returns false if any dispatch
	 * failed.
	 */
	private final boolean processGetRequestsListInternal(FastVector getReqs, boolean remote) throws InterruptedException
	{
	    boolean initFlag = false;

	    for (int i = 0, dispatched = 0;  i < getReqs.m_count; )
	    {
	    	if (DEBUG)
	    		debug("AgentQueueDispatcher: dispatching while loop for remote=" + remote + " get request i:" + i + " rq.m_remoteRequests.m_count: " + getReqs.m_count);	        
	            
	        GetRequest req = (GetRequest) getReqs.m_data[i];
	            
	        // Stops as soon as the queue is empty. The remaining requests stay for a later pass.
	        if (getTotalEnqueued() == 0){
	        	break;
	        }
	            
	        if (DEBUG){
	        	debug("dispatching to CID:" + req.m_client + "from queue " + this.getQueueName() + ", count = " + req.m_count);
	        }
	        
	        
	        dispatched = dispatch(req.m_client, req.m_count, remote);
	        
	        // On a failure the request keeps its count and stays in the list. The loop moves on to
	        // the next client.
	        if (dispatched < 0)
	        {
	        	initFlag = true;
	        }
	        else
	        {
	            req.m_count -= dispatched;
	        }
	        // For example, a request for 5 that gets 3 keeps 2 and i advances. If it later gets 2
	        // it reaches 0 and is removed, so i stays on the shifted list.
	        if (req.m_count == 0)
	        {
	            getReqs.removeElementAt(i);
	        }
	        else
	        {
	        	++i;
	        }	        
	    }
	            
		if (!remote)
		{
			// requests still left after this pass are reported as outstanding
			if (getReqs.m_count > 0)
			{
				// Invoked only for local lists that still hold entries after the pass.
				onOutstandingLocalClientGetRequests();
			}
		}

		// True when no dispatch in this pass returned a negative value.
		return !initFlag;
	}
	
	/**
	 * Needs requests, plus either messages on the queue or clustering. A clustered queue with no
	 * messages still runs a pass.
	 */
	private final boolean isDispatchNeeded()
	{
		return (m_localGetRequests.m_count > 0 || m_remoteGetRequests.m_count > 0)
				&& (isClustered() || getTotalEnqueued() > 0);
	}
	
	/**
	 * Stricter than isDispatchNeeded: there must be both requests and messages, with clustering
	 * ignored.
	 */
	private final boolean canDispatch()
	{
		return (m_localGetRequests.m_count > 0 || m_remoteGetRequests.m_count > 0)
				&& getTotalEnqueued() > 0;
	}
	
	
	// Inner Classes ---------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------
	
	
    private final class GetRequest implements Cloneable
    {
        /**
         * Id of the client that made the request, matched against cid when requests are cleared.
         */
        long m_client;
        /**
         * Messages still wanted. It is reduced in place as dispatch delivers.
         */
        int  m_count;
		
        GetRequest(long client, int count)
        {
            m_client = client;
            m_count  = count;
        }		

        @Override
        public Object clone() throws CloneNotSupportedException
        {
            // Builds a new request with the same client and count.
            return new GetRequest(m_client, m_count);
        }
		
    }
  
	
	// Access methods -------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------
	
	@Override
	public IMessageGroupHandle getMessageGroupHandle(){
		// Default with no message group handle, which subclasses can override.
		return null;
	}
	
    /**
     * Builds the descriptors for the nine per-queue metrics. The numeric codes and boolean flags
     * are passed unchanged to MetricsFactory.createMetricInfo.
     */
    public static List getMetricsInfo() 
    {
        if (Config.DEBUG) 
        {   
            BrokerComponent.getComponentContext().logMessage("BaseAgentQueue - getMetricsInfo ", Config.INFO);
        }
        
        List infos = new ArrayList();
        
        
        infos.add(MetricsFactory.createMetricInfo(QUEUE_MSGS_RECEIVEDPERSECOND_METRIC,
                (short) 8,
                "Messages received by a queue per second",
                null,
                true, true, true, true,
                "messages per second"));
        
        infos.add(MetricsFactory.createMetricInfo(QUEUE_MSGS_DELIVEREDPERSECOND_METRIC,
                (short) 8,
                "Messages delivered to a queue per second (including rejected messages).",
                null,
                true, true, true, true,
                "messages per second"));
        
        infos.add(MetricsFactory.createMetricInfo(QUEUE_BYTES_RECEIVEDPERSECOND_METRIC,
                (short) 8,
                "Bytes received by a queue per second",
                null,
                true, true, true, true,
                "bytes per second"));
        
        infos.add(MetricsFactory.createMetricInfo(QUEUE_BYTES_DELIVEREDPERSECOND_METRIC,
                (short) 8,
                "Bytes delivered to a queue per second (including rejected messages).",
                null,
                true, true, true, true,
                "bytes per second"));
        
        infos.add(MetricsFactory.createMetricInfo(QUEUE_MSGS_MAXDEPTH_METRIC,
                (short) 4,
                "Maximum number of messages in a queue during a collection interval.",
                null,
                true, true, false, false,
                "messages"));
        
        infos.add(MetricsFactory.createMetricInfo(QUEUE_MSGS_COUNT_METRIC,
                (short) 0,
                "Number of messages in a queue.",
                null,
                true, true, true, false,
                "messages"));

        infos.add(MetricsFactory.createMetricInfo(QUEUE_MSGS_SIZE_METRIC,
                (short) 0,
                "Size of messages in a queue.",
                null,
                true, true, true, false,
                "bytes"));
        
        infos.add(MetricsFactory.createMetricInfo(QUEUE_MSGS_MAXAGE_METRIC,
                (short) 0,
                "Age in seconds of the oldest message on the queue.",
                null,
                true, true, true, false,
                "seconds"));
        
        infos.add(MetricsFactory.createMetricInfo(QUEUE_MSGS_TIMEINQUEUE_METRIC,
                (short) 5,
                "Average time in the queue (in seconds) " +
                "of messages dequeued during a collection interval.",
                null,
                true, true, true, false,
                "seconds"));
        
        return infos;
        
    }
    
    /**
     * Stores the shared registrar, then refreshes each listed queue metric on every queue.
     */
    public static void enableMetrics(IMetricsRegistrar metricsRegistrar, IMetricIdentity[] ids) 
    {
        
        synchronized (m_metricsMutex)
        {
            if (Config.DEBUG) 
            {
                String s = "";
                for (int i=0; i < ids.length; ++i)
                {
                    s = s + "\n - " + ids[i].getName();
                }
                
                BrokerComponent.getComponentContext().logMessage("BaseAgentQueue - enableMetrics : " + s, Config.INFO);
            }
            
            
            m_metricsRegistrar = metricsRegistrar;
            
            checkEnabledMetrics(ids);
        }
    }
    
    
	/**
	 * Leaves the stored registrar in place. The refresh asks the registrar per queue, so metrics
	 * it now reports as disabled get switched off.
	 */
	public static void disableMetrics(IMetricsRegistrar metricsRegistrar, IMetricIdentity[] ids) 
    {
        synchronized (m_metricsMutex)
        {
            if (Config.DEBUG) 
            {   
                BrokerComponent.getComponentContext().logMessage("BaseAgentQueue - disabling metrics = " + ids, Config.INFO);                
            }
            
            
            checkEnabledMetrics(ids);
        }
    }



    /**
     * Ids that are not one of the nine queue metrics are ignored.
     */
    private static void checkEnabledMetrics(IMetricIdentity[] ids)
    {
        for (int i=0; i < ids.length; ++i)
        {
            if (ids[i].equals(QUEUE_MSGS_RECEIVEDPERSECOND_METRIC)
                    || ids[i].equals(QUEUE_MSGS_DELIVEREDPERSECOND_METRIC)
                    || ids[i].equals(QUEUE_BYTES_RECEIVEDPERSECOND_METRIC)
                    || ids[i].equals(QUEUE_BYTES_DELIVEREDPERSECOND_METRIC)
                    || ids[i].equals(QUEUE_MSGS_MAXDEPTH_METRIC)                    
                    || ids[i].equals(QUEUE_MSGS_COUNT_METRIC) 
                    || ids[i].equals(QUEUE_MSGS_SIZE_METRIC)
                    || ids[i].equals(QUEUE_MSGS_MAXAGE_METRIC)
                    || ids[i].equals(QUEUE_MSGS_TIMEINQUEUE_METRIC)
                    )
            {
                refreshInstanceMetrics(ids[i]);
            }
        }
    }

    /**
     * Lists the queue names that can carry instance metrics: administratively created and
     * temporary queues, plus the routing queue when there is one.
     */
    public static String[] getInstanceMetricNames(IMetricIdentity id) 
    {
        ArrayList names = new ArrayList();
        // Iterates a shallow clone of the registry's Hashtable, so queues added or removed
        // meanwhile do not disturb the loop.
        Hashtable queues = (Hashtable)((Hashtable)AgentRegistrar.getAgentRegistrar().getQueueProc().getQueues()).clone();

        Collection values = queues.values();
        Iterator it = values.iterator();
        while (it.hasNext())
        {
            IAgentQueue iaq = (IAgentQueue)it.next();
            if ( iaq instanceof AgentAdministrativelyCreatedQueue || iaq instanceof AgentTemporaryQueue)
            {
                String queueName = iaq.getQueueName();
                names.add(queueName);
            }
        }
        IAgentQueue iaq = AgentRegistrar.getAgentRegistrar().getQueueProc().getRoutingQueue();
        if (iaq != null)
            names.add(iaq.getQueueName());
        
        return (String[]) names.toArray(new String[names.size()]);
    }

    /**
     * For each queue of an eligible kind, asks the registrar whether this metric is enabled for
     * that queue name, then enables or disables it there.
     */
    private static void refreshInstanceMetrics(IMetricIdentity id)
    {
        AgentRegistrar ar = AgentRegistrar.getAgentRegistrar();
        // Returns quietly when the registrar or the queue processor is not available yet.
        if (ar == null) {
        	return;
        }
        AgentQueueProcessor aqp = ar.getQueueProc();
        if (aqp == null) {
        	return;
        }
        
        Hashtable queues = (Hashtable)aqp.getQueues();
        
        if (queues != null)
        {
            // Works on a clone for the same reason as getInstanceMetricNames.
            queues = (Hashtable)queues.clone();

            Collection values = queues.values();
            Iterator it = values.iterator();
            while (it.hasNext())
            {
                IAgentQueue iaq = (IAgentQueue)it.next();
                if (iaq instanceof AgentAdministrativelyCreatedQueue 
                        || iaq instanceof AgentTemporaryQueue 
                        || iaq instanceof AgentRoutingQueue
                        || iaq instanceof AgentDelayedDeliveryQueue
                        )
                {
                    String queueName = iaq.getQueueName();
                    boolean enabled = checkInstanceMetricEnabled(id, queueName);
                    
                    if (Config.DEBUG) 
                    {   
                        BrokerComponent.getComponentContext().logMessage("BaseAgentQueue - refreshing instance metric = " + id.getName() + " for queue = " + queueName + " enabled = " + enabled, Config.INFO);                
                    }
                    
                    if (enabled)
                    {
                        iaq.enableInstanceMetric(m_metricsRegistrar, id);
                    }
                    else
                    {
                        iaq.disableInstanceMetric(id);
                    }
                }
            }
        }
        
    }


    
	/**
	 * Builds the per-queue identity from the metric and the queue name and asks the registrar
	 * about it. With no registrar or no name the answer is false.
	 */
	private static boolean checkInstanceMetricEnabled(IMetricIdentity id, String child)
    {
	    if ( (m_metricsRegistrar != null) && (child != null) )
	    {   
	         return m_metricsRegistrar.isInstanceEnabled(MetricsFactory.createMetricIdentity(id, child));
	    }
	        
    	return false;
    }
	
	/**
	 * Enqueue time of the oldest message in milliseconds on the System.currentTimeMillis clock. A
	 * value of 0 or less means the queue holds no message.
	 */
	abstract long getOldestEnqueueTime();
	
	/**
	 * Counts one received message and its bytes.
	 */
	protected void updateQueueRcvdStats(IMgram mgram)
    {
	    updateStatistics(m_queueRecvdPerSecStat, m_queueBytesRecvdPerSecStat, mgram);
    }

    protected void updateQueueDelvStats(IMgram mgram)
    {
        updateStatistics(m_queueDelvdPerSecStat, m_queueBytesDelvdPerSecStat, mgram);
    }

    /**
     * Shared by the received and delivered paths despite the parameter names. Each null statistic
     * is skipped.
     */
    private void updateStatistics(IStatistic m_queueDelvdPerSecStat,
            IStatistic m_queueBytesDelvdPerSecStat, IMgram mgram)
    {
        if (m_queueDelvdPerSecStat != null)
        {
            // One message per call.
            updateStatistic(m_queueDelvdPerSecStat, 1);
        }
        if (m_queueBytesDelvdPerSecStat != null && mgram != null)
        {
            // The byte rate grows by the message's networkLength.
            updateStatistic(m_queueBytesDelvdPerSecStat, mgram.networkLength());
        }
    }

    /**
     * Feeds the current depth and total size. updateStatistic ignores statistics that are null.
     */
    protected void updateQueueStats()
	{
		int ct = getTotalEnqueued();
		updateStatistic(m_queueMaxDepthStat, ct );
		updateStatistic(m_queueSizeStat, getTotalSize());
	}
	
	@Override
	public long getOldestMessageAge(){
	    long ts = getOldestEnqueueTime();
	    
		// With an enqueue time 4200 ms ago the age is 4200. When there is no message it is 0.
		return (ts > 0) ?  System.currentTimeMillis() - ts : 0;
	}
	
	/**
	 * Pushes a value into a statistic. Age and time-in-queue values are rounded from milliseconds
	 * to seconds: 1499 becomes 1 and 1500 becomes 2.
	 */
	protected void updateStatistic(IStatistic statistic, long value) {
	    IStatistic s = statistic;
	    long val = value;
	    
	    if (s != null)
	    {
	        // age metrics are reported in seconds, rounded from milliseconds
	        if (val > 0)
	        {
	            // Compares by identity against the two fields, so only those statistic objects are
	            // converted.
	            if (s == m_maxAgeStat || s == m_timeInQueueStat)
	                val = (val + 500L) / 1000L;
	        }
	        
	        s.updateValue(val);
	    }
    }
	
    /**
     * Each helper checks id itself, so only the matching one acts. A statistic is created only
     * while its field is null, so enabling a metric that is already on creates nothing new.
     */
    @Override
    public void enableInstanceMetric(IMetricsRegistrar metricsRegistrar,
            IMetricIdentity id)
    {
        // Builds the per-queue identity for this queue's name.
        IMetricIdentity instanceMetricId = createMetricIdentity(id);
        
        if ( (metricsRegistrar != null) )
        {   
            registerQueueRecvdPerSecStat(id, instanceMetricId);
            registerMetric(id, instanceMetricId);
            createAndRegister(id, instanceMetricId, metricsRegistrar);
            updateStatisticsAndRegisterMetric(id, instanceMetricId, metricsRegistrar);
        }
            
    }

    /**
     * Creates and registers the delivered-rate and byte-rate statistics through the static
     * registrar.
     */
    private void registerMetric(IMetricIdentity id, IMetricIdentity instanceMetricId)
    {
        
        if (id.equals(QUEUE_MSGS_DELIVEREDPERSECOND_METRIC))
        {
            if (m_queueDelvdPerSecStat == null)
            {
                m_queueDelvdPerSecStat = StatisticsFactory.createStatistic((short) 2,
                        true, null, (short) 1);

                m_metricsRegistrar.registerMetric(instanceMetricId, m_queueDelvdPerSecStat);   
            }
        }
        
        if (id.equals(QUEUE_BYTES_RECEIVEDPERSECOND_METRIC))
        {
            if (m_queueBytesRecvdPerSecStat == null)
            {
                m_queueBytesRecvdPerSecStat = StatisticsFactory.createStatistic((short) 2,
                        true, null, (short) 1);

                m_metricsRegistrar.registerMetric(instanceMetricId, m_queueBytesRecvdPerSecStat);
            }
        }
        
        
        if (id.equals(QUEUE_BYTES_DELIVEREDPERSECOND_METRIC))
        {
            if (m_queueBytesDelvdPerSecStat == null)
            {
                m_queueBytesDelvdPerSecStat = StatisticsFactory.createStatistic((short) 2,
                        true, null, (short) 1);

                m_metricsRegistrar.registerMetric(instanceMetricId, m_queueBytesDelvdPerSecStat);
            }
        }
    }

    private void updateStatisticsAndRegisterMetric(IMetricIdentity id,
            IMetricIdentity instanceMetricId, IMetricsRegistrar metricsRegistrar)
    {
        if (id.equals(QUEUE_MSGS_MAXAGE_METRIC))
        {
            if (m_maxAgeStat == null)
            {
                // A sampled provider that computes the oldest message age at sampling time,
                // instead of having message events push it.
                IStatisticProvider statisticProvider = new IStatisticProvider()
                {
                    public void resetStatistic(ISampledStatistic statistic)
                    {
                    }

                    public void updateStatistic(ISampledStatistic statistic)
                    {
                        // Acts only while this statistic is still the queue's current max-age
                        // statistic.
                        if (statistic == BaseAgentQueue.this.m_maxAgeStat)
                        {
                            BaseAgentQueue.this.updateStatistic(statistic, BaseAgentQueue.this.getOldestMessageAge());
                        }
                    }
                };

                m_maxAgeStat = StatisticsFactory.createStatistic((short) 0,
                        false, new IStatisticProvider[] { statisticProvider }, (short) 0);

                metricsRegistrar.registerMetric(instanceMetricId, m_maxAgeStat);
            }
        }

        if (id.equals(QUEUE_MSGS_TIMEINQUEUE_METRIC))
        {
            if (m_timeInQueueStat == null)
            {
                m_timeInQueueStat = StatisticsFactory.createStatistic((short) 2,
                        true, null, (short) 2);

                metricsRegistrar.registerMetric(instanceMetricId, m_timeInQueueStat);
            }
        }
    }

    /**
     * The max-depth and count metrics both register the shared depth statistic and set their own
     * flag. The size statistic is created and seeded with the current total size.
     */
    private void createAndRegister(IMetricIdentity id,
            IMetricIdentity instanceMetricId, IMetricsRegistrar metricsRegistrar)
    {
        if (id.equals(QUEUE_MSGS_MAXDEPTH_METRIC))
        {
            createUpdateAndRegisterStatistic(instanceMetricId, metricsRegistrar);
            
            m_queueMaxDepthInstanceEnabled = true;
        }
        
        if (id.equals(QUEUE_MSGS_COUNT_METRIC))
        {
            createUpdateAndRegisterStatistic(instanceMetricId, metricsRegistrar);
            
            m_queueCountInstanceEnabled = true;
        }
        
        if (id.equals(QUEUE_MSGS_SIZE_METRIC))
        {
            if (m_queueSizeStat == null)
            {
                m_queueSizeStat = StatisticsFactory.createStatistic((short) 3,
                        false, null, (short) 1);

                metricsRegistrar.registerMetric(instanceMetricId, m_queueSizeStat);     
                updateStatistic(m_queueSizeStat, getTotalSize());
            }
        }
    }

    private void registerQueueRecvdPerSecStat(IMetricIdentity id,
            IMetricIdentity instanceMetricId)
    {
        if (id.equals(QUEUE_MSGS_RECEIVEDPERSECOND_METRIC))
        {
            if (m_queueRecvdPerSecStat == null)
            {
                m_queueRecvdPerSecStat = StatisticsFactory.createStatistic((short) 2,
                        true, null, (short) 1);

                m_metricsRegistrar.registerMetric(instanceMetricId, m_queueRecvdPerSecStat);   
            }
        }
    }

    private IMetricIdentity createMetricIdentity(IMetricIdentity id)
    {    
        if ( DEBUG )
        {
            debug("Enabling instance metric " + id.getName() + " for queue = " + getQueueName());
        }
        
        IMetricIdentity instanceMetricId = MetricsFactory.createMetricIdentity(id, this.getQueueName());
        
        return instanceMetricId;
    }

    /**
     * Creates the shared depth statistic at most once, seeding it with the current depth. It is
     * registered on each call, once for each instance id.
     */
    private void createUpdateAndRegisterStatistic(IMetricIdentity instanceMetricId, IMetricsRegistrar metricsRegistrar) {
        if (m_queueMaxDepthStat == null)
        {
            m_queueMaxDepthStat = StatisticsFactory.createStatistic((short) 3, false, null, (short) 1);
            updateStatistic(m_queueMaxDepthStat, getTotalEnqueued());
        }
        
        metricsRegistrar.registerMetric(instanceMetricId, m_queueMaxDepthStat);
    }

    
    
    
    /**
     * Unregisters this queue's instance of the metric, then nulls the field so that updates stop.
     */
    @Override
    public void disableInstanceMetric(IMetricIdentity id)
    {
        IMetricIdentity instanceMetricId = retrieveMetricIdentity(id);
        
        unregisterAndReset(id, instanceMetricId);
        
        resetData(id);
    }

    private void unregisterAndReset(IMetricIdentity id,
            IMetricIdentity instanceMetricId)
    {
        if ( (m_metricsRegistrar != null) )
        {   
            // Unregisters whatever metric id was given, before the fields are cleared.
            m_metricsRegistrar.unregisterMetric(instanceMetricId);
        }
        
        if (id.equals(QUEUE_MSGS_RECEIVEDPERSECOND_METRIC))
            m_queueRecvdPerSecStat = null;
        
        if (id.equals(QUEUE_MSGS_DELIVEREDPERSECOND_METRIC))
            m_queueDelvdPerSecStat = null;
        
        if (id.equals(QUEUE_BYTES_RECEIVEDPERSECOND_METRIC))
            m_queueBytesRecvdPerSecStat = null;
        
        if (id.equals(QUEUE_BYTES_DELIVEREDPERSECOND_METRIC))
            m_queueBytesDelvdPerSecStat = null;
        
        if (id.equals(QUEUE_MSGS_MAXDEPTH_METRIC))
            m_queueMaxDepthInstanceEnabled = false;
        
        if (id.equals(QUEUE_MSGS_COUNT_METRIC))
            m_queueCountInstanceEnabled = false;        
        
        // The shared depth statistic is kept while either metric still uses it. For example,
        // disabling count while max-depth is on keeps it; disabling max-depth afterwards drops it.
        if (!m_queueMaxDepthInstanceEnabled && !m_queueCountInstanceEnabled)
            m_queueMaxDepthStat = null;
        
        if (id.equals(QUEUE_MSGS_SIZE_METRIC))
            m_queueSizeStat = null;
    }

    private IMetricIdentity retrieveMetricIdentity(IMetricIdentity id)
    {
        if ( DEBUG )
        {
            debug("Disabling instance metric " + id.getName() + " for queue = " + getQueueName());
        }
        
        IMetricIdentity instanceMetricId = MetricsFactory.createMetricIdentity(id, this.getQueueName());
        
        return instanceMetricId;
    }
    
    /**
     * Drops the two age statistics. The max-age provider then stops updating.
     */
    private void resetData(IMetricIdentity id)
    {
        if (id.equals(QUEUE_MSGS_MAXAGE_METRIC))
            m_maxAgeStat = null;
        
        if (id.equals(QUEUE_MSGS_TIMEINQUEUE_METRIC))
            m_timeInQueueStat = null;
    }

    /**
     * Enables on this queue each metric the registrar already reports as enabled for its name. It
     * needs getQueueName to return the final name.
     */
    protected void initMetrics()
    {
        // enable queue stats, if enabled
        if (checkInstanceMetricEnabled(QUEUE_MSGS_RECEIVEDPERSECOND_METRIC, 
                this.getQueueName()))
        {
            enableInstanceMetric(m_metricsRegistrar, QUEUE_MSGS_RECEIVEDPERSECOND_METRIC);  
        }
        
        if (checkInstanceMetricEnabled(QUEUE_MSGS_DELIVEREDPERSECOND_METRIC, 
                this.getQueueName()))
        {
            enableInstanceMetric(m_metricsRegistrar, QUEUE_MSGS_DELIVEREDPERSECOND_METRIC); 
        }
        
        if (checkInstanceMetricEnabled(QUEUE_BYTES_RECEIVEDPERSECOND_METRIC, 
                this.getQueueName()))
        {
            enableInstanceMetric(m_metricsRegistrar, QUEUE_BYTES_RECEIVEDPERSECOND_METRIC); 
        }
        
        if (checkInstanceMetricEnabled(QUEUE_BYTES_DELIVEREDPERSECOND_METRIC, 
                this.getQueueName()))
        {
            enableInstanceMetric(m_metricsRegistrar, QUEUE_BYTES_DELIVEREDPERSECOND_METRIC);    
        }
        
        if (checkInstanceMetricEnabled(QUEUE_MSGS_MAXDEPTH_METRIC, 
                this.getQueueName()))
        {
            enableInstanceMetric(m_metricsRegistrar, QUEUE_MSGS_MAXDEPTH_METRIC);   
        }
        
        if (checkInstanceMetricEnabled(QUEUE_MSGS_COUNT_METRIC, 
                this.getQueueName()))
        {
            enableInstanceMetric(m_metricsRegistrar, QUEUE_MSGS_COUNT_METRIC);  
        }
        
        if (checkInstanceMetricEnabled(QUEUE_MSGS_SIZE_METRIC, 
                this.getQueueName()))
        {
            enableInstanceMetric(m_metricsRegistrar, QUEUE_MSGS_SIZE_METRIC);   
        }
        
        if (checkInstanceMetricEnabled(QUEUE_MSGS_MAXAGE_METRIC, 
                this.getQueueName()))
        {
            enableInstanceMetric(m_metricsRegistrar, QUEUE_MSGS_MAXAGE_METRIC); 
        }
        
        if (checkInstanceMetricEnabled(QUEUE_MSGS_TIMEINQUEUE_METRIC, 
                this.getQueueName()))
        {
            enableInstanceMetric(m_metricsRegistrar, QUEUE_MSGS_TIMEINQUEUE_METRIC);    
        }
    }

    /**
     * Disables only the metrics whose statistics exist. Both depth-based metrics are disabled
     * together because they share one statistic.
     */
    protected void cleanupMetrics()
    {
        if (m_queueRecvdPerSecStat != null)
        {
            disableInstanceMetric(QUEUE_MSGS_RECEIVEDPERSECOND_METRIC); 
        }
        if (m_queueDelvdPerSecStat != null)
        {
            disableInstanceMetric(QUEUE_MSGS_DELIVEREDPERSECOND_METRIC);    
        }
        if (m_queueBytesRecvdPerSecStat != null)
        {
            disableInstanceMetric(QUEUE_BYTES_RECEIVEDPERSECOND_METRIC);    
        }
        if (m_queueBytesDelvdPerSecStat != null)
        {
            disableInstanceMetric(QUEUE_BYTES_DELIVEREDPERSECOND_METRIC);   
        }
        if (m_queueMaxDepthStat != null)
        {
            disableInstanceMetric(QUEUE_MSGS_MAXDEPTH_METRIC);  
            disableInstanceMetric(QUEUE_MSGS_COUNT_METRIC); 
        }
        if (m_queueSizeStat != null)
        {
            disableInstanceMetric(QUEUE_MSGS_SIZE_METRIC);  
        }
        if (m_maxAgeStat != null)
        {
            disableInstanceMetric(QUEUE_MSGS_MAXAGE_METRIC);    
        }
        if (m_timeInQueueStat != null)
        {
            disableInstanceMetric(QUEUE_MSGS_TIMEINQUEUE_METRIC);   
        }
    }
    
}
