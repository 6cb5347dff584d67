/*
 * Runs a predefined point-to-point queue inside the broker by wrapping an
 * AdministrativelyCreatedQueue (m_queue) and moving its mgrams to local clients or, when
 * clustered, to neighbor brokers. Client get requests (receive, receive-no-wait, browse) and
 * dispatcher calls to dispatch dequeue from the wrapped queue, and a rejected or failed send puts
 * the mgram back with reenqueue. m_queue is also the monitor held around dequeue-and-deliver
 * sequences and around the clustered selector bookkeeping, and getDequeueLock hands it out. When
 * clustered, a per-selector count of local receivers decides when open/close remote-receiver
 * mgrams go to neighbors, and a per-remote-broker counter of outstanding get requests drives
 * prefetching. The constructor must run before start, and close does its work only on a STARTED
 * queue.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EGeneralException;
import progress.message.client.ESecurityGeneralException;
import progress.message.cwaq.ClusteredQueueManager;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.IndexedList;
import progress.message.util.LongHashTable;
import progress.message.util.QueueUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.Session;
import progress.message.zclient.Subject;

/**
 * A predefined point-to-point queue
 */


public class AgentAdministrativelyCreatedQueue extends BaseAgentQueue implements IAgentQueue, ISavableAgentQueue, IMessageGroupHandle
{
	/**
	 * Queue name; builds the "$Q." subject and is the key used to look up remote brokers in the
	 * clustered queue manager.
	 */
	private String m_name;

	/**
	 * Subject built in initInstance; carried in every remote open, close and get mgram and
	 * returned by getQueueAddress.
	 */
	private ISubject m_subject;

	/**
	 * Source of client contexts, the admin session, the clustered queue manager and the queue
	 * processor used throughout.
	 */
	AgentRegistrar m_reg;

	// empty label used when sending mgrams to clients
	private Label m_emptyLabel;

	/**
	 * Wrapped storage; also the lock for dequeue/reenqueue sequences and for m_selectorInfoTable
	 * and m_selectorStringbyClientId.
	 */
	AdministrativelyCreatedQueue m_queue;

	/**
	 * Goes to STARTED in start, and from STARTED through CLOSING to CLOSED in close.
	 */
	private int m_state = STOPPED;

	private boolean m_global = false;

	private boolean m_clustered = false;
	
	/**
	 * Maps a selector string ("" for no selector) to a Counter of open local receivers; only
	 * changed when clustered and while holding m_queue.
	 */
	private Hashtable m_selectorInfoTable;


	/**
	 * Created lazily by openReceiver(clientId, selector) so closeReceiver can find which selector
	 * a client opened with.
	 */
	private LongHashTable m_selectorStringbyClientId;
	

	/**
	 * Keyed by a remote broker's client id; each Counter holds how many messages were asked for by
	 * get requests and not yet received through put.
	 */
	private LongHashTable m_outstandingRemoteRequest;

	/**
	 * Changed only through the synchronized increment and decrement methods below.
	 */
	private int m_nonDelayableReceiverCount = 0;

	/**
	 * Of these four access flags, this class checks only m_readExclusive (in openReceiver); the
	 * others are just stored and returned.
	 */
	private boolean m_readOnly = false;
	private boolean m_readExclusive = false;
	private boolean m_writeOnly = false;
	private boolean m_writeExclusive = false;

	/**
	 * m_queue and its parent must be set before initInstance, because initInstance registers a
	 * size-change listener on m_queue.
	 */
	public AgentAdministrativelyCreatedQueue(String qName, AdministrativelyCreatedQueue acq, AgentRegistrar reg)
	{
		super("AgentAdministrativelyCreatedQueue");
		m_queue = acq;
		m_queue.setParent(this);
		initInstance(qName, reg);

	}


	public void clearExpiredMsgs() throws InterruptedException
	{
		m_queue.checkForExpiredMsgs();
	}

	/**
	 * Local receivers are waiting; in a cluster, ask every neighbor for more messages.
	 */
	public void onOutstandingLocalClientGetRequests()
	{
		if (m_clustered)
		{
			generateRemoteGetRequests();
		}

	}

	/**
	 * Type 1 queues a waiting request that dispatch serves later, type 2 dequeues at once and
	 * always tells the client whether anything was found, type 3 browses up to count messages
	 * without removing them, and any other type is ignored.
	 */
	public void get(long cid, short requestType, int countParam, boolean isRemoteGetRequest)
	{
		int count = countParam;
		IMgram m = null;
		if (DEBUG)
		{
			debug("get: handling get request for cid = " + cid + " count = " + count
			         + " isRemoteGetRequest = " + isRemoteGetRequest);
		}
		switch (requestType)
		{
			case 1 :
			{
				if (DEBUG)
				{
					debug("RCV request from CID:" + cid + ", Count:" + count);
				}

				addRequest(cid, count, isRemoteGetRequest);
			}
			break;

			case 2 :
			{
				if (DEBUG)
				{
					debug("RCVNOWAIT request from CID:" + cid + ", Count:" + count);
				}
				// Holding m_queue across dequeue, delivery and any reenqueue keeps other dequeuers
				// from acting on this queue mid-sequence.
				synchronized (m_queue)
				{
					// Null when no message is available for this client.
					m = (IMgram) m_queue.dequeue(cid);

					try
					{
						IClientContext cc = m_reg.getClient(cid);

						// Notify the client whether the queue was empty or not
						String subject = QueueUtil.getQueueClientSubject(cc.getUid(), cc.getAppid(), m == null ? "queueEmpty" : "queueNotEmpty");

						Envelope env = new Envelope(new Message(subject));
						m_reg.getAdminSession().publish(env, 0, false);

						if (DEBUG)
						{
							debug("Sent notification to:" + subject);
						}
						if (m != null)
						{
							long enqTm = m.getBrokerHandle().getPtpEnqueueTime();
							// Time in queue is measured only when an enqueue time was recorded,
							// e.g. enqueued at 1000 and now 1500 gives 500 ms; an unset time gives
							// 0 and the statistic is skipped.
							long tmInQueue = (enqTm > 0) ? System.currentTimeMillis() - enqTm : 0L;
							boolean delivered = deliver(m, cid);
							if (delivered)
							{
								updateQueueDelvStats(m);
								if (tmInQueue > 0)
								{
									updateStatistic(m_timeInQueueStat, tmInQueue);
								}
							}
						}
						else
						{
							
							// Nothing available locally; in a cluster this pulls from neighbors.
							onOutstandingLocalClientGetRequests();
						}
					}
					catch (EClientNotRegistered e)
					{
						// client has disconnected, data backup to queue
						m_queue.reenqueue(m, true);
					}
					catch (ESecurityGeneralException e)
					{
						// Security and general failures are handled like a disconnect: the
						// dequeued mgram goes back to the queue with its redelivery flag.
						m_queue.reenqueue(m, true);
					}
					catch (EGeneralException e)
					{
						m_queue.reenqueue(m, true);
					}
				}
			}
			break;

			case 3 :
			{
				if (DEBUG)
				{
					debug("BROWSE request from CID:" + cid + ", Count:" + count + ", for queue:" + getQueueName());
				}

				try
				{
					// Stops after count messages or when browse returns null; guaranteed mgrams
					// are marked reliable before going to the browser, and deliver's result is not
					// checked here.
					while (count > 0 && ((m = (IMgram) m_queue.browse(cid)) != null))
					{
						if (m.isGuarenteed())
						{
							m.setReliable();
						}
						deliver(m, cid);
						count--;
					}
					// A count still above zero means the queue ran out first, so the client gets
					// an "endOfBrowse" notice; when exactly count messages were sent, no notice
					// goes out.
					if (count > 0)
					{
						IClientContext cc = null;
						cc = m_reg.getClient(cid);
						String uid = cc.getUid();
						String appid = cc.getAppid();

						Session sn = m_reg.getAdminSession();
						Message reply = new Message();
						reply.setSubject(QueueUtil.getQueueClientSubject(uid, appid, "endOfBrowse"));
						try
						{
							// A failed end-of-browse publish is ignored, and the browse still
							// counts as handled.
							sn.publish(reply, 0, false);
						}
						catch (EGeneralException e)
						{
							// do nothing
						}
					}
				}
				catch (EClientNotRegistered e)
				{
					// client has disconnected
					return;
				}
				catch (ESecurityGeneralException e)
				{
					// message will not be delivered
				}
			}
			break;
			default :
				break;

		}
	}

	public String getQueueName()
	{
		return m_name;
	}

	public String getQueueAddress()
	{
		return m_subject.getSubjectString();
	}

	/**
	 * Forwards the list's elements to the enumeration overload.
	 */
	public void restore(IndexedList unacked, boolean preserveRedelivery, boolean notifyMsgEnqueued)
	{
		restore(unacked.elements(), preserveRedelivery, notifyMsgEnqueued);
	}

	/**
	 * The enumeration is copied into an array so it can be walked backward; an empty one returns
	 * before taking the lock or waking the dispatcher.
	 */
	public void restore(Enumeration enu, boolean preserveRedelivery, boolean notifyMsgEnqueued)
	{
		if (!enu.hasMoreElements())
		{
			return;
		}
		Vector v = new Vector();
		while (enu.hasMoreElements())
		{
			v.addElement(enu.nextElement());
		}
		Object msgs[] = new Object[v.size()];
		v.copyInto(msgs);

		if (DEBUG)
		{
			debug("restoring " + msgs.length + " messages to queue");
		}
		synchronized (m_queue)
		{
			IMgram m;
			// need to restore in the reverse order to reenqueue
			for (int i = (msgs.length - 1); i >= 0; i--)
			{
				m = (IMgram) msgs[i];

				// Clears the no-outqueue-expire flag (dispatchToRemote sets it before remote
				// sends) so the restored mgram can expire again.
				m.setNoOutqueueExpire(false);
				if (DEBUG)
				{
					debug("restoring " + m.getGuarenteedTrackingNum());
				}

				// set the redelivery flag if necessary as the message
				// was delivered, but not acked
				m_queue.reenqueue(m, preserveRedelivery);
			}
		}

		// The dispatcher is woken only when the caller asks for it.
		if (notifyMsgEnqueued)
		{
			initiateDispatching();
		}
	}

	public void unreserve(int size)
	{
		m_queue.unreserve(size);
	}

	/**
	 * Acknowledgement needs no action in this queue.
	 */
	public void acknowledge(long tracking, long ackTracking)
	{
	}

	public void clear() throws InterruptedException
	{
		m_queue.clear();
	}

	/**
	 * Synchronized, and a second call or a call on a queue never started does nothing.
	 */
	public synchronized void close()
	{
		// if already or currently shutting down, return without doing
		// anything.
		if (m_state == STARTED)
		{
			m_state = CLOSING;

			// Dispatching is shut down before metrics are cleaned up, and CLOSED is set only after
			// both.
			dispatchShutdown();

			cleanupMetrics();

			m_state = CLOSED;
		}
	}

	public boolean closeBrowser(long clientId)
	{
		return m_queue.closeBrowser(clientId);
	}

	/**
	 * The local close and request cleanup always run; the clustered counters below change only on
	 * the first close of this client.
	 */
	public void closeReceiver(long clientId)
	{
		if (DEBUG)
		{
			this.debug(": closeReceiver: called for clientId:" + clientId);
		}
		
		// detect a duplicate close so the clustered bookkeeping below runs only once
		boolean dupClose = !m_queue.isLocalJMSReceiverOpen(clientId);
		
		m_queue.closeLocalJMSReceiver(clientId);

		clearLocalRequests(clientId);


		if (m_clustered && !dupClose)
		{
			synchronized (m_queue)
			{
				// Receivers opened without a selector are never put in this map, so a missing
				// entry falls back to the no-selector key "".
				String selector = null;
				if(m_selectorStringbyClientId != null)
				{
					selector = (String) m_selectorStringbyClientId.remove(clientId);
				}

				if (selector == null)
				{
					selector = "";
				}

				if (DEBUG)
				{
					this.debug(": closeReceiver: the receiver contained selector: " 
					          	+ (selector.equals("") ? " NO SELECTOR" : selector));
				}

				Counter receiverCount = null;
				if(m_selectorInfoTable.size() >= 1)
				{
					receiverCount = (Counter) m_selectorInfoTable.get(selector);
				}
				if (receiverCount != null)
				{
					receiverCount.decrement();
					if (DEBUG)
					{
						this.debug(": closeReceiver: the receiverCount for that selector is " + receiverCount.getIntValue());
					}
					// The last local receiver for this selector has closed: neighbors are told to
					// close their remote receiver for it and the key is dropped.
					if (receiverCount.getIntValue() == 0)
					{
						generateCloseRemoteReceiverMgrams(selector);
						m_selectorInfoTable.remove(selector);
						if (DEBUG)
						{
							this.debug(": closeReceiver: removed selector: " 
						          	+ (selector.equals("") ? " NO SELECTOR" : selector) 
						          	+ " from m_selectorInfoTable because receiverCount.getIntValue():" 
						          	+ receiverCount.getIntValue() + " is equal to 0");
						}
						if (m_selectorInfoTable.isEmpty())
						{
							// clear the local outstanding get request state when all
							// receivers have closed.
							m_outstandingRemoteRequest.clear();
							if (DEBUG)
							{
								this.debug(": closeReceiver: clearing all outstanding get request counters after the last receiver has closed.");
							}

						}

					}
				}
			}
		}
	}

	/**
	 * A neighbor reports one of its receivers closed; the wrapped queue's result says whether that
	 * neighbor's pending get requests should be dropped as well.
	 */
	public void closeRemoteReceiver(long clientId, String selector)
	{
		if (!m_clustered)
			return;
		
			if(DEBUG)
			{
				this.debug(": closeRemoteReceiver: received request with cliendId: " + clientId 
				          	+ " selector: " + (selector.equals("") ? " NO SELECTOR" : selector));
			}

		boolean clearRemoteGetRequests = m_queue.closeRemoteReceiver(clientId, selector);
		if(clearRemoteGetRequests)
		{
			clearRemoteRequests(clientId);
			if(DEBUG)
			{
				this.debug(": closeRemoteReceiver: cleared remote requests for cliendId: " + clientId 
				          	+ " selector: " + (selector.equals("") ? " NO SELECTOR" : selector));
			}

		}
	}

	/**
	 * Blocks in dequeueWait and may still return null.
	 */
	public IMgram dequeue(long clientId) throws InterruptedException
	{
		IMgram m = (IMgram) m_queue.dequeueWait(clientId);
		if (DEBUG)
		{
			if (m != null)
			{
				debug("Dequeued TKID:" + m.getGuarenteedTrackingNum()
				         + " for CID:" + clientId
				         + ", from Queue:" + getQueueName()
				         + ", Total Queue Size:" + m_queue.getCurrentTotalSize()
				         + ", Total Enqueued Count:" + m_queue.getCurrentEnqueuedCount());
			}
			else
			{
				debug("Dequeued NULL for CID:" + clientId
				         + ", from Queue:" + getQueueName());
			}
		}

		return m;
	}

	public IMgram dequeueByTrackingNum(long trackingNum)
	{
		IMgram m = (IMgram) m_queue.dequeueByTrackingNum(trackingNum);
		if (DEBUG)
		{
			if (m != null)
			{
				debug("Dequeued TKID:" + m.getGuarenteedTrackingNum()
				         + ", from Queue:" + getQueueName()
				         + ", Total Queue Size:" + m_queue.getCurrentTotalSize()
				         + ", Total Enqueued Count:" + m_queue.getCurrentEnqueuedCount());
			}
			else
			{
				debug("Dequeued NULL, from Queue:" + getQueueName());
			}
		}

		return m;
	}

	/**
	 * Returns 0 when the client is unregistered or its context is not ready, and sends remote work
	 * to dispatchToRemote. Otherwise it dequeues up to count mgrams under m_queue and returns how
	 * many were delivered; rejected mgrams are reenqueued by deliver and not counted. E.g. count 5
	 * with 3 acceptable mgrams returns 3 when the fourth dequeue is null, and that early return
	 * skips the prefetch below.
	 */
	public int dispatch(long clientId, int count, boolean forRemoteBroker) throws InterruptedException
	{
	
		if(DEBUG)
		{
			this.debug("AgentQueue.dispatch: clientId = " + clientId + ", count = " + count + " forRemoteBroker = " + forRemoteBroker);
			this.debug("AgentQueue.dispatch: count of enqueued msgs = " + this.getTotalEnqueued());

		}

		try
		{
			IClientContext cc = m_reg.getClient(clientId);

			if(!cc.okToDispatchQueueMsgs(this))
			{
				if(DEBUG) this.debug("AgentQueue.dispatch: CC not ready for dispatch:" + cc);
				return 0;
			}
		}
		catch(EClientNotRegistered cnre)
		{
			return 0;
		}


		if(forRemoteBroker)
		{
			return dispatchToRemote(clientId, count);
		}

		int deliveredCount = 0;
		boolean delivered = false;
		
		synchronized (m_queue)
		{
			for (int i = 0; i < count; i++)
			{
				IMgram m = (IMgram) m_queue.dequeue(clientId);
				
				if(DEBUG)
				{
					this.debug("AgentQueue.dispatch: in loop, count of enqueued msgs = " + this.getTotalEnqueued());

				}
				if (m != null)
				{
					if (DEBUG)
					{
						debug("dequeued mgram " + m.getGuarenteedTrackingNum());
					}

					try
					{
						long enqTm = m.getBrokerHandle().getPtpEnqueueTime();
						long tmInQueue = (enqTm > 0) ? System.currentTimeMillis() - enqTm : 0L;
						delivered = deliver(m, clientId);
						if (delivered)
						{
							deliveredCount++;
							updateQueueDelvStats(m);
							if (tmInQueue > 0)
							{
								updateStatistic(m_timeInQueueStat, tmInQueue);
							}
				
						}
						if (DEBUG)
						{
							debug("mgram delivered = " + delivered + ", delivery count = " + deliveredCount);
						}
					}
					catch (EClientNotRegistered e)
					{
						// client has disconnected, data backup to queue
						if (DEBUG)
						{
							debug("client not registered, restoring to queue", e);
						}
						m_queue.reenqueue(m, true);
					}
					catch (ESecurityGeneralException e)
					{
						BrokerComponent.getComponentContext().logMessage("Security exception processing mgram: ", e, Config.SEVERE);
						m_queue.reenqueue(m, true);
					}
					
				}
				else
				{
					if (DEBUG)
					{
						debug("dequeue returned null, delivery count = " + deliveredCount);
					}
					return deliveredCount;
				}
			}
		}

		// Reached only after the loop used up count; with a small local backlog and at least one
		// local receiver, more messages are requested from neighbors.
		if (m_clustered && getTotalEnqueued() <= Config.CLUSTERED_Q_AGGRESSIVE_PREFETCH_THRESHOLD 
		    && getReceiverCount() > 0)
		{
			generateRemoteGetRequests();
		}

		if (DEBUG)
		{
			debug("count = " + count + ", delivery count = " + deliveredCount);
		}

		return deliveredCount;
	}
	

	/**
	 * Returns -1 when no remote broker matches the client id. Each pass checks the broker's flow
	 * control before dequeuing, and the method returns the number sent so far once the broker is
	 * flow controlled or the queue has nothing left.
	 */
	public int dispatchToRemote(long clientId, int count) throws InterruptedException
	{
		if(DEBUG)
		{
			this.debug("IAgentQueue.dispatchToRemote: clientId = " + clientId + ", count = " + count);
			this.debug("IAgentQueue.dispatchToRemote: count of enqueued msgs = " + this.getTotalEnqueued());

		}
		
		IRemoteBroker irb = m_reg.getClusteredQueueManager().getRemoteBrokerforClusteredQueue(m_name, clientId);

		if(irb == null)
		{
			return -1;
		}

		int deliveredCount = 0;
		boolean delivered = false;

		synchronized (m_queue)
		{
			for (int i = 0; i < count; i++)
			{

				if(irb.isOkToDispatch(this))
				{

					IMgram m = (IMgram) m_queue.dequeue(clientId);

					if(DEBUG)
					{
						debug("dispatchToRemote: " + m_name +" in loop m = " + m +" , count of enqueued msgs = " + this.getTotalEnqueued() +
						      " deliveredCount = " + deliveredCount);
					}


					if (m != null)
					{
						if (DEBUG)
						{
							debug("dequeued mgram " + m.getGuarenteedTrackingNum());
						}

						try
						{
							// set no expire so that mgram will not expire due to maxTTL
							m.setNoOutqueueExpire(true);

							long enqTm = m.getBrokerHandle().getPtpEnqueueTime();
							long tmInQueue = (enqTm > 0) ? System.currentTimeMillis() - enqTm : 0L;

							delivered = deliverToRemote(m, irb);
							if (delivered)
							{
								deliveredCount++;
								updateQueueDelvStats(m);
								if (tmInQueue > 0)
								{
									updateStatistic(m_timeInQueueStat, tmInQueue);
								}
				
							}
							if (DEBUG)
							{
								debug("mgram delivered = " + delivered + ", delivery count = " + deliveredCount);
							}
						}
						catch (EClientNotRegistered e)
						{
							// client has disconnected, data backup to queue
							if (DEBUG)
							{
								debug("client not registered, restoring to queue", e);
							}
							// The flag is cleared before reenqueue so the mgram is again subject
							// to expiry locally.
							m.setNoOutqueueExpire(false);
							m_queue.reenqueue(m, true);
						}
						catch (ESecurityGeneralException e)
						{
							BrokerComponent.getComponentContext().logMessage("Security exception processing mgram: ", e, Config.SEVERE);
						}
						
					}
					else
					{
						if (DEBUG)
						{
							debug(m_name + "dequeue returned null, delivery count = " + deliveredCount);
						}
						return deliveredCount;
					}
				}
				else
				{
					if (DEBUG)
					{
						debug(m_name + " ++++++FLOW CONTROLLED++++++ !!!!!! AgentQueue.dispatchToRemote: remote broker not ready for sending so skip over requests deliveredCount = "+ deliveredCount);
					}
					return deliveredCount;

				}
			}
		}

		return deliveredCount;
	}	
	

	/**
	 * Only guaranteed mgrams are accepted; others raise EAssertFailure before the queue is
	 * touched. After storing, dispatching starts before the receive statistics are updated, and
	 * the size is read only for the debug line.
	 */
	public void enqueue(IMgram m)
	{
		long size = 0L;
		if (!m.isGuarenteed())
		{
			throw new EAssertFailure("Attemped to enqueue unguaranteed message");
		}

		m_queue.enqueue(m);
		if (DEBUG)
		{
			size = m_queue.getCurrentTotalSize();
		}

		initiateDispatching(true);

		updateQueueRcvdStats(m);

		if (DEBUG)
		{
			debug("Enqueued TKID:" + m.getGuarenteedTrackingNum()
			         + ", PRI:" + m.getPriority()
			         + ", Queue Size:" + size
			         + (m.isJMSPersistent() ? " PERSISTENT" : ""));
		}
	}

	public boolean forceReserve(IMgram m)
	{
		return m_queue.forceReserve(m);
	}

	public void forcedSave()
	{
		m_queue.forcedSave();
	}

	/**
	 * Callers that lock this object serialize with dispatch, get and restore, which all lock
	 * m_queue.
	 */
	public Object getDequeueLock()
	{
		return m_queue;
	}

	public int getMaxQueueSizeInKiloBytes()
	{
		return m_queue.getMaxQueueSizeInKiloBytes();
	}

	public synchronized int getNonDelayableReceiverCount()
	{
		return m_nonDelayableReceiverCount;
	}

	public long getMaxQueueSizeInBytes()
	{
		return m_queue.getMaxQueueSizeInBytes();
	}

	public int getQueueType()
	{
		return 0;
	}

	public int getReceiverCount()
	{
		return m_queue.getLocalJMSReceiverCount();
	}

	public int getSaveThresholdInKiloBytes()
	{
		return m_queue.getSaveThresholdInKiloBytes();
	}

	public int getTotalEnqueued()
	{
		return m_queue.getCurrentEnqueuedCount();
	}

	public long getTotalSize()
	{
		return m_queue.getCurrentEnqueuedSize();
	}
	
	protected long getOldestEnqueueTime()
	{
        return m_queue.getMinEnqueueTime();
    }

	public boolean isReadExclusive()
	{
		return m_readExclusive;
	}

	public boolean isReadOnly()
	{
		return m_readOnly;
	}

	public boolean isWriteExclusive()
	{
		return m_writeExclusive;
	}

	public boolean isWriteOnly()
	{
		return m_writeOnly;
	}


	public boolean isGlobal()
	{
		return m_global;
	}


	public boolean isClustered()
	{
		return m_clustered;
	}

	/**
	 * A neighbor that just gained this clustered queue learns every selector with local receivers,
	 * then remote gets are issued if needed.
	 */
	public void onNewClusteredQueueInstance(IRemoteBroker irb)
	{
		generateOpenRemoteReceiverMgramForEachSelector(irb);
		
		generateRemoteGetsIfNeeded();

	}

	/**
	 * Drops all state tied to a departed neighbor: its pending get requests, its remote receivers
	 * and its outstanding-request counter.
	 */
	public void onRemoveClusteredQueueInstance(long clientId)
	{
		if(DEBUG)
		{
			this.debug("onRemoveClusteredQueueInstance: disconnecting clustered queue instance on q = " + this + " on neighbor irb with clientId = " + clientId);
		}
		if (!m_clustered)
		{
			return;
		}
		clearRemoteRequests(clientId); 
		m_queue.closeRemoteReceiver(clientId);
	
		if(DEBUG)
		{
			this.debug("onRemoveClusteredQueueInstance: removing counter from m_outstandingRemoteRequest on q =  " + this + " for neighbor with clientId = " + clientId);
		}

		m_outstandingRemoteRequest.remove(clientId);
		
	}
	
	public boolean openBrowser(long clientId) throws ParseException, TokenMgrError
	{
		return m_queue.openBrowser(clientId, null);
	}

	public boolean openBrowser(long clientId, String selector) throws ParseException, TokenMgrError
	{
		return m_queue.openBrowser(clientId, selector);
	}

	/**
	 * With read-exclusive set, a new client is refused while another receiver is open, but
	 * reopening by the same client is allowed. E.g. client 7 open and client 9 asks, result false;
	 * client 7 asks again, it proceeds as a duplicate and the counters stay unchanged. In a
	 * cluster, the first no-selector receiver creates a counter at 1 and notifies neighbors, and
	 * later ones only increment it.
	 */
	public boolean openReceiver(long clientId) throws ParseException, TokenMgrError
	{

		if(DEBUG)
		{
			this.debug("openReceiver: m_readExclusive = " + m_readExclusive + ", receiver count = " + m_queue.getLocalJMSReceiverCount());
		}

		boolean dupOpen = m_queue.isLocalJMSReceiverOpen(clientId);
		if (m_readExclusive && m_queue.getLocalJMSReceiverCount() > 0 && !dupOpen)
		{
			return false;
		}

		if(DEBUG)
		{
			this.debug("openReceiver: invoking m_queue.openReceiver, cliendID = " + clientId);
		}

		m_queue.openLocalJMSReceiver(clientId, null);

		if (m_clustered && !dupOpen)
		{
			synchronized (m_queue)
			{
				Counter receiverCount = (Counter) m_selectorInfoTable.get("");
				if (receiverCount == null)
				{
					if(DEBUG)
					{
						this.debug(" openReceiver: The receiver = " + clientId + " is the first receiver with NO selector to be opened on this clustered queue instance.");
					}

					// assume receiver holds only 1 connection (i.e. a receiver is the same as a JMS Consumer, not session)
					receiverCount = new Counter(1);
					m_selectorInfoTable.put("", receiverCount);
					generateOpenRemoteReceiverMgrams("");
				}
				else
				{
					traceOpenReceiver(clientId, receiverCount);
				}
			}
		}

		return true;
	}

	/**
	 * Same rules as the no-selector version, and it also records the selector per client so
	 * closeReceiver can decrement the right counter.
	 */
	public boolean openReceiver(long clientId, String selector) throws ParseException, TokenMgrError
	{
		
		boolean dupOpen = m_queue.isLocalJMSReceiverOpen(clientId);
		if (m_readExclusive && m_queue.getLocalJMSReceiverCount() > 0 && !dupOpen)
		{
			return false;
		}

		m_queue.openLocalJMSReceiver(clientId, selector);

		if (m_clustered && !dupOpen)
		{
			synchronized (m_queue)
			{

				if(m_selectorStringbyClientId == null)
				{
					m_selectorStringbyClientId = new LongHashTable<String>();
				}

				m_selectorStringbyClientId.put(clientId, selector);
				Counter receiverCount = (Counter) m_selectorInfoTable.get(selector);

				if(DEBUG)
				{
					this.debug(": openReceiver: for selector: " + selector + " the receiverCount: " + (receiverCount == null ? 0 : receiverCount.getIntValue()));
				}

				if (receiverCount == null)
				{
					if(DEBUG)
					{
						this.debug(" openReceiver: The receiver with clientId = " + clientId + " is the first receiver with selector: " + selector + " to be opened on this clustered queue instance.");
					}

					// assume receiver holds only 1 connection (i.e. a receiver is the same as a JMS Consumer, not session)
					receiverCount = new Counter(1);
					m_selectorInfoTable.put(selector, receiverCount);
					generateOpenRemoteReceiverMgrams(selector);
				}
				else
				{
					traceOpenReceiver(clientId, receiverCount);
				}
			}
		}

		return true;
	}

	
	/**
	 * Adds one receiver to an existing selector counter; called with m_queue held by both
	 * openReceiver methods.
	 */
	private void traceOpenReceiver(long clientId, Counter receiverCount)
	{
		receiverCount.increment();
		if(DEBUG)
		{
			this.debug(" openReceiver: The receiver = " + clientId + " is the NOT the first receiver with NO selector to be opened on this clustered queue instance. So the count was incremented count to: " + receiverCount.getIntValue());
		}
	}
	
	  /**
	   * Without clustering this reports success and changes nothing; otherwise it registers the
	   * neighbor's receiver and wakes dispatching so messages can flow to it.
	   */
	  public boolean openRemoteReceiver(long clientId, String selector)
    {
      if (!m_clustered)
      {
        return true;
      }

      m_queue.openRemoteReceiver(clientId, selector);
      initiateDispatching();
      return true;
    }
	
	/**
	 * An arriving mgram from a sender with an outstanding-request counter uses up one requested
	 * message, and a small backlog then marks that more should be asked for. The mgram is enqueued
	 * while holding this object's lock.
	 */
	public void put(IMgram mgrm, long sender_cid)
	{
		boolean generateRemoteGets = false;
		synchronized (this)
		{
			if (DEBUG)
			{
				debug("put: for sender_cid = " + sender_cid);
			}

			if (m_clustered)
			{
				Counter counter = (Counter) m_outstandingRemoteRequest.get(sender_cid);
				if (counter != null)
				{
					if (DEBUG)
					{
						debug("put: decrementing counter of outstanding remote request for sender_cid = " + sender_cid + " counter = " + counter);
					}
					synchronized (counter)
					{
						counter.decrement();
					}

					if (getTotalEnqueued() <= Config.CLUSTERED_Q_AGGRESSIVE_PREFETCH_THRESHOLD)
					{
						generateRemoteGets = true;
					}
				}

			}

			enqueue(mgrm);
		}

		// The follow-up request goes only to the sender's broker, and only after this object's
		// lock is released and only while local receivers exist.
		if (generateRemoteGets && getReceiverCount() > 0)
		{
			IRemoteBroker irb = m_reg.getClusteredQueueManager().getRemoteBrokerforClusteredQueue(m_name, sender_cid);
			generateRemoteGetRequest(irb);
		}
	}

	public boolean reserve(IMgram m)
	{
		return m_queue.reserve(m);
	}

	public boolean reserve(int size)
	{
		return m_queue.reserve(size);
	}

	/**
	 * Restored count below the list size is logged as expired; e.g. 10 elements with 7 restored
	 * logs 3 expired and 7 restored.
	 */
	public synchronized void restore(List elems)
	{
		int numElements = elems.size();

		Object obj[] = {new Integer(elems.size()).toString(), getQueueName() };

		BrokerComponent.getComponentContext().logMessage( 
		   							MessageFormat.format(prAccessor.getString("RESTORING_COUNT"), 
											obj), 
		   							Config.INFO);

		int count = m_queue.restore(elems);

		if (count < numElements)
		{
			Object obj1[] = {new Integer(numElements - count).toString(), getQueueName() };
			BrokerComponent.getComponentContext().logMessage( 
		   								MessageFormat.format(prAccessor.getString("MESSAGES_EXPIRED"), 
										obj1), 
		   								Config.INFO);
		}

		Object obj1[] = {new Integer(count).toString(), getQueueName() };
		BrokerComponent.getComponentContext().logMessage( 
		   							MessageFormat.format(prAccessor.getString("RESTORED_COUNT"), 
										obj1), 
		   							Config.INFO);
	}

	/**
	 * Point-to-point delivery needs no flow-control switch here.
	 */
	public void setFlowControl(boolean fc)
	{

		// not needed for p2p.
	}

	public void setGlobal(boolean global)
	{
		m_global = global;
	}

	/**
	 * Acts only on a real change. When a clustered queue manager exists, turning clustering on
	 * registers the queue and turning it off unregisters it and drops all outstanding counters and
	 * remote requests; with no manager, only the flag changes.
	 */
	public void setClustered(boolean clustered)
	{
		if (m_clustered != clustered)
		{
			m_clustered = clustered;
			ClusteredQueueManager cqm = m_reg.getClusteredQueueManager();
			if (cqm != null)
			{
				if (clustered)
				{
					cqm.onNewClustered(m_name);
				}
				else
				{
					cqm.onRemoveClustered(m_name);
					m_outstandingRemoteRequest.clear();
					// clear all remote gets so they don't stay pending in the queue 
					clearAllRemoteRequests();
				}
			}
		}
	}

	public void setMaxQueueSizeInBytes(long max)
	{
		m_queue.setMaxQueueSizeInBytes(max);
	}

	public void setMaxQueueSizeInKiloBytes(int max)
	{
		m_queue.setMaxQueueSizeInKiloBytes(max);
	}

	public void setReadExclusiveMode(boolean mode)
	{
		m_readExclusive = mode;
	}

	public void setReadOnlyMode(boolean mode)
	{
		m_readOnly = mode;
	}

	public void setSaveThresholdInKiloBytes(int newSaveThreshold)
	{
		m_queue.setSaveThresholdInKiloBytes(newSaveThreshold);
	}

	public void setWriteExclusiveMode(boolean mode)
	{
		m_writeExclusive = mode;
	}

	public void setWriteOnlyMode(boolean mode)
	{
		m_writeOnly = mode;
	}

	/**
	 * The startup description is logged only while the queue processor is not yet started;
	 * dispatching is registered in every case before the state becomes STARTED.
	 */
	public synchronized void start()
	{
		if (!m_reg.getQueueProc().isStarted())
		{
			String gl = isGlobal() ? prAccessor.getString("GLOBAL")
											: prAccessor.getString("LOCAL");
			String se = isReadExclusive() ? prAccessor.getString("EXCLUSIVE") 
											: prAccessor.getString("SHARED");
			String cl = isClustered() ? prAccessor.getString("CLUSTERED") 
											: prAccessor.getString("NONCLUSTERED");

			Object obj[] = { getQueueName(),
								gl,
								cl,
								se,
								new Integer(getSaveThresholdInKiloBytes()).toString(),
								new Integer(getMaxQueueSizeInKiloBytes()).toString()};
			BrokerComponent.getComponentContext().logMessage(
					MessageFormat.format(prAccessor.getString("STARTING_QUEUE"), obj), Config.INFO);
		}
		dispatchStartup(m_reg.getQueueProc().getDispatcher());

		m_state = STARTED;
	}

	/**
	 * Sends through the client context with the shared empty label. Only REJECTED puts the mgram
	 * back and returns false; ACCEPTED, DISCARDED and any other status return true. Exceptions
	 * reach the caller, which decides whether to reenqueue.
	 */
	private boolean deliver(IMgram m, long clientId) throws EClientNotRegistered, ESecurityGeneralException
	{
		IClientContext cc = null;
		int sendStatus = IClientContext.ACCEPTED;

		if (DEBUG)
		{
			debug("Message sent as " + (m.isGuarenteed() ? "guaranteed" : "reliable"));
		}

		cc = m_reg.getClient(clientId);

		if (DEBUG)
		{
			debug("Sending mgram: " + m + " to client " + clientId);
		}
		sendStatus = cc.xOnceQSend(m, m_emptyLabel, false);
		if (DEBUG)
		{
			String stat = null;
			switch (sendStatus)
			{
				case IClientContext.ACCEPTED :
					stat = "ACCEPTED";
					break;
				case IClientContext.REJECTED :
					stat = "REJECTED";
					break;
				case IClientContext.DISCARDED :
					stat = "DISCARDED";
					break;
				default :
					stat = "UNKNOWN";
					break;
			}
			debug("Mgram sent to CID: " + clientId + ", status = " + stat);
		}

		// rejected: backup to queue
		if (sendStatus == IClientContext.REJECTED)
		{
			m_queue.reenqueue(m, true);
			return false;
		}
		else
		{

			return true;
		}
	}

	/**
	 * The remote broker's send result is returned as the delivery outcome.
	 */
	private boolean deliverToRemote(IMgram m, IRemoteBroker irb) throws EClientNotRegistered, ESecurityGeneralException, InterruptedException
	{
		if (DEBUG)
		{
			debug("deliverToRemote: Sending mgram: " + m + " to irb.getClientId(): " + irb.getClientID() + ", irb.getBrokerName(): = " + irb.getBrokerName());
		}

		return irb.send(m);

	}

	/**
	 * Brokers that host this clustered queue but are not neighbors are skipped, and a null
	 * enumeration means no requests are sent.
	 */
	private void generateRemoteGetRequests()
	{
		IRemoteBroker irb = null;
		Enumeration e = m_reg.getClusteredQueueManager().getRemoteBrokersforClusteredQueue(m_name);
		if (e != null)
		{
			while (e.hasMoreElements())
			{
				irb = (IRemoteBroker) e.nextElement();
				if (DEBUG)
				{
					debug(" generateRemoteGetRequests(): found irb: " + irb.getBrokerName());
				}
				if (irb.isNeighbor())
				{
					generateRemoteGetRequest(irb);
				}
			}
		}
	}

	// called when the first receiver for a selector is opened.
	private void generateOpenRemoteReceiverMgrams(String selector)
	{
		// One open-receiver mgram is built and the same instance is sent through to every
		// neighbor.
		IMgram qOpenReceiverMgram = MgramFactory.getMgramFactory().buildQueueOpenRemoteReceiverMgram(Config.ENABLE_QOPSECURITY, 0, m_subject, selector);
		IRemoteBroker irb = null;
		Enumeration e = m_reg.getClusteredQueueManager().getRemoteBrokersforClusteredQueue(m_name);
		if (e != null)
		{
			while (e.hasMoreElements())
			{
				irb = (IRemoteBroker) e.nextElement();
				if(DEBUG)
				{
					this.debug("generateRemoteOpenReceiverMgrams: found irb: " + irb.getBrokerName());
				}
				if (irb.isNeighbor())
				{
					if(DEBUG)
					{
						this.debug("generateRemoteOpenReceiverMgrams: sending open receiver to neighbor: " + irb.getBrokerName() 
								+ " with selector = " 
			              		+ (selector.equals("") ? " NO SELECTOR" : selector));
					}
					irb.sendThrough(qOpenReceiverMgram);
				}
			}
		}
	}


	// called when a new clustered queue instance appears on a neighbor
	private void generateOpenRemoteReceiverMgramForEachSelector(IRemoteBroker irb)
	{
		// The selector table is changed only under m_queue, so it is read under the same lock.
		synchronized(m_queue)
		{
			IMgram qOpenReceiverMgram = null;
			String selector = null;
			Enumeration keyEnum = m_selectorInfoTable.keys();
				while (keyEnum.hasMoreElements()) 
				{
					selector = (String) keyEnum.nextElement();
					qOpenReceiverMgram = MgramFactory.getMgramFactory().buildQueueOpenRemoteReceiverMgram(Config.ENABLE_QOPSECURITY, 0, m_subject, selector);
					if (DEBUG)
					{
						debug(": generateOpenRemoteReceiverMgramForEachSelector: sending open receiver to neighbor: " + irb.getBrokerName() + " with selector = " + (selector.equals("") ? " NO SELECTOR" : selector));
					}
					irb.sendThrough(qOpenReceiverMgram);	
				}
		}
	}
	
	// called after last selector receiver connection is closed.
	private void generateCloseRemoteReceiverMgrams(String selector)
	{
		// Mirrors the open path: one close mgram for the selector, sent only to neighbors.
		IMgram qCloseReceiverMgram = MgramFactory.getMgramFactory().buildQueueCloseRemoteReceiverMgram(Config.ENABLE_QOPSECURITY, 0, m_subject, selector);
		IRemoteBroker irb = null;
		Enumeration e = m_reg.getClusteredQueueManager().getRemoteBrokersforClusteredQueue(m_name);
		if (e != null)
		{
			while (e.hasMoreElements())
			{
				irb = (IRemoteBroker) e.nextElement();
				if (irb.isNeighbor())
				{
					if(DEBUG)
					{
						this.debug(" generateRemoteCloseReceiverMgrams: sending close receiver to neighbor: " + irb.getBrokerName() + " with selector = " + selector);
					}
					irb.sendThrough(qCloseReceiverMgram);
				}
			}
		}
	}




	/**
	 * Paired with incrementNonDelayableReceiverCount; both lock this object, as does the getter.
	 */
	public synchronized void decrementNonDelayableReceiverCount()
	{
		m_nonDelayableReceiverCount--;
	}

	public synchronized void incrementNonDelayableReceiverCount()
	{
		m_nonDelayableReceiverCount++;
	}

	/**
	 * The subject is "$Q." plus the name, e.g. "orders" gives "$Q.orders". The listener refreshes
	 * queue statistics on every size change of the wrapped queue, so m_queue must already be set.
	 */
	private void initInstance(String qName, AgentRegistrar reg)
	{
		m_name = qName;
		m_subject = new Subject("$Q." + m_name);
		m_reg = reg;
		m_outstandingRemoteRequest = new LongHashTable();
		m_selectorInfoTable = new Hashtable();
		m_emptyLabel = new Label();

		super.initMetrics();
		m_queue.setSizeChangeListener(new ISizeChangeListener()
		{
			public void onSizeChange()
			{
				updateQueueStats();
			}
		});
	}
	
	/**
	 * The per-broker counter is created at zero the first time. When outstanding requests are at
	 * or below the prefetch threshold, the request asks for enough to bring the outstanding total
	 * up to the prefetch count; e.g. a prefetch count of 10 with 2 outstanding asks for 8 and the
	 * counter becomes 10. Above the threshold nothing is sent.
	 */
	private final void generateRemoteGetRequest(IRemoteBroker irb)
	{
		long clientId = irb.getClientID();
		Counter count = null;
		synchronized (m_outstandingRemoteRequest)
		{
			count = (Counter) m_outstandingRemoteRequest.get(clientId);
			if (count == null)
			{
				count = new Counter(0);
				m_outstandingRemoteRequest.put(clientId, count);
			}

		}

		short qop = 0; 
		IMgram getRequest = null;

		synchronized (count)
		{
			if(count.getIntValue() <= Config.CLUSTERED_Q_PREFETCH_THRESHOLD)
			{
				int needed = Config.CLUSTERED_Q_PREFETCH_COUNT - count.getIntValue();
				getRequest = MgramFactory.getMgramFactory().buildQueueGetRequestMgram(Config.ENABLE_QOPSECURITY, 0, (short) 1, needed, m_subject, true);
				
				// Protection level comes from the subject's registration; if setting it fails, a
				// warning is logged and the request is still sent.
				if (Config.ENABLE_SECURITY && Config.ENABLE_QOPSECURITY)
				{
					BrokerSearchResults bsr = new BrokerSearchResults();
					m_reg.m_regSub.get(m_subject, bsr);
					qop = bsr.m_qop.getProtection();
					
					try
					{
						getRequest.setSecurityAttribute(SecurityLogic.AttribsFromPublic(SecurityLogic.STAGE_BROKER_KEEP, (byte)qop));
						if(DEBUG)
						{
							this.debug(" Q m_name " + m_name + "set qop for remote get request to : " + qop);
						}
					}
						catch (Exception e)
					{
						BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
					}
				}

				count.add(needed);
				if(DEBUG)
				{
					this.debug(" generateRemoteGetRequests(): sending get request to neighbor: " + irb.getBrokerName() 
								+ " incremented oustandingGet count = " + count);
				}					
			}
			else
			{
				if(DEBUG)
				{
					this.debug(" generateRemoteGetRequests(): skipping request to neighbor: " + irb.getBrokerName() 
								+ " outstandingGet count = " + count);
				}
			}
		}
		// Sending happens outside the counter lock.
		if(getRequest != null)
		{
			irb.sendThrough(getRequest);
		}

	}

	/**
	 * Integer percentage of the byte limit, truncated; e.g. 512 of 1024 bytes gives 50. The
	 * maximum must be non-zero.
	 */
	public long getPercentageFull()
	{
		return (((m_queue.getCurrentEnqueuedSize() * 100) / m_queue.getMaxQueueSizeInBytes()));
	}


	/**
	 * Plain mutable int holder with no locking of its own; callers lock the Counter or a
	 * containing monitor around changes.
	 */
	class Counter
	{
		private int m_value = 0;
		Counter(int value)
		{
			m_value = value;
		}

		public void add(int add)
		{
			m_value += add;
		}

		public void subtract(int sub)
		{
			m_value -= sub;
		}

		public void increment()
		{
			m_value++;
		}

		public void decrement()
		{
			m_value--;
		}

		public int getIntValue()
		{
			return m_value;
		}

		public String toString()
		{
			return m_value + "";
		}
	}
	void enableMessageGroup(String groupID, int idleTimeoutInSeconds, int maxWaitTimeInSeconds, int minReceivers)
	{
	    m_queue.enableMessageGroup(groupID, idleTimeoutInSeconds, maxWaitTimeInSeconds, minReceivers);
	}
	/**
	 * The queue is its own message-group handle, forwarding the calls below to m_queue.
	 */
	public IMessageGroupHandle getMessageGroupHandle()
	{
		return this;
	}


	public boolean isMessageGroupEnabled()
	{
		return m_queue.isMessageGroupEnabled();
	}


	/**
	 * Dispatching restarts only when the wrapped queue reports that the disconnect changed
	 * something.
	 */
	public void onDisconnectClient(long clientId)
	{
		if(m_queue.onDisconnectClient(clientId))
		{
			initiateDispatching();
		}	
	}


	/**
	 * Always returns true after forwarding.
	 */
	public boolean onNewMgram(IMgram m, IClientContext publisher)
	{
		m_queue.onNewMgram(m, publisher);
		return true;
	}


	/**
	 * Routed to the same reassignment as redoQueueMessageGroupAssign.
	 */
	public void onQueueMessageGroupSubscription(long clientId, String groupName)
	{
		m_queue.redoQueueMessageGroupAssign(clientId, groupName);
		
	}


	public void redoQueueMessageGroupAssign(long clientId, String groupName)
	{
		m_queue.redoQueueMessageGroupAssign(clientId, groupName);
}


	public void redoQueueMessageGroupUnassign(List<String> groupNames)
	{
		m_queue.redoQueueMessageGroupUnassign(groupNames);
	}


	public void redoSyncQueueMessageGroups(long clientId, List<String> groupNames)
	{
		m_queue.redoSyncQueueMessageGroups(clientId, groupNames);
		
	}


	/**
	 * Seconds become milliseconds, e.g. 30 gives 30000; int multiplication overflows above roughly
	 * 2.1 million seconds.
	 */
	public void setMessageGroupIdleTimeoutInSeconds(int timeoutInSeconds)
	{
		m_queue.setMessageGroupIdleTimeoutInMiliSeconds(timeoutInSeconds * 1000);
		
	}


	/**
	 * Same seconds-to-milliseconds conversion and range limit as the idle timeout.
	 */
	public void setMessageGroupMaxWaitTimeInSeconds(int waitTimeInSeconds)
	{
		m_queue.setMessageGroupMaxWaitTimeInMiliSeconds(waitTimeInSeconds * 1000);		
	}


	public void setMessageGroupMinReceivers(int minReceivers)
	{
		m_queue.setMessageGroupMinReceivers(minReceivers);
		
	}


	/**
	 * Forwards the flush to the wrapped queue, which may raise ECannotFlushEvents.
	 */
	public void writeSyncGroupAssignments()	throws ECannotFlushEvents
	{	
		m_queue.writeSyncGroupAssignments();
	}
}
