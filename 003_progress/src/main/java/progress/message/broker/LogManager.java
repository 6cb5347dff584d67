/*
 * Buffers broker state events in memory, gives them ascending sequence numbers and hands them to a
 * separate flush thread that writes them to the log file; once a batch is written, each event is
 * executed or fires its tracked action. Producers enter through addEvent, tryAddEvent,
 * addReplicatedEvent or addHighPriorityEvt. Normal events pass a memory limiter and join
 * m_flushQueue, while high-priority ones skip it and go to m_hpFlushQueue. A flush pointer decides
 * which queued events getNextEvent may hand out; it is moved by callers, by beginFlush and by a
 * delay scheduler thread. Events placed on the logged queues through addLoggedEvent are drained by
 * postProcessFlushedEvents, which frees limiter space and advances the flushed sequence number
 * that waitForFlush blocks on. initLog must precede startup, which starts the threads and opens
 * the manager to new events.
 */
package progress.message.broker;

import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.impl.MetricInfo;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.sonicmq.util.action.Action;
import com.bradetec.sonicmq.util.action.Event;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import progress.message.db.EDatabaseException;
import progress.message.ft.ActionManager;
import progress.message.ft.ReplicationManager;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;
import progress.message.zclient.IStateEvent;
import progress.message.zclient.QueueLimiter;

/**
 * The LogManager logs events on behalf of several objects.
 */
public final class LogManager extends DebugObject implements
		BrokerStatus
{
	private AgentRegistrar m_reg; 
	/**
	 * Fetched lazily by initReplication on the first replicated add, and stays null when
	 * replication is off.
	 */
	private ReplicationManager m_replMgr = null;
	/**
	 * In non-replicated mode it is created and started by the constructor; in replicated mode it
	 * stays null until initReplication takes the replication manager's instance.
	 */
	private ActionManager m_actionMgr; //broker event processor.

	/**
	 * Consulted on every normal add: events are dropped while the broker state manager is waiting
	 * or not active.
	 */
	private BrokerStateManager m_bsm;
	/**
	 * Next unallocated sequence number; allocSeqNo post-increments it, and beginFlush treats it
	 * minus one as the newest number handed out.
	 */
	private long m_nextSeqno;
	/**
	 * Sequence number of the tail of the last post-processed logged batch; waitForFlush(long)
	 * blocks until this reaches the requested number.
	 */
	private long m_lastSeqnoFlushed;
	private LogFile m_logFile;
	/**
	 * Set only by startup; until then addEventInternal silently drops every event.
	 */
	private boolean m_started;
	private long m_startupSeqno;

	/**
	 * Last event handed to the flush thread; getNextEvent clears it once both logged queues are
	 * empty, and flush() waits on it when nothing else is pending.
	 */
	private IStateEvent m_lastUnflushedEvt = null; // did not begin log yet

	/**
	 * Normal events waiting to be written, in sequence order; guarded by m_flushThreadSync.
	 */
	private final LogLinkedList m_flushQueue = new LogLinkedList();

	/**
	 * High-priority events that bypass the limiter and sequence numbering; getNextEvent always
	 * serves this queue first.
	 */
	private final LogLinkedList m_hpFlushQueue = new LogLinkedList();

	/**
	 * Written events awaiting post-processing, sorted by priority in addLoggedEvent.
	 */
	private final LogLinkedList m_loggedHpQueue = new LogLinkedList();
	private final LogLinkedList m_loggedQueue = new LogLinkedList();

	/**
	 * Caps the total memsize of unflushed normal events at Config.LOG_QUEUE_SIZE; adds grow it,
	 * and removal, post-processing and releaseLimiter shrink it.
	 */
	private final QueueLimiter m_limiter;
	private LogFlushThread m_flushThread;

	/**
	 * Turns flush requests from delayable events into delayed pointer moves; a fresh one is built
	 * by each initLog.
	 */
	private FlushScheduler m_scheduler;

	/**
	 * Volatile because tryAddEvent and waitForFlush read it without a lock; onFlushThreadShutdown
	 * sets it and initLog clears it.
	 */
	private volatile boolean m_isFlushThreadShutdown;

	/**
	 * Highest sequence number of a delayable event that the flush thread may take from
	 * m_flushQueue; updateFlushPointer only ever raises it.
	 */
	private long m_flushPointer;

	/**
	 * Last sequence number accepted by addEventInternal; -1 disables the ordering check.
	 */
	private long m_lastSeqnoAdded	= -1;
	private long m_lastEvtSeqnoEnqueued	= -1; //DEBUG

	//Regulating log limiter, and calculating the
	//flush rates.	
	private int	m_numLastAdded;
	/**
	 * Both counters are read and zeroed together in postProcessFlushedEvents, so each figure
	 * covers the adds and removals since the previous post-processing pass.
	 */
	private int	m_numLastRemoved;
	
	/* statistic tracking */
	private static IMetricsRegistrar m_metricsManager;
	
	/**
	 * Identities listed by getMetricsInfo; in enableMetrics the count, per-flush and per-second
	 * identities of one quantity are all fed by a single shared statistic.
	 */
	public static final IMetricIdentity BROKER_LOG_FLUSHCOUNT_METRIC  = MetricsFactory.createMetricIdentity(new String[] {"broker", "log", "FlushCount"});	
	public static final IMetricIdentity BROKER_LOG_ADDCOUNT_METRIC    = MetricsFactory.createMetricIdentity(new String[] {"broker", "log", "AddCount"});
	public static final IMetricIdentity BROKER_LOG_EVENTCOUNT_METRIC  = MetricsFactory.createMetricIdentity(new String[] {"broker", "log", "EventCount"});
	public static final IMetricIdentity BROKER_LOG_REMOVECOUNT_METRIC = MetricsFactory.createMetricIdentity(new String[] {"broker", "log", "RemoveCount"});		
	public static final IMetricIdentity BROKER_LOG_ADDEDPERFLUSH_METRIC = MetricsFactory.createMetricIdentity(new String[] {"broker", "log", "AddedPerFlush"});
	public static final IMetricIdentity BROKER_LOG_EVENTSPERFLUSH_METRIC = MetricsFactory.createMetricIdentity(new String[] {"broker", "log", "EventsPerFlush"});
	public static final IMetricIdentity BROKER_LOG_REMOVEDPERFLUSH_METRIC = MetricsFactory.createMetricIdentity(new String[] {"broker", "log", "RemovedPerFlush"});	
	public static final IMetricIdentity BROKER_LOG_FLUSHPERSECOND_METRIC = MetricsFactory.createMetricIdentity(new String[] {"broker", "log", "FlushPerSecond"});
	public static final IMetricIdentity BROKER_LOG_ADDEDPERSECOND_METRIC = MetricsFactory.createMetricIdentity(new String[] {"broker", "log", "AddedPerSecond"});
	public static final IMetricIdentity BROKER_LOG_EVENTSPERSECOND_METRIC = MetricsFactory.createMetricIdentity(new String[] {"broker", "log", "EventsPerSecond"});
	public static final IMetricIdentity BROKER_LOG_REMOVEDPERSECOND_METRIC = MetricsFactory.createMetricIdentity(new String[] {"broker", "log", "RemovedPerSecond"});

	public static final IMetricIdentity BROKER_LOG_QUEUEFULLCOUNT_METRIC = MetricsFactory.createMetricIdentity(new String[] {"broker", "log", "queueFullCount"});
	
    public static final IMetricIdentity BROKER_LOG_SYNCCOUNT_METRIC     = MetricsFactory.createMetricIdentity(new String[] {"broker", "log", "SyncCount"});
    public static final IMetricIdentity BROKER_LOG_SIZEPERSYNC_METRIC   = MetricsFactory.createMetricIdentity(new String[] {"broker", "log", "SizePerSync"});
    public static final IMetricIdentity BROKER_LOG_SYNCPERMINUTE_METRIC = MetricsFactory.createMetricIdentity(new String[] {"broker", "log", "SyncPerMinute"});
    
	/**
	 * Static and shared by every LogManager; each stays null until enableMetrics registers a
	 * matching identity, and updateStatistic skips null ones.
	 */
	private static IStatistic m_addCountStat;
	private static IStatistic m_eventCountStat;
	private static IStatistic m_removeCountStat;
	private static IStatistic m_flushCountStat;
	private static IStatistic m_queueFullStat;
	private static IStatistic m_syncCountStat;
	private static IStatistic m_syncSizeStat;
	
	/**
	 * Built in the constructor but started only by startSyncThread; it supplies the sync count and
	 * the pub/sub and queue sync sizes.
	 */
	private SyncpointThread m_syncThread;
	
	/**
	 * Guards the four queues, m_flushPointer and m_lastUnflushedEvt, and is the monitor the flush
	 * thread sleeps on in getNextEvent. Where both locks are held, this is always taken first and
	 * m_flushThreadSync second.
	 */
	private Object  m_flushThreadSync = new Object();
    //for thread safe event adds
	private Object  m_addEventSync = new Object();
	
	/**
	 * Debug switches taken from bits of the inherited debugFlags; DEBUG_STATS also requires log
	 * statistics to be enabled.
	 */
	private boolean	DEBUG1 = (debugFlags & 0x40) > 0;
	private boolean	DEBUG0 = (debugFlags & 0x20) > 0;
	private boolean	DEBUG_STATS = (debugFlags & 2) > 0 && StatsMetrics.areStatsEnabled(StatsMetrics.FACILITY_LOG);
	/**
	 * Counts post-processing passes so that the limiter size is logged only on every 1000th pass.
	 */
	private int		m_postprocessCtr;

	/**
	   Constructs a new Log Manager.
	   @param reg the agent registrar
	 */
	LogManager(AgentRegistrar reg) throws EStartupFailure
	{
		// A debug name is passed only when global debugging is on.
		super(DebugState.GLOBAL_DEBUG_ON ? "LogManager" : null);
		this.m_reg = reg;
		m_logFile = null;
		m_limiter = new QueueLimiter(Config.LOG_QUEUE_SIZE);
		
		// The sync thread is a daemon and is started later by startSyncThread, not here.
		m_syncThread = new SyncpointThread(this,reg);
		m_syncThread.setDaemon(true);
		
		if (DEBUG1)
		{
			debug("LOG_QUEUE_SIZE = " + Config.LOG_QUEUE_SIZE);
			debug("LOG_QUEUE_COUNT = " + Config.LOG_QUEUE_COUNT);
			debug("LOG_FLUSH_DELAY = " + Config.LOG_FLUSH_DELAY);
			debug("LOG_FLUSH_PRIORITY_BOOST = " + Config.LOG_FLUSH_PRIORITY_BOOST);
		}
		
		m_bsm = BrokerStateManager.getBrokerStateManager();
		
		// With replication the action manager comes from the replication manager instead, fetched
		// on the first add.
		if(!Config.REPLICATED)
		{
			m_actionMgr = new ActionManager() ;
			m_actionMgr.start();
		}
	}

	/**
	   Initializes the Log Manager.
	   @param reset Whether to reset (i.e. not do crash recovery).
	 */
	public void initLog(boolean reset) throws IOException
	{
		// Debug-only check that no limiter memory or queued events remain from a previous log.
		if (DEBUG0)
		{
			// check if buffer is empty
			synchronized(this)
			{
				if (m_limiter.m_size > 0)
					debug("***** initLog " + reset + ": m_isFlushThreadShutdown= "
							+ m_isFlushThreadShutdown + " limiterSize= " + m_limiter.m_size);
				synchronized(m_flushThreadSync)
				{
					int ct = m_loggedQueue.getSize();
					if (ct > 0)
						debug("***** initLog " + reset + ": num events on m_loggedQueue= " + ct);
					ct = m_loggedHpQueue.getSize();
					if (ct > 0)
						debug("***** initLog " + reset + ": num events on m_loggedHpQueue= " + ct);
					ct = m_hpFlushQueue.getSize();
					if (ct > 0)
						debug("***** initLog " + reset + ": num events on m_hpFlushQueue= " + ct);
					ct = m_flushQueue.getSize();
					if (ct > 0)
						debug("***** initLog " + reset + ": num events on m_flushQueue= " + ct);
				}
			}
		}

		// A flush thread left by an earlier initLog means the old log is still open, so it is torn
		// down before the new file is created.
		if (m_flushThread != null)
		{
			uninitLog();
		}

		m_logFile = new LogFile();
		// Reset stamps the new log with the database's log time, which verifyTimestamps later
		// compares; without reset the existing file is opened instead.
		if (reset)
		{
			m_logFile.reset(m_reg.getBrokerDatabase().getLogTime());
			m_logFile.beginRead(null);
		}
		else
		{
			m_logFile.open();
		}

		// The flush thread is created here but started by startup, so nothing is written before
		// then.
		m_flushThread = new LogFlushThread(m_reg, this, m_logFile, m_syncThread);
		m_flushThread.setDaemon(true);
		// Clears the shutdown state of any previous flush thread, so adds block on the limiter
		// again and waitForFlush no longer throws.
		m_isFlushThreadShutdown = false;

		m_scheduler = new FlushScheduler();
		// The boost is capped at Thread.MAX_PRIORITY (10): a thread at priority 5 with a boost of
		// 7 asks for 12 and gets 10.
		int flushPrio = m_flushThread.getPriority() + Config.LOG_FLUSH_PRIORITY_BOOST;
		if (flushPrio > Thread.MAX_PRIORITY)
			flushPrio = Thread.MAX_PRIORITY;
		m_flushThread.setPriority(flushPrio);

		// The new log restarts the ordering check, so the first add is not compared with a number
		// from the old log.
		resetLastSyncAdded();
	}	
	
	public void uninitLog() throws IOException
	{
        // The flush thread is signalled and joined first, so it has stopped using the log file
        // before the file is closed below.
        if ((m_flushThread != null) && m_flushThread.isAlive())
        {
			m_flushThread.shutdown();
            try { m_flushThread.join();	}
			catch (InterruptedException e) { Thread.currentThread().interrupt(); }
			m_flushThread = null;
        }

		// The scheduler is discarded as well; the next initLog builds a new one.
		if (m_scheduler != null)
        {
            m_scheduler.shutdown();
            m_scheduler = null;
        }

		if (m_logFile != null)
		{
			m_logFile.close();
			m_logFile = null;
		}

		// If buffer is empty, then we are OK
		if (DEBUG0)
		{
			// check if buffer is empty
			synchronized(this)
			{
				if (m_limiter.m_size > 0)
					debug("***** uninitLog: m_isFlushThreadShutdown= "
							+ m_isFlushThreadShutdown + " limiterSize= " + m_limiter.m_size);
				synchronized(m_flushThreadSync)
				{
					int ct = m_loggedQueue.getSize();
					if (ct > 0)
						debug("***** uninitLog: num events on m_loggedQueue= " + ct);
					ct = m_loggedHpQueue.getSize();
					if (ct > 0)
						debug("***** uninitLog: num events on m_loggedHpQueue= " + ct);
					ct = m_hpFlushQueue.getSize();
					if (ct > 0)
						debug("***** uninitLog: num events on m_hpFlushQueue= " + ct);
					ct = m_flushQueue.getSize();
					if (ct > 0)
						debug("***** initLog: num events on m_flushQueue= " + ct);
				}
			}
		}
	}

	public void verifyTimestamps() throws EStartupFailure
	{
		try
		{
			// The log file must carry the database's log time, as written by reset in initLog; any
			// difference fails startup, and the message shows both times as dates.
			if (m_logFile.getTimestamp() != m_reg.getBrokerDatabase().getLogTime())
				throw new EStartupFailure(prAccessor.getString("STR217")
						+ new Date(m_logFile.getTimestamp()) + ", database was initialized "
						+ new Date(m_reg.getBrokerDatabase().getLogTime()) + ".");
		}
		catch (EDatabaseException e)
		{
			// A database read failure is logged as a warning and rethrown as a startup failure.
			BrokerComponent.getComponentContext()
					.logMessage(e, Config.WARNING);
			throw new EStartupFailure(prAccessor.getString("STR218") + e);
		}
	}

	/**
	   Starts the flush threads and sets the initial flush pointer.
	 */
	void startup(long nextSeqno)
	{
		m_nextSeqno = nextSeqno;
		if (DEBUG1)
			debug("starting with seqno = " + m_nextSeqno);
		m_flushThread.start();
		m_scheduler.start();
		// From here on addEventInternal accepts events; any event added before this point was
		// dropped.
		m_started = true;
		// Sets the flush pointer to nextSeqno - 1, so a start at 500 makes every number up to 499
		// eligible.
		beginFlush();
	}

	/**
	   Starts the syncpoint thread.
	 */
	void startSyncThread()
	{
		m_syncThread.start();
	}

	/**
	   Stops the log threads.
	 */
	void shutdown()
	{
        // All three threads are signalled before any join, so they wind down together; the null
        // checks matter because uninitLog may already have cleared the flush thread.
        if (m_syncThread != null)
			m_syncThread.shutdown();

        if (m_flushThread != null)
			m_flushThread.shutdown();
       
        if (m_actionMgr != null)
			m_actionMgr.shutdown();

        try
        {
        	joinThread(m_syncThread);
        }
        catch(InterruptedException e) 
    	{
        	Thread.currentThread().interrupt();
        }
        
        try
        {
        	joinThread(m_flushThread);
        }
        catch(InterruptedException e) 
    	{
        	Thread.currentThread().interrupt();
        }
        
        // The delay scheduler is stopped last, after the flush thread has exited.
        if(m_scheduler != null)
        	m_scheduler.shutdown();
	}	
	
	/**
	 * null safe Thread#join()
	 */
	private <T extends DebugThread> void joinThread( T thread )
	throws InterruptedException
	{
		if( thread != null )
			thread.join();
	}

	/**
	   Adds a state event to the flush queue. No flush wait is
	   performed by this method.
	   @param evt The event to log.
	   @param flush true if flush is desired at some later point
	 */
	public void addEvent(IStateEvent evt, boolean flush)
	{
		int size = evt.memsize();
		// memsize is read outside the lock. m_addEventSync serializes adders and stays held while
		// addLimiter waits on this, so while one adder waits for room the others queue on
		// m_addEventSync.
		synchronized( m_addEventSync )
		{
			addEventInternal( evt, size, flush );
		}
	}
	
	/**
	 * Like addEvent, but fails fast with ECannotFlushEvents once onFlushThreadShutdown has run,
	 * instead of queueing an event that no flush thread will write.
	 */
	public void tryAddEvent(IStateEvent evt, boolean flush)
		throws ECannotFlushEvents
    {
    	// avoid adding to the flush queue while the flush thread is exiting
    	if( m_isFlushThreadShutdown )
    		throw new ECannotFlushEvents();
    		
    	addEvent(evt, flush);
    }

	/**
	 * Runs holding this, and m_addEventSync through addEvent. It drops the event if not started or
	 * the broker is inactive, reserves limiter room, gives the event sequence numbers unless it
	 * already has valid ones, checks their order, sets up replication or action tracking and then
	 * queues it.
	 */
	private synchronized void addEventInternal( IStateEvent evt, int size, boolean flush )
	{
		long seqno = -1;

		if (!m_started)
		{
			if (DEBUG)
				debug("not started yet, ignoring event: " + evt);
			return;
		}

		if (DEBUG1 && !m_started)
		{
			debug("******* Writing to the log before log is started evt= " + evt);
			Thread.currentThread();
			Thread.dumpStack();
		}

		// Events that arrive while the broker state manager is waiting or inactive are dropped
		// without reserving limiter space.
		if (m_bsm.isWaiting() || !m_bsm.isActive())
		{
			if (DEBUG)
				debug("not ready yet, ignoring event: " + evt);
			return;
		}

		// Room is reserved before a sequence number is allocated, so an adder blocked here has not
		// yet used up a number.
		addLimiter( size );
			
		// An event needing several numbers gets a contiguous block and keeps the first: with
		// m_nextSeqno at 100 and 3 numbers it gets 100, and the counter moves to 103.
		if (!evt.hasValidSeqNo())
		{
			if(evt.getNumSeqNos() > 1)
			{
				evt.setSeqNo(allocMultipleSeqNos(evt.getNumSeqNos()));
			}
			else
			{ 
				evt.setSeqNo(allocSeqNo());
				
			}
		}
		seqno = evt.getSeqNo();

		if (DEBUG)
			debug("adding event: " + evt);
		// Numbers must strictly rise across adds: after 10 was added, an event numbered 10 or 9
		// raises EAssertFailure.
		if (m_lastSeqnoAdded >= 0 && seqno <= m_lastSeqnoAdded)
			throw new EAssertFailure("Log event " + seqno
					+ " not in sequence. Last added = " + m_lastSeqnoAdded);
		m_lastSeqnoAdded = seqno;

		// While the action manager is active, each replicated event gets a tracking number and is
		// registered as an action with two preconditions: 0 is fired by flushEvent after the
		// write, and 1 is fired here when replicateEvent returns false.
		if(Config.REPLICATED)
		{
			initReplication();
			boolean track = false;
			// only track if replication is active
			if(m_actionMgr.isActive())
			{
				// track everything that gets logged.
				long replTracking = m_replMgr.allocTracking();
				evt.setActionTrackingNum(replTracking);
				boolean tracked = trackReplicationAck(evt);
				if(tracked)
				{
					if(DEBUG)
						debug("Replicating Event: " + evt);
					boolean replicated = m_replMgr.replicateEvent(evt);
					// could not replicate: fire the second precondition
					if(!replicated)
						m_actionMgr.firePrecondition(replTracking, (short) 1);
				}
			}
		}
		else if (evt.utilizeActionProcessor())
		{
			// Outside replication, events that use the action processor are registered as actions
			// keyed by their sequence number.
			trackXonceEvt(evt);
		}

		addToQueue( evt, seqno, flush );
	}

	/**
	 * Accepts an event that already carries its sequence number and skips the started,
	 * broker-state and ordering checks. It adopts the event's numbers (seqno 200 spanning 2
	 * numbers sets m_nextSeqno to 202), reserves limiter room and queues the event normally. A
	 * high-priority event only triggers a warning and still goes to m_flushQueue.
	 */
	public void addReplicatedEvent(IStateEvent evt, boolean flush )
	{
		long seqno = evt.getSeqNo();
		int size = evt.memsize();
		
		synchronized(this)
		{
			if(evt.isHighPriority())
				BrokerComponent.getComponentContext().logMessage(new EAssertFailure("Unexpected high priority event in replication stream: " + evt), Config.WARNING);
			m_lastSeqnoAdded = seqno;
			m_nextSeqno = seqno + evt.getNumSeqNos();
			addLimiter(size);
			addToQueue( evt, seqno, flush );
		}
	}
	
	/**
	 * Blocks on this until the limiter fits size, waking on the notifyAll calls from removeEvent,
	 * releaseLimiter, postProcessFlushedEvents and onFlushThreadShutdown. Each pass calls
	 * beginFlush so the flush thread frees space. Once the flush thread has shut down, or on
	 * interrupt, it stops waiting and adds anyway, which lets the limiter exceed its cap.
	 */
	private synchronized void addLimiter( int size )
	{
		try
		{
			while (!m_limiter.hasRoom(size))
			{
				// make sure limiter is not full if no flush thread (for
				// checkpoint)
				if (m_isFlushThreadShutdown) // avoid dead lock
				{
					if (DEBUG)
						debug( Thread.currentThread().getName()
								+ ": allows queue overflow - log flush thread not available.");
					break;
				}
				
				if (DEBUG)
					debug(Thread.currentThread().getName() + " ("
						+ Thread.currentThread().getPriority() + ") "
						+ System.currentTimeMillis() + ": Event Queue Full, starting flushing");
				updateStatistic( m_queueFullStat, 1);
				beginFlush();
				wait();
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		m_limiter.add(size);
	}
	
	/**
	 * Marks the event as queued. A flush request from a delayable event goes to the scheduler for
	 * a deferred pointer move; otherwise the pointer moves to this number at once, which wakes the
	 * flush thread. Without a flush request the pointer is left alone, so a delayable event waits
	 * until a later request covers its number.
	 */
	private void addToQueue( IStateEvent evt, long seqno, boolean flush )
	{
		synchronized(m_flushThreadSync)
		{
			m_flushQueue.addToTail(evt);
			evt.setInQueue(true);
			m_numLastAdded++;

            //DEBUG to make sure the events are enqueued in sequence
            if (DEBUG1 && m_lastEvtSeqnoEnqueued >= 0 && seqno <= m_lastEvtSeqnoEnqueued)
                debug("***** Log events enqueued out of sequence: new evtSeqno= " + seqno
					+ " Last enqueued = " + m_lastEvtSeqnoEnqueued);
            m_lastEvtSeqnoEnqueued = seqno;

			if (DEBUG)
				debug(Thread.currentThread().getName() + " ("
						+ Thread.currentThread().getPriority() + ") "
						+ System.currentTimeMillis() + ": added " + evt
						+ (flush ? " *FLUSH*" : "*NO-FLUSH*"));
			
			if (flush)
			{
				if (evt.canBeDelayed())
					m_scheduler.scheduleDelayedFlush(evt.getSeqNo());
				else
					updateFlushPointer(seqno);
			}
		}
	}
	
	private void initReplication()
	{
		// get the replication manager lazily
		if(m_replMgr == null)
		{
			m_replMgr = AgentRegistrar.getAgentRegistrar().getReplicationManager();
			// From here on, tracking and precondition firing use the replication manager's action
			// manager.
			m_actionMgr = m_replMgr.getActionManager();
		}
	}

	/**
	 * Cancels a normal event that is still queued. Replicated and high-priority events are never
	 * cancelled. cancelLog is asked under m_flushThreadSync, the same lock getNextEvent holds when
	 * it calls startLog. The freed memsize goes back to the limiter, and waiters on this are
	 * woken.
	 */
	void removeEvent(IStateEvent evt)
	{
		if(Config.REPLICATED)
			return;
		if(evt.isHighPriority())
            return;
        
		synchronized(this)
		{
			// synchronized with getNextEvent/beginLog
			synchronized(m_flushThreadSync)
			{
				// too late to cancel or not in the queue
				if (!evt.cancelLog())
					return;
				m_flushQueue.removeEvent(evt);
			}
			m_limiter.add(-evt.memsize());
			notifyAll();
			m_numLastRemoved++;
		}


		if (DEBUG)
			debug(Thread.currentThread().getName() + " ("
					+ Thread.currentThread().getPriority() + ") "
					+ System.currentTimeMillis() + ": removed " + evt);
	}

	/**
	   Returns the next event to log, or null if the logged events
	   have to be post-processed first. Blocks until an event is
	   available.
	 */
	final IStateEvent getNextEvent(boolean wait) throws InterruptedException
	{
		synchronized (m_flushThreadSync)
		{
			IStateEvent next = null;
			// Once both logged queues are empty, the last handed-out event is forgotten, so
			// flush() will not wait on it.
			if (m_loggedHpQueue.isEmpty()
					&& m_loggedQueue.isEmpty())
				m_lastUnflushedEvt = null;
			while (true)
			{
				// Priority order: any high-priority event first, then the head of m_flushQueue if
				// the pointer covers it or it cannot be delayed.
				if (!m_hpFlushQueue.isEmpty())
				{
					next = m_hpFlushQueue.removeHead();
					break;
				}
				else if (!m_flushQueue.isEmpty()
						&& (m_flushQueue.head().getSeqNo() <= m_flushPointer
								|| !m_flushQueue.head().canBeDelayed()))
				{
					next = m_flushQueue.removeHead();
					break;
				}
				else
				{
					// If nothing can be taken, logged high-priority events or logged normal ones
					// covered by the pointer make it return null so they are post-processed first.
					// A non-delayable head is still taken, and any other logged leftovers also
					// return null rather than letting the thread sleep.
					if (!m_loggedHpQueue.isEmpty()
							|| (!m_loggedQueue.isEmpty() && 
									m_loggedQueue.head().getSeqNo() <= m_flushPointer ))
						return null; // We need to emptyQueue
					else if (!m_flushQueue.isEmpty() && !m_flushQueue.head().canBeDelayed())
					{
						next = m_flushQueue.removeHead();
						break;
					}
					else if (!m_loggedQueue.isEmpty())
						return null; // we need to repostProcess
					else if (BrokerStateManager.isFaultTolerant() &&  !m_bsm.isActive())
					{
						// With nothing queued or logged, the thread re-checks every 5 seconds
						// while a fault-tolerant broker is inactive; otherwise it sleeps until
						// updateFlushPointer or addHighPriorityEvt notifies it.
						m_flushThreadSync.wait(5000L);						
					}

					else
						m_flushThreadSync.wait();
				}
			}
			// The chosen event becomes the fallback target of flush() and is marked as started.
			if(next != null)
			{
				m_lastUnflushedEvt = next;
				next.startLog();
			}
			return next;
		}
	}

	/** Called by the LogFlushThread after all the commands have
	 * been prepared.
	 */
	final void postProcessFlushedEvents()
	{
		// process events in order including action triggers
		int count = 0;
		// High-priority events are executed first; they never touch the limiter or
		// m_lastSeqnoFlushed because they were never counted against either.
		while (!m_loggedHpQueue.isEmpty())
		{
			flushEvent(m_loggedHpQueue.removeHead());
			count++;
		}

		int flushedSize = 0;
		int deferredFlushSize = 0;
		
		// Sizes are summed before taking the lock. In replicated mode, events flagged
		// delayLogLimiterRelease are left out and freed later by releaseLimiter: events of 100,
		// 200 and 50 with the 200 deferred free 150 now.
		if (!m_loggedQueue.isEmpty())
		{
			IStateEvent next = m_loggedQueue.head();
			for (; next != null; next = next.getNext())
			{
				count++;
				if (Config.REPLICATED && next.delayLogLimiterRelease())
					deferredFlushSize += next.memsize();
				else 
					flushedSize += next.memsize();
			}
		}

		int added;
		int removed;
		synchronized (this)
		{
			if (!m_loggedQueue.isEmpty())
			{
				// the limiter is released before the events are executed
				m_limiter.add(-flushedSize);

				// Moving to the tail's number and notifying wakes waitForFlush callers waiting on
				// any number up to it, as well as adders blocked in addLimiter.
				m_lastSeqnoFlushed = m_loggedQueue.tail().getSeqNo();
				notifyAll();
				if (DEBUG1)
				{
					m_postprocessCtr++;
					if (m_postprocessCtr % 1000 == 0)
					{
						if (m_limiter.m_size > 0)
							debug("postProcessFlushedEvents: loglimiterSize = " + m_limiter.m_size);
						m_postprocessCtr = 0;
					}
				}
			}

			// These are read and zeroed under this, the lock that addEventInternal,
			// addReplicatedEvent and removeEvent hold when they change the counters.
			added = m_numLastAdded;
			removed = m_numLastRemoved;
			m_numLastAdded = 0;
			m_numLastRemoved = 0;
		}

		updateStatistic(m_eventCountStat, count);
		updateStatistic(m_removeCountStat, removed);
		updateStatistic(m_addCountStat, added);
		updateStatistic(m_flushCountStat, 1);

		// Normal events run only after the limiter release and wake-up above.
		while (!m_loggedQueue.isEmpty())
			flushEvent(m_loggedQueue.removeHead());

		if (DEBUG)
			debug(Thread.currentThread().getName() + " ("
				+ Thread.currentThread().getPriority() + ") "
				+ System.currentTimeMillis() + ": #### flushed: " + count + " added: "
				+ added + " removed: " + removed);

	}

	/** Fire the action listeners on for event for actions. For
	 * non-actions, we exec the event. */ 
	private void flushEvent(IStateEvent evt)
	{
		if(DEBUG)
			debug("flushed evt = " + evt);
		// An action event fires precondition 0 of its tracked action instead of being executed
		// directly.
		if(evt.isAction())
		{
			long tracking = evt.getActionTrackingNum();
			m_actionMgr.firePrecondition(tracking, (short) 0);
		}
		else
			evt.exec();
	}

	public void releaseLimiter(IStateEvent evt)
	{
		// Counterpart of the deferral in postProcessFlushedEvents: only replicated events flagged
		// delayLogLimiterRelease are freed here, and every other event is ignored because its size
		// was already released.
		if(Config.REPLICATED && evt.delayLogLimiterRelease())
		{
			synchronized(this)
			{
				m_limiter.add(-evt.memsize());
				notifyAll();
            }
		}
	}

	/**
	 * Registers the event as an action under its tracking number, with preconditions 0 and 1. If
	 * the action manager refuses it, the action flag is reverted, so the caller skips replication
	 * and flushEvent executes the event directly.
	 */
	private boolean trackReplicationAck(IStateEvent evt)
	{
		evt.setAction(true);
		Event actionEvent = new Event((Action) evt, 2);
		actionEvent.addPreCondition(m_actionMgr.getPreCondition((short) 0));
		actionEvent.addPreCondition(m_actionMgr.getPreCondition((short) 1));
		boolean result = m_actionMgr.addEvent(actionEvent,evt.getActionTrackingNum(), false);
		if(!result)
			evt.setAction(false);
		return result;
	}
	
	/**
	 * Same registration with only precondition 0, keyed by the sequence number; if it is refused,
	 * the event reverts to plain execution.
	 */
	private void trackXonceEvt(IStateEvent evt)
	{
		evt.setAction(true);
		Event actionEvent = new Event((Action) evt, 1);
		actionEvent.addPreCondition(m_actionMgr.getPreCondition((short) 0));
		if(!m_actionMgr.addEvent(actionEvent, evt.getSeqNo(), false))
			evt.setAction(false);
	}

	/**
	   Flush all events up to, and including, the given event.
	   Wait for the flush to complete.
	 */
	public void waitForFlush(LogEvent evt) throws InterruptedException
	{
		// the flush thread may have shut down
		if( m_isFlushThreadShutdown )
			throw new InterruptedException();
		
		// addHighPriorityEvt queues high-priority events without allocating a number, so these
		// skip the pointer move and the seqno wait and block on the event itself.
		if (!evt.isHighPriority())
			updateFlushPointer(evt.getSeqNo());

		// Replicated events also wait on the event; all other events wait until a post-processed
		// batch reaches their number.
		if(Config.REPLICATED || evt.isHighPriority())
			evt.waitForFlush();
		else
		{
			synchronized (this)
			{
				if (DEBUG)
					debug(Thread.currentThread().getName() + " ("
						+ Thread.currentThread().getPriority() + ") "
						+ System.currentTimeMillis() + ": waitForFlush called, seqno "
						+ evt.getSeqNo());
				long seqno = evt.getSeqNo();

				waitForFlush( seqno );
			}
		}
	}

	/**
	 * Loops because notifyAll on this also comes from limiter releases. Once the flush thread is
	 * gone it throws InterruptedException instead of waiting forever, even if that happens during
	 * the wait.
	 */
	public synchronized void waitForFlush(long seqno) throws InterruptedException
	{
		while (m_lastSeqnoFlushed < seqno)
		{
			// the flush thread may have shut down while waiting
			if( m_isFlushThreadShutdown )
				throw new InterruptedException();
			wait();
		}
		if (DEBUG)
			debug(System.currentTimeMillis() + ": waitForFlush done, seqno " + seqno);
	}

	/**
	   Get the next sequence number to use in the event log.
	   @return the next sequence number.
	 */
	public synchronized long allocSeqNo()
	{
		return m_nextSeqno++;
	}

	/**
	   Get the next multiple sequence numbers to use in the event log.
	   @return the first of next sequence numbers.
	 */
   synchronized long allocMultipleSeqNos(int count)
	{
		m_nextSeqno += count;
		return m_nextSeqno - count;
	}
	
	/**
	   Gets the current sequence number in the event log.
	   @return the current sequence number.
	 */
	public synchronized long getSeqNo()
	{
		return m_nextSeqno;
	}

	/** Records the current sequence number as the startup sequence number.
	 */
	synchronized void setStartupSeqNo()
	{
		m_startupSeqno = m_nextSeqno;
	}

	/**
	   Gets the sequence number at startup.
	   @return the startup sequence number.
	 */
	synchronized long getStartupSeqNo()
	{
		return m_startupSeqno;
	}

	/**
	   Set the sequence number to the given value or, if it already
	   points beyond the given value, just return the current value.
	   @param seqNo The sequence number to set the log to.
	   @return the current sequence number.
	 */
	public synchronized long setSeqNo(long seqNo)
	{
		// Only ever raises the counter: with m_nextSeqno at 50, setSeqNo(40) returns 50 unchanged
		// and setSeqNo(60) returns 60.
		if (seqNo > m_nextSeqno)
		{
			m_nextSeqno = seqNo;
		}
		return m_nextSeqno;
	}

	/**
	   Resets the seqno of the last event added to the log.
	 */
	public synchronized void resetLastSyncAdded()
	{
		m_lastSeqnoAdded = -1;
	}

	/**
	   Flush events ASAP.
	 */
	public synchronized void beginFlush()
	{
		synchronized(m_flushThreadSync)
		{
			// m_nextSeqno - 1 is the newest number handed out, so every event queued so far
			// becomes eligible; the pointer never moves back.
			updateFlushPointer(m_nextSeqno - 1);
		}
	}

	/**
	   Flush events synchronously.
	 */
	public void flush() throws InterruptedException
	{
		flush(false);
	}

	/**
	   Flush events synchronously.
	 * @param nointerrupt if true, keep waiting when interrupted and
	 *        restore the interrupt status afterwards
	 * @throws InterruptedException
	 */
	public void flush(boolean nointerrupt) throws InterruptedException
	{
		if (DEBUG)
			debug(Thread.currentThread().getName() + " ("
				+ Thread.currentThread().getPriority() + ") "
				+ System.currentTimeMillis() + ": flush synchronous");
		IStateEvent lastEventToFlush = null;
		synchronized(m_flushThreadSync)
		{
			// The target is the newest pending event: m_flushQueue's tail, else the high-priority
			// tail, else the event the flush thread is still handling; with none, there is nothing
			// to wait for.
			if (!m_flushQueue.isEmpty())
				lastEventToFlush = m_flushQueue.tail();
			else if (!m_hpFlushQueue.isEmpty())
				lastEventToFlush = m_hpFlushQueue.tail();
			else
				lastEventToFlush = m_lastUnflushedEvt;
			
			if(lastEventToFlush == null)
				return;
			
			if(m_isFlushThreadShutdown)
				lastEventToFlush.setFlushUnflushable();
			lastEventToFlush.setWaitingForFlush();
		}
		
		beginFlush();

		// With nointerrupt an interrupt is remembered and the wait resumes, unless the flush
		// thread has shut down, in which case RuntimeException is thrown; the interrupt flag is
		// restored before returning.
		boolean interrupted = false;
		while (true)
		{
			try
			{
				lastEventToFlush.waitForFlush();
			}
			catch (InterruptedException ex)
			{
				if (DEBUG0 && m_isFlushThreadShutdown)
					debug("***** LogManager.flush interrupted; m_isFlushThreadShutdown=true" + Thread.currentThread().getName());
			
				if (!nointerrupt)	
					throw ex;

				if (m_isFlushThreadShutdown)
					throw new RuntimeException("Cannot flush log");

				interrupted = true;
				continue;
			}
			if (interrupted)
				Thread.currentThread().interrupt();
			return;
		}
	}

	/**
	   Ends the current syncpoint in the log file and returns the
	   new SyncpointLoc.
	 */
	public SyncpointLoc endSyncpoint()
	{
		return m_logFile.endSyncpoint();
	}

	/**
	   Updates the syncpoint location returned by a call to
	   getSyncpointLoc.
	   @param sp new syncpoint location.
	 */
	public void newDbSyncpointLoc(SyncpointLoc sp)
	{
		m_logFile.newDbSyncpointLoc(sp);
	}

	/**
	   Returns the current syncpoint location.
	   @return The current syncpoint location.
	 */
	public SyncpointLoc getSyncpointLoc()
	{
		return m_logFile.getSyncpointLoc();
	}

	/**
	   Returns the Action Manager.
	   @return The Action Manager.
	 */
	public ActionManager getActionMgr()
	{
		return m_actionMgr;
	}


	void forceSyncpoint()
	{
		try
		{
			forceSyncpoint(false);
		}
		catch (InterruptedException e)
		{
		}
	}

	void forceSyncpoint(boolean wait) throws InterruptedException
	{
		m_syncThread.doSyncpoint(wait);
	}

	void forceSyncpoint(boolean waitForStart, boolean waitToComplete)
			throws InterruptedException
	{
		m_syncThread.doSyncpoint(waitForStart, waitToComplete);
	}

	long getLogFileSize()
	{
		return m_logFile.getSize();
	}

	int getSyncCount()
	{
		return m_syncThread.getCount();
	}

	void resetSyncCount()
	{
		m_syncThread.resetCount();
	}

	LogFile getLogFile()
	{
		return m_logFile;
	}

	public long getLastSyncsize()
	{
		return m_flushThread.getLastSyncsize();
	}

	long getLastPubSubSyncsize()
	{
		return m_syncThread.getLastPubSubSyncsize();
	}

	long getLastQueueSyncsize()
	{
		return m_syncThread.getLastQueueSyncsize();
	}

	public long getMaxLogFileSize()
	{
		return m_logFile.LogicalSize(Config.MAX_LOG_FILE_SIZE);
	}

	public boolean isEventPostProcessorThread(Thread t)
	{
		// True for the flush thread and for any thread that the action manager reports as its
		// processor.
		boolean result = (t.equals(m_flushThread))
				|| ((m_actionMgr != null) && (m_actionMgr.isActionProcessor(t)));

		return result;
	}

	/**
	 * Builds hidden descriptors for all fifteen log metric identities; enabling them is left to
	 * enableMetrics.
	 */
	public static List getMetricsInfo()
	{
		// enabling/disabling
		if(Config.DEBUG)
			BrokerComponent.getComponentContext().logMessage("LogManager - getMetricsInfo ", Config.INFO);
		
		// creating and inserting metrics 
		ArrayList infos    = new ArrayList();
		IMetricInfo info;
		// always created but not enabled  
		info    = MetricsFactory.createMetricInfo(BROKER_LOG_ADDCOUNT_METRIC, 
                                                  (short) 0,
                                                  "Total number of log events added.",
                                                  null,
                                                  false, true);
		((MetricInfo)info).setHidden(true);
		infos.add(info);
				
		info    = MetricsFactory.createMetricInfo(BROKER_LOG_REMOVECOUNT_METRIC, 
                                                  (short) 0,
                                                  "Total number of log events removed.",
                                                  null,
                                                  false, true);
		((MetricInfo)info).setHidden(true);
		infos.add(info);
		
		info    = MetricsFactory.createMetricInfo(BROKER_LOG_EVENTCOUNT_METRIC, 
                                                  (short) 0,
                                                  "Total number of events written.",
                                                  null,
                                                  false, true);
		((MetricInfo)info).setHidden(true);
		infos.add(info);
		
		info    = MetricsFactory.createMetricInfo(BROKER_LOG_FLUSHCOUNT_METRIC, 
                                                  (short) 0,
                                                  "Total number of log flushes (disk syncs).",
                                                  null,
                                                  false, true);
		((MetricInfo)info).setHidden(true);
		infos.add(info);
		
		info    = MetricsFactory.createMetricInfo(BROKER_LOG_QUEUEFULLCOUNT_METRIC, 
                (short) 0,
                "Total number of times the memory log queue was full.",
                null,
                false, true);
		((MetricInfo)info).setHidden(true);
		infos.add(info);		
		
		info    = MetricsFactory.createMetricInfo(BROKER_LOG_EVENTSPERFLUSH_METRIC, 
                                                  (short) 5,
                                                  "Average number of log events written to disk per flush.",
                                                  null,
                                                  false, true);
		((MetricInfo)info).setHidden(true);
		infos.add(info);
		
		info    = MetricsFactory.createMetricInfo(BROKER_LOG_REMOVEDPERFLUSH_METRIC, 
                                                  (short) 5,
                                                  "Average number of log events removed per flush.",
                                                  null,
                                                  false, true);
		((MetricInfo)info).setHidden(true);
		infos.add(info);
		
		info    = MetricsFactory.createMetricInfo(BROKER_LOG_ADDEDPERFLUSH_METRIC, 
                                                  (short) 5,
                                                  "Average number of log events added per flush.",
                                                  null,
                                                  false, true);
		((MetricInfo)info).setHidden(true);
		infos.add(info);
		
		info    = MetricsFactory.createMetricInfo(BROKER_LOG_FLUSHPERSECOND_METRIC, 
                                                  (short) 8,
                                                  "Rate per second of log flushes (= disk syncs).",
                                                  null,
                                                  false, true);
		((MetricInfo)info).setHidden(true);
		infos.add(info);
		
		info    = MetricsFactory.createMetricInfo(BROKER_LOG_ADDEDPERSECOND_METRIC, 
                                                  (short) 8,
                                                  "Rate per second of log events added.",
                                                  null,
                                                  false, true);
		((MetricInfo)info).setHidden(true);
		infos.add(info);
		
		info    = MetricsFactory.createMetricInfo(BROKER_LOG_EVENTSPERSECOND_METRIC, 
                                                  (short) 8,
                                                  "Rate per second of log events flushed to disk.",
                                                  null,
                                                  false, true);
		((MetricInfo)info).setHidden(true);
		infos.add(info);
		
		info    = MetricsFactory.createMetricInfo(BROKER_LOG_REMOVEDPERSECOND_METRIC, 
                                                  (short) 8,
                                                  "Rate per second of log events removed.",
                                                  null,
                                                  false, true);
		((MetricInfo)info).setHidden(true);
		infos.add(info);
		
        info    = MetricsFactory.createMetricInfo(BROKER_LOG_SIZEPERSYNC_METRIC, 
                                                  (short) 5,
                                                  "Average size of sync point.",
                                                  null,
                                                  false, true);
		((MetricInfo)info).setHidden(true);
        infos.add(info);

        info    = MetricsFactory.createMetricInfo(BROKER_LOG_SYNCCOUNT_METRIC, 
                                                  (short) 0,
                                                  "Total number of log syncs.",
                                                  null,
                                                  false, true);
		((MetricInfo)info).setHidden(true);
        infos.add(info);
		
        info    = MetricsFactory.createMetricInfo(BROKER_LOG_SYNCPERMINUTE_METRIC, 
                                                  (short) 10,
                                                  "Rate per minute of log syncs.",
                                                  null,
                                                  false, true);
		((MetricInfo)info).setHidden(true);
        infos.add(info);

        return infos;
	}

	/**
	 * Stores the registrar and, for each recognised identity, reuses or lazily creates the
	 * statistic of its family and registers it. Enabling AddCount and AddedPerSecond, for example,
	 * registers one shared statistic under both. Unknown identities are ignored.
	 */
	public static synchronized void enableMetrics(IMetricsRegistrar metricsManager,IMetricIdentity[] ids)
	{	
		// enabling/disabling 
		if(Config.DEBUG)
        {
            String s="";
            for(int i=0; i<ids.length; i++)
                s+="\n - " + ids[i].getName();
			BrokerComponent.getComponentContext().logMessage("LogManager - enableMetrics : " + s, Config.INFO);
        }
        
        m_metricsManager = metricsManager;
        
		for(int i=0; i<ids.length; i++)
		{
			if(ids[i].equals(BROKER_LOG_ADDCOUNT_METRIC) ||
					ids[i].equals(BROKER_LOG_ADDEDPERFLUSH_METRIC) || ids[i].equals(BROKER_LOG_ADDEDPERSECOND_METRIC))
			{
				if(m_addCountStat == null)
				{
                    m_addCountStat = StatisticsFactory.createStatistic((short) 2, true, null, (short) 2);
				}
				metricsManager.registerMetric(ids[i],m_addCountStat);
			}
			else if(ids[i].equals(BROKER_LOG_EVENTCOUNT_METRIC) ||
					ids[i].equals(BROKER_LOG_EVENTSPERFLUSH_METRIC) || ids[i].equals(BROKER_LOG_EVENTSPERSECOND_METRIC))
			{
				if(m_eventCountStat == null)
				{
                    m_eventCountStat = StatisticsFactory.createStatistic((short) 2, true, null, (short) 2);
				}
				metricsManager.registerMetric(ids[i],m_eventCountStat);
			}
			else if(ids[i].equals(BROKER_LOG_REMOVECOUNT_METRIC) ||
					ids[i].equals(BROKER_LOG_REMOVEDPERFLUSH_METRIC) || ids[i].equals(BROKER_LOG_REMOVEDPERSECOND_METRIC))
			{
				if(m_removeCountStat == null)
				{
                    m_removeCountStat = StatisticsFactory.createStatistic((short) 2, true, null, (short) 2);
				}
				metricsManager.registerMetric(ids[i],m_removeCountStat);
			}
			else if(ids[i].equals(BROKER_LOG_FLUSHCOUNT_METRIC) ||
					ids[i].equals(BROKER_LOG_FLUSHPERSECOND_METRIC))
			{
				// Flush count and flush rate share one statistic built by the helper, which the
				// sync count family below also uses.
				m_flushCountStat = createStatisticRegisterMetric(m_flushCountStat, metricsManager, ids, i);
			}
			else if(ids[i].equals(BROKER_LOG_QUEUEFULLCOUNT_METRIC))
			{
				if(m_queueFullStat == null)
				{
                    m_queueFullStat = StatisticsFactory.createStatistic((short) 2, false, null, (short) 0);
				}
				metricsManager.registerMetric(ids[i],m_queueFullStat);
			}
            else if(ids[i].equals(BROKER_LOG_SYNCCOUNT_METRIC) || 
                    ids[i].equals(BROKER_LOG_SYNCPERMINUTE_METRIC))
            {
            	m_syncCountStat = createStatisticRegisterMetric(m_syncCountStat, metricsManager, ids, i);
            }
            else if(ids[i].equals(BROKER_LOG_SIZEPERSYNC_METRIC))
            {
                if(m_syncSizeStat == null)
                {
                    m_syncSizeStat = StatisticsFactory.createStatistic((short) 2, true, null, (short) 2);
                }
                metricsManager.registerMetric(ids[i],m_syncSizeStat);
            }
		}
	}

	/**
	 * Returns the given statistic, or a new one when it is null, after registering it under
	 * ids[i]; callers store the result back into their static field.
	 */
	private static IStatistic createStatisticRegisterMetric(IStatistic stat,	IMetricsRegistrar metricsManager, IMetricIdentity[] ids, int i) 
	{
		IStatistic m_syncCountStat = stat;
		if(m_syncCountStat == null)
		{
		    m_syncCountStat = StatisticsFactory.createStatistic((short) 2, true, null, (short) 1);
		}
		metricsManager.registerMetric(ids[i],m_syncCountStat);
		return m_syncCountStat;
	}

	/**
	 * Only unregisters the identities; the static statistics stay allocated, so updateStatistic
	 * keeps updating them.
	 */
	public static synchronized void disableMetrics(IMetricsRegistrar metricsManager,IMetricIdentity[] ids)
	{
		// enabling/disabling 
		if(Config.DEBUG)
        {
            String s="";
            for(int i=0; i<ids.length; i++)
                s+="\n - " + ids[i].getName();
			BrokerComponent.getComponentContext().logMessage("LogManager - disabling Metrics : " + s, Config.INFO);
        }
        
		for(int i=0; i<ids.length; i++)
		{
			if(ids[i].equals(BROKER_LOG_FLUSHCOUNT_METRIC) || ids[i].equals(BROKER_LOG_ADDCOUNT_METRIC) ||
					ids[i].equals(BROKER_LOG_EVENTCOUNT_METRIC) || ids[i].equals(BROKER_LOG_REMOVECOUNT_METRIC) ||
					ids[i].equals(BROKER_LOG_ADDEDPERFLUSH_METRIC) || ids[i].equals(BROKER_LOG_EVENTSPERFLUSH_METRIC) || ids[i].equals(BROKER_LOG_REMOVEDPERFLUSH_METRIC) ||
					ids[i].equals(BROKER_LOG_FLUSHPERSECOND_METRIC) || ids[i].equals(BROKER_LOG_ADDEDPERSECOND_METRIC) ||
					ids[i].equals(BROKER_LOG_EVENTSPERSECOND_METRIC) || ids[i].equals(BROKER_LOG_REMOVEDPERSECOND_METRIC) || 
					ids[i].equals(BROKER_LOG_QUEUEFULLCOUNT_METRIC) ||
                    ids[i].equals(BROKER_LOG_SYNCCOUNT_METRIC) || 
                    ids[i].equals(BROKER_LOG_SIZEPERSYNC_METRIC) || 
                    ids[i].equals(BROKER_LOG_SYNCPERMINUTE_METRIC))
			{
				metricsManager.unregisterMetric(ids[i]);
			}
		}
	}

	/**
	 * The null check is needed because a statistic exists only after enableMetrics has registered
	 * a matching identity.
	 */
	private void updateStatistic(IStatistic statistic, long value)
	{
		if (DEBUG_STATS)
		{
			IStatistic s = statistic;
			if(s != null)
			{
				s.updateValue(value);
			}
		}
		else
		{
			// just update all the stats regardless
			IStatistic s = statistic;
			if(s != null)
			{
				s.updateValue(value);
			}	
		}
	}	

    /**
     * Each call counts one sync and adds its size to the average-size statistic.
     */
    void updateSyncStats(long syncSize)
    {
        if( DEBUG)
        {
            debug( "Updating sync stat = " + syncSize);
        }
        updateStatistic( m_syncSizeStat, syncSize);
        updateStatistic( m_syncCountStat, 1);
    }
    
	// this is used to log the events for high priority clients
	public void addHighPriorityEvt(IStateEvent evt, boolean flush)
	{
	    // only in non replication cases and for events not using the action processor
		if (!Config.REPLICATED && !evt.utilizeActionProcessor())
		{
			// This path skips the limiter, sequence numbers and the flush pointer and wakes the
			// flush thread at once, so the flush flag is not used. Other events take the normal
			// addEvent path and are not marked high priority.
			evt.setHighPriority();
			synchronized (m_flushThreadSync)
			{
				m_hpFlushQueue.addToTail(evt);
				// No Flow Control, may OutOfMemory
				m_numLastAdded++;
				m_flushThreadSync.notifyAll();
			}
		}
		else
			addEvent(evt, flush);
	}

	/**
	 * Takes no lock; sorts written events into the logged queue that matches their priority, ready
	 * for postProcessFlushedEvents.
	 */
	final void addLoggedEvent(IStateEvent evt)
	{
		if (evt.isHighPriority())
			m_loggedHpQueue.addToTail(evt);
		else
			m_loggedQueue.addToTail(evt);
	}

	/**
	 * Monotonic: a smaller value, such as 40 when the pointer is 55, is ignored and wakes nobody,
	 * while a larger one raises the pointer and wakes the flush thread in getNextEvent.
	 */
	private void updateFlushPointer(long seqno)
	{
		synchronized(m_flushThreadSync)
		{
			if (seqno > m_flushPointer)
			{
				m_flushPointer = seqno;
				m_flushThreadSync.notifyAll();
			}
		}
	}

	/**
	 * Marks every event in the four queues, plus lastEvent, unflushable, then calls notifyAll on
	 * this so that threads blocked in addLimiter stop waiting and waitForFlush(long) callers
	 * throw.
	 */
	public void onFlushThreadShutdown(IStateEvent lastEvent)
	{
		synchronized(this)
		{
			// stop blocking adds while there is no flush thread
			m_isFlushThreadShutdown = true;

			synchronized(m_flushThreadSync)
			{
				// Passing false marks the events but leaves them in their queues.
				int ct = m_loggedQueue.setAllEventsUnflushable(false);
				if (DEBUG0 && ct > 0)
					debug("***** onFlushThreadShutdown: events on m_loggedQueue= " + ct);

				ct = m_loggedHpQueue.setAllEventsUnflushable(false);
				if (DEBUG0 && ct > 0)
					debug("***** onFlushThreadShutdown: events on m_loggedHpQueue= " + ct);

				ct = m_hpFlushQueue.setAllEventsUnflushable(false);
				if (DEBUG0 && ct > 0)
					debug("***** onFlushThreadShutdown: events on m_hpFlushQueue= " + ct);

				ct = m_flushQueue.setAllEventsUnflushable(false);
				if (DEBUG0 && ct > 0)
					debug("***** onFlushThreadShutdown: events on m_flushQueue= " + ct);

				if (lastEvent != null)
				{
					lastEvent.setFlushUnflushable();
					if (DEBUG0)
						debug("***** onFlushThreadShutdown: marking last event Unflushable " + lastEvent.toString());
				}
			}

			notifyAll();
		}
	}

	/**
	   A linked list for log events with a few special properties
     */
	private class LogLinkedList
	{
		/**
		 * The links live in the events' own next and prev fields, so an event can be in only one
		 * list at a time and must be unlinked before it moves.
		 */
		private IStateEvent m_head 	= null;
		private IStateEvent m_tail 	= null;
		private int m_size 			= 0;

		LogLinkedList()
		{}

		/**
		 * Shares the same nodes; clear uses it to hand back the old contents.
		 */
		LogLinkedList(LogLinkedList list)
		{
			m_head = list.m_head;
			m_tail = list.m_tail;
			m_size = list.m_size;
		}

		/**
		   Adds the event to the head of the queue.
		 */
		private final void addToHead(IStateEvent evt)
		{
			if (m_head == null)
				m_tail = evt;
			else
			{
				m_head.setPrev(evt);
				evt.setNext(m_head);
			}
			m_head = evt;
			++m_size;
		}

		/**
		   Adds the event to the end of the queue. Standard
		 */
		private final void addToTail(IStateEvent evt)
		{
			if (m_tail == null)
				m_head = evt;
			else
			{
				m_tail.setNext(evt);
				evt.setPrev(m_tail);
			}
			m_tail = evt;
			++m_size;
		}

		/**
		   Inserts the elements of one queue to the head of
		   another. The head/tail/size of the source list is
		   cleared.
		 */
		private final void prepend(LogLinkedList source)
		{
			if (source.isEmpty())
				return;

			// Splices the whole source list in front in constant time by linking its tail to this
			// list's old head.
			if (m_head == null)
			{
				m_head = source.m_head;
				m_tail = source.m_tail;
			}
			else
			{
				m_head.setPrev(source.m_tail);
				source.m_tail.setNext(m_head);
				m_head = source.m_head;
			}
			m_size += source.m_size;
			source.m_head = null;
			source.m_tail = null;
			source.m_size = 0;
		}

		/**
		   Whether the queue is empty.
		 */
		private final boolean isEmpty()
		{
			return m_head == null;
		}

		/**
		   Removes the given event from the queue.
		   @return always true
		 */
		private boolean removeEvent(IStateEvent evt)
		{
			// Assumes evt is in this list. It patches the neighbours, or head and tail at the
			// ends, and clears the event's links so the event can be queued again.
			IStateEvent next = evt.getNext();
			IStateEvent prev = evt.getPrev();
			if (m_head == evt)
				m_head = next;
			else if (prev != null)
				prev.setNext(next);
			if (m_tail == evt)
				m_tail = prev;
			else if (next != null)
				next.setPrev(prev);
			--m_size;
			evt.setNext(null);
			evt.setPrev(null);
			return true;
		}

		/**
		   Clears the queue, but let's you first know what was removed
		 */
		private final LogLinkedList clear()
		{
			// The finally block empties this list after the snapshot is built, so the caller still
			// receives the old head, tail and size.
			try
			{
				return new LogLinkedList(this);
			}
			finally
			{
				m_tail = null;
				m_head = null;
				m_size = 0;
			}
		}

		/**
		   Returns the head of the queue without removing it.
		 */
		private final IStateEvent head()
		{
			return m_head;
		}

		/**
		   Returns the tail of the queue without removing it.
		 */
		private final IStateEvent tail()
		{
			return m_tail;
		}

		/**
		   Removes the head of the queue
		 */
		private final IStateEvent removeHead()
		{
			// Must not be called on an empty list, where ret would be null; the old head's prev is
			// already null, so only next is cleared.
			IStateEvent ret = m_head;
			m_head = ret.getNext();
			if (m_head == null)
				m_tail = null;
			else
				m_head.setPrev(null);
			ret.setNext(null);
			--m_size;
			return ret;
		}

		/**
		   size of the queue
		 */
		private final int getSize()
		{
			return m_size;
		}

		/**
		   Marks every queued event unflushable and returns how many
		   were marked.
		 */
		private final int setAllEventsUnflushable(boolean clear)
		{
			// Walks from head through getNext; with clear true the list is emptied afterwards, but
			// the events' own links are left as they were.
			int ct = 0;
			IStateEvent evt = m_head;
			IStateEvent last = m_tail;
			while (evt != null) 
			{
				evt.setFlushUnflushable();
				ct++;
				evt = evt.getNext();
			}
			if (clear)
				clear();
			return ct;
		}
	}

	/** Scheduler used to manage delayed flush. A single thread
	 * moves the flush pointer after the configured delay.
	 */ 
	private class FlushScheduler
			implements Runnable
	{
		/**
		 * True only while run waits for a new request, so scheduleDelayedFlush notifies only then
		 * and never cuts a running delay short.
		 */
		private boolean m_waitingToDelay	= false;
		/**
		 * Highest sequence number requested so far; it only ever rises.
		 */
		private long m_requestDelaySeqNo	= -1;
		Thread m_thread					= null;

		private final void scheduleDelayedFlush(long seqno)
		{
			// With no delay configured the pointer moves at once; the request is still recorded,
			// and run later moves the pointer to the same value again.
			if (Config.LOG_FLUSH_DELAY <= 0)
				updateFlushPointer(seqno);

			synchronized(this)
			{
				// A request made before start is still recorded but is reported as a warning.
				if (m_thread == null)
					BrokerComponent.getComponentContext().logMessage(new EAssertFailure(
							"Delay scheduled while flush scheduler is not started, seq=" + seqno), Config.WARNING);

				if (seqno > m_requestDelaySeqNo)
					m_requestDelaySeqNo = seqno;
				if (m_waitingToDelay)
				{
					m_waitingToDelay = false;
					notifyAll();
				}
			}
		}

		/** Entry point of the flush scheduler */
		@Override
		public void run()
		{
			// With a 10 ms delay: request 7 wakes the thread, which takes 7 and waits 10 ms while
			// requests 8 and 9 arrive; the pointer moves to 7, then 7 < 9, so it takes 9 at once,
			// waits again and moves the pointer to 9.
			long currentDelaySeqNo = -1;
			while (!Thread.currentThread().isInterrupted())
			{
				synchronized(this)
				{
					while (currentDelaySeqNo >= m_requestDelaySeqNo)
					{
						try
						{
							m_waitingToDelay = true;
							wait();
						}
						catch(InterruptedException ex)
						{
							// After an interrupt the pending request is taken and the delay wait
							// throws at once, so one last pointer move happens before the outer
							// loop ends.
							Thread.currentThread().interrupt();
							break;
						}
						finally
						{
							m_waitingToDelay = false;
						}
					}					

					currentDelaySeqNo = m_requestDelaySeqNo;
					try
					{
						if (Config.LOG_FLUSH_DELAY > 0)
							wait(Config.LOG_FLUSH_DELAY);
					}
					catch (InterruptedException ie)
					{
						Thread.currentThread().interrupt();
						currentDelaySeqNo = m_requestDelaySeqNo;
					}
				}
				// Called outside the scheduler's monitor, because scheduleDelayedFlush takes
				// m_flushThreadSync first and this scheduler second.
				updateFlushPointer(currentDelaySeqNo);
			}
		}

        /**
         * Starts at most one daemon thread; once shutdown has cleared m_thread, a new one can be
         * started.
         */
        public synchronized void start()
        {
            if (m_thread == null)
            {
                m_thread = new Thread(this, "LogFlushScheduler");
                m_thread.setDaemon(true);
                m_thread.start();
            }
        }

        /**
         * m_thread is cleared under the lock, so a second call returns at once. The join is
         * retried if the caller is interrupted, and the caller's interrupt flag is restored
         * afterwards.
         */
        public void shutdown()
        {
			Thread flushThread = null;
			synchronized(this)
            {
				if (m_thread == null)
					return;
				flushThread = m_thread;
				m_thread = null;
            }
			flushThread.interrupt();
			boolean interrupted = false;
			while (flushThread.isAlive())
			{
				try { flushThread.join(); }
				catch (InterruptedException ex) { interrupted = true; }
			}
			if (interrupted)
				Thread.currentThread().interrupt();
        }
	}
}
