/*
 * Defines the common base for broker log events: the numeric type codes, the per-event state used
 * while an event waits in the log queue and is flushed, and two byte formats. The log path runs in
 * this order. An event is queued and then claimed by startLog. write2log writes its seqno, type,
 * body and a trailing 32-bit copy of the seqno. exec then reports it flushed, releases the log
 * limiter and wakes any thread blocked in waitForFlush. readFromLog and readFromStream reverse the
 * two formats, using getEventObject to turn a stored type code into a fresh subclass that reads
 * its own body. Subclasses supply the type code, body reading and writing, size figures and redo.
 */
package progress.message.broker;

import com.bradetec.sonicmq.util.action.Action;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.broker.gs.GSSubscribeEvt;
import progress.message.gr.RouterManager;
import progress.message.util.DebugState;
import progress.message.util.StreamUtil;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.IStateEvent;

/**
 * Base class for all LogEvents.  Derive new LogEvent classes from this
 * and add them to the Factory method getEventObject and the
 * static final short values below.
 */
public abstract class LogEvent
	extends DebugObject
	implements Action, IStateEvent
{
	/**
	 * Written first by writeToStream. readFromStream reads the replicate-only flag only when the
	 * stored version is at least this value, so a stream written with version 1 has no flag byte
	 * and is read back with the flag false.
	 */
	private final static byte STREAM_VERSION = 2;

	// Log event type

	static final int BASELENGTH = 14;


	/** Non Loggable Event type */
	public	static final	short	  NON_LOGGABLE_EVT  = (short)-3;

	/** End of Log file type */
	public	static final	short	  EOF_TYPE	  = (short)-2;

	/** End of Log Event type */
	public	static final	short	  EOL_TYPE	  = (short)-1;

	/**
	 * These codes are stored in the log and in streams and turned back into classes by
	 * getEventObject, so an existing value must keep its meaning. Suffixed variants such as _V4_0
	 * or _V6_0 are separate codes, and the factory passes the code to the constructor so the
	 * created event carries the exact code it was read with.
	 */
	public	static final	short	  GUAR_MSG_TYPE_V4_0     = (short)1;
	public	static final	short	  MSG_DELIVERED_TYPE     = (short)2;
	public	static final	short	  SUBSCRIBE_TYPE_V4_0    = (short)3;
	public	static final	short	  UNSUBSCRIBE_ALL_TYPE   = (short)4;
	public	static final	short	  SYNC_BEGIN_TYPE        = (short)5;
	public	static final	short	  SYNC_END_TYPE          = (short)6;
	public	static final	short	  SYNC_GUAR_MSG_TYPE     = (short)7;
	public	static final	short	  QUEUE_MSG_TYPE         = (short)8;
	public	static final	short	  QUEUE_MSG_SAVED_TYPE   = (short)9;
	public	static final	short	  QUEUE_MSG_ACKED_TYPE   = (short)10;
	public	static final	short	  SYNC_QUEUE_MSG_TYPE    = (short)11;
	public	static final	short	  TXN_PRECOMMIT_TYPE     = (short)12;
	public	static final	short	  TXN_COMMIT_TYPE        = (short)13;
	public	static final	short	  TXN_PREPARE_TYPE       = (short)14;
	public	static final	short	  TXN_BEGIN_TYPE         = (short)15;
	public	static final	short	  TXN_ABORT_TYPE         = (short)16;
	public	static final	short	  SYNC_TXN_TYPE          = (short)17;
	public	static final	short	  UNSUBSCRIBE_TYPE_V6_2  = (short)18;
	public	static final	short	  CONNECT_TYPE           = (short)19;
	public	static final	short	  UNREGISTER_TYPE        = (short)20;
	public	static final	short	  CLIENT_ACK_TYPE_V4_0   = (short)23;
	public  static final    short     IB_GUAR_ACK_DONE_TYPE  = (short)24;
	public  static final    short     IB_GUAR_ACK_XCHG_TYPE  = (short)25;
	public  static final    short     QUEUE_MSG_SEND_TYPE    = (short)26;
	public  static final    short     QUEUE_MSG_MOVE_TYPE    = (short)27;
	public  static final    short     GR_GUAR_QUEUEACK_DONE_TYPE = (short)28;
	public  static final    short     GR_GUAR_QUEUEACK_XCHG_TYPE = (short)29;
	public  static final    short     GR_INDOUBT_QREENQUEUE_TYPE = (short)30;

	public	static final	short	  NO_DUP_COMMIT_BEG_TYPE  = (short)31;
    public    static final    short    SYNC_TXN_TYPE_V3C1          = (short)32;


	public  static final    short     GLB_TXN_BEGIN_TYPE      = (short) 33;
	public  static final    short     GLB_TXN_END_TYPE        = (short) 34;
	public  static final    short     GLB_TXN_PREPARE_TYPE    = (short) 35;
	public  static final    short     GLB_TXN_PRECOMMIT_TYPE  = (short) 36;
	public  static final    short     GLB_TXN_COMMIT_TYPE     = (short) 37;
	public  static final    short     GLB_TXN_ABORT_TYPE      = (short) 38;
	public  static final    short     GLB_TXN_SYNC_TYPE       = (short) 39;


	public  static final    short     NO_DUP_COMMIT_BEG_TYPE_V4_0 = (short)40;
	public  static final    short     CHANNEL_TXN_SYNC_TYPE       = (short)41;

	public  static final    short     SUBSCRIBE_FOR_SELECTOR_TYPE_V4_0 = (short)42;
	public  static final    short     UNFILTERED_TYPE = (short)43;

	/**
	 * UNUSED_TYPE has no case in getEventObject, so a record carrying it makes the factory throw
	 * EUnknownLogEventType.
	 */
	public  static final    short     UNUSED_TYPE              = (short)44;
	public  static final    short     CONNECTION_ID_TYPE = (short)45;

	/**
	 * No constants use the values 46 and 47.
	 */
	public  static final    short     GUAR_MSG_TYPE_V5_0 = (short)48;


	public  static final    short     SYNC_QUEUE_MSG_TYPE_V5_0 = (short)49;

	public  static final    short     SYNC_TXN_TYPE_V500       = (short) 50;
	public  static final    short     GLB_TXN_SYNC_TYPE_V500   = (short) 51;
	public  static final    short     CHANNEL_TXN_SYNC_TYPE_V500   = (short) 52;
	public  static final    short     TXN_PREPARE_TYPE_V500    = (short) 53;
	public  static final    short     GLB_TXN_PREPARE_TYPE_V500    = (short) 54;
	public  static final    short     TXN_PRECOMMIT_TYPE_V500  = (short) 55;
	public  static final    short     GLB_TXN_PRECOMMIT_TYPE_V500  = (short) 56;
	public  static final    short     GS_SUBSCRIBE_TYPE_V5_0	= (short) 57;

    public  static final  short  QUEUE_MSG_TYPE_V5_0    = (short)58;
    public  static final  short  SUBSCRIBE_TYPE_V5_0    = (short)59;
    public  static final  short  SUBSCRIBE_FOR_SELECTOR_TYPE_V5_0    = (short)60;

    public  static final  short  DURABLE_DISCONNECT_TYPE = (short)61;

	public  static final  short  PROXY_DOUBT_RESOLVED_TYPE = (short)62;

	public  static final    short  DELIVERY_LIST_TYPEV6_1     = (short)63;

	public  static final    short  TXN_ABORT_BEGIN_TYPE     = (short)64;

	public  static final    short DURABLE_STATS_TYPE = (short)65;

	public  static final    short DELETE_END_TYPE = (short)66;
    public  static final  short  SYNC_SUBSCRIPTION_DELETE_TYPE = (short)67;

	public  static final    short  CLIENT_ACK_EVT_TYPE_V5_0 = (short)68;

	public  static final    short  GUAR_MSG_TYPE_V5_0_2 = (short)69;

    public  static final  short  QUEUE_MSG_TYPE_V5_0_2  = (short)70;
	public  static final  short  SYNC_QUEUE_MSG_TYPE_V5_0_2 = (short)71;

	public  static final  short  BATCH_SPLIT_TYPE = (short)72;

	public  static final    short DURABLE_SMO_UPDATE_TYPE = (short)73;

	public  static final    short SYNC_DELETE_MSG_EVT_6_1 = (short)74;

	public  static final    short QUEUE_MSG_TYPE_V5_1        = (short)75;
    public  static final  short  QUEUE_MSG_SEND_TYPE_V5_1  = (short)76;
	public  static final  short  SYNC_QUEUE_MSG_TYPE_V5_1 = (short)77;
	public  static final  short  QUEUE_MSG_MOVE_TYPE_V5_1 = (short)78;

	public  static final    short     TEMP_QUEUE_CREATION_EVT		= (short) 79;
	public  static final    short     TEMP_QUEUE_DELETION_EVT		= (short) 80;
	public  static final    short     SYNC_TEMP_QUEUE_EVT           = (short) 81;

	public    static final    short     TXN_PRECOMMIT_TYPE_V6_0    = (short)82;
	public    static final    short     TXN_COMMIT_TYPE_V6_0       = (short)83;
	public    static final    short     TXN_PREPARE_TYPE_V6_0      = (short)84;
	public    static final    short     TXN_BEGIN_TYPE_V6_0        = (short)85;
	public    static final    short     TXN_ABORT_TYPE_V6_0        = (short)86;
	public  static final    short     TXN_ABORT_BEGIN_TYPE_V6_0     = (short)87;
	public  static final    short     NO_DUP_COMMIT_BEG_TYPE_V6_0 = (short)88;
	public    static final    short     SYNC_TXN_TYPE_V6_0         = (short)89;
	public    static final    short     CHANNEL_TXN_SYNC_TYPE_V6_0      = (short) 90;

	public    static final    short     GLB_TXN_BEGIN_TYPE_V6_0   = (short) 91;
	public    static final    short     GLB_TXN_END_TYPE_V6_0     = (short) 92;
	public  static final    short       GLB_TXN_JOIN_TYPE_V6_0      = (short) 93;
	public  static final    short       GLB_TXN_SUSPEND_TYPE_V6_0   = (short) 94;
	public  static final    short       GLB_TXN_RESUME_TYPE_V6_0    = (short) 95;
	public    static final    short     GLB_TXN_PREPARE_TYPE_V6_0 = (short) 96;
	public    static final    short     GLB_TXN_PRECOMMIT_TYPE_V6_0 = (short) 97;
	public    static final    short     GLB_TXN_COMMIT_TYPE_V6_0    = (short) 98;
	public    static final    short     GLB_TXN_ABORT_TYPE_V6_0     = (short) 99;
	public    static final    short     GLB_TXN_SYNC_TYPE_V6_0       = (short) 100;

	public  static final    short       REPLY_ACK_TYPE = (short)101;
	public  static final    short       COUNTER_TYPE = (short)102;
	public  static final    short       SYNC_COUNTER_TYPE = (short)103;
	public  static final  short  QUEUE_MSG_ACKED_TYPE_V6_0    = (short)104;

	public  static final  short  CLIENT_ACK_EVT_TYPE_V6_0    = (short)105;
	public  static final  short  SYNC_GUAR_MSG_EVT_V6_0        = (short)106;
	public  static final  short  SUBSCRIBE_TYPE_V6_0    = (short)107;
	public  static final  short  SUBSCRIBE_FOR_SELECTOR_TYPE_V6_0    = (short)108;
	public    static final    short     GS_SUBSCRIBE_TYPE_V6_0    = (short) 109;
	public  static final  short  GUAR_MSG_EVT_V6_2 = (short)110;
	public  static final  short  DELIVERY_LIST_EVT_V6_2 = (short)111;

	public  static final  short  SUBSCRIBE_TYPE = (short)112;
	public  static final  short  SUBSCRIBE_FOR_SELECTOR_TYPE = (short)113;
	public    static final    short     GS_SUBSCRIBE_TYPE = (short) 114;
	public  static final  short  UNSUBSCRIBE_TYPE = (short)115;

	public static final short QUEUE_MSG_MOVE_TO_TOPIC_TYPE_V7_0 = (short)116;

	public  static final  short  CLIENT_ACK_EVT_TYPE = (short)117;

	public  static final  short  SYNC_DELETE_MSG_EVT = (short)118;

	public static final short	RM_INBOUND_EVT = (short)119;
	public static final short	RM_INBOUND_END_EVT = (short)120;
	public static final short	SYNC_RM_INBOUND_EVT = (short)121;
	public static final short	RM_OUTBOUND_EVT = (short)122;
	public static final short	RM_OUTBOUND_END_EVT = (short)123;
	public static final short	SYNC_RM_OUTBOUND_EVT = (short)124;
	public static final short	OPERATION_CONTEXT_ADD_EVT = (short)125;
    public static final short  OPERATION_CONTEXT_REMOVE_EVT = (short)126;
	public static final short	SYNC_OPERATION_CONTEXT_EVT = (short)127;

	public  static final    short	 RM_INBOUND_EVT_V7_5			 = (short) 128;
	public  static final    short	 RM_INBOUND_END_EVT_V7_5	     = (short) 129;
	public  static final    short	 SYNC_RM_INBOUND_EVT_V7_5		 = (short) 130;
	public  static final    short	 RM_OUTBOUND_EVT_V7_5			 = (short) 131;
	public  static final    short	 RM_OUTBOUND_END_EVT_V7_5	     = (short) 132;
	public  static final    short	 SYNC_RM_OUTBOUND_EVT_V7_5	     = (short) 133;
	public  static final    short	 OPERATION_CONTEXT_ADD_EVT_V7_5	     = (short) 134;
	public  static final    short	 SYNC_OPERATION_CONTEXT_EVT_V7_5 = (short) 135;

	// types 136-150 are reserved and not handled by getEventObject
	public  static final    short	 AVAILABLE_136_V7_6_OR_LATER 	= (short) 136;
	public  static final    short	 AVAILABLE_137_V7_6_OR_LATER 	= (short) 137;
	public  static final    short	 AVAILABLE_138_V7_6_OR_LATER 	= (short) 138;
	public  static final    short	 AVAILABLE_139_V7_6_OR_LATER 	= (short) 139;
	public  static final    short	 AVAILABLE_140_V7_6_OR_LATER 	= (short) 140;
	public  static final    short	 AVAILABLE_141_V7_6_OR_LATER 	= (short) 141;
	public  static final    short	 AVAILABLE_142_V7_6_OR_LATER 	= (short) 142;
	public  static final    short	 AVAILABLE_143_V7_6_OR_LATER  	= (short) 143;
	public  static final    short	 AVAILABLE_144_V7_6_OR_LATER     = (short) 144;
	public  static final    short	 AVAILABLE_145_V7_6_OR_LATER     = (short) 145;
	public  static final    short	 AVAILABLE_146_V7_6_OR_LATER     = (short) 146;
	public  static final    short	 AVAILABLE_147_V7_6_OR_LATER     = (short) 147;
	public  static final    short	 AVAILABLE_148_V7_6_OR_LATER     = (short) 148;
	public  static final    short	 AVAILABLE_149_V7_6_OR_LATER     = (short) 149;
	public  static final    short	 AVAILABLE_150_V7_6_OR_LATER     = (short) 150;


	/**
	 * This follows the reserved block; after 156, no constants use 157 to 179.
	 */
	public  static final    short	 DURABLE_SUBSCRIPTION_MSG_TRIM_EVT_V7_0_2_99     = (short) 151;

	public  static final    short	 MSG_RESTORE_BEGIN_EVT				= (short) 152;
	public  static final    short	 MSG_RESTORE_END_EVT				= (short) 153;
	public  static final    short	 SYNC_MSG_RESTORE_EVT				= (short) 154;

	public  static final    short	 GUAR_MSG_EVT_V7_6_2_HF 		= (short) 155;
	public  static final    short	 DELIVERY_LIST_EVT_V7_6_2_HF	= (short) 156;

	public  static final    short	 GUAR_MSG_EVT_V7_6_2_HF_V2 		= (short) 180;
	public  static final    short	 DELIVERY_LIST_EVT_V7_6_2_HF_V2	= (short) 181;

	/**
	 * These two reuse 180 and 181, so they are aliases of the two _V2 constants above, and the
	 * factory cases written with the _V2 names also serve these names.
	 */
	public  static final    short	 GUAR_MSG_TYPE = (short) 180;
	public  static final    short	 DELIVERY_LIST_TYPE = (short) 181;


	public  static final  short  GROUP_MSG_ALLOCATE_EVT = (short) 182;
	public  static final  short  GROUP_MSG_DEALLOCATE_EVT = (short) 183;
	public  static final  short  SYNC_GROUP_MSG_ALLOCATE_EVT = (short) 184;

	public  static final    short     SYNC_QUEUE_MSG_MOVE_TYPE  = (short)185;
    public  static final  short  SYNC_QUEUE_MSG_MOVE_TO_TOPIC_TYPE = (short)186;

	public  static final  short  QUEUE_MSG_GROUP_ASSIGN_EVT = (short) 187;
	public  static final  short  QUEUE_MSG_GROUP_UNASSIGN_EVT = (short) 188;
	public  static final  short SYNC_QUEUE_MSG_GROUPS_EVT = (short) 189;


	/**
	 * True once startLog has claimed the event or readFromLog has rebuilt it from the log.
	 */
	private boolean m_logged;
	/**
	 * Set through setInQueue; cleared by startLog and by a successful cancelLog.
	 */
	private boolean m_inQueue;
	/**
	 * Set only by cancelLog; once true, startLog returns false and removedFromLog reports true.
	 */
	private boolean m_canceled;
	/**
	 * Set by setWaitingForFlush and cleared at the end of waitForFlush; while it is true,
	 * cancelLog refuses.
	 */
	private boolean m_waitingForFlush;

	/**
	 * Cached result of memsize; 0 means not yet computed.
	 */
	private int	m_memsize;

    private boolean m_recoverable = true;

    private boolean m_replicateOnly = false;

    /**
     * Neighbour links for whatever list holds the event; this class only stores and returns them.
     */
    private IStateEvent m_prev, m_next;

	// 0 = unflushed, 1 = flushed, 2 = flushed but unflushable
	private volatile byte	 m_flushState;
	/**
	 * Set by a thread about to block in waitForFlush, so the flushing thread takes the monitor and
	 * calls notifyAll only when someone may be waiting.
	 */
	private volatile boolean	 m_notify;

	private volatile boolean	 m_canBeDelayed = false;
	/**
	 * -1 means no sequence number has been assigned and -2 marks a high-priority event, as read by
	 * hasValidSeqNo and isHighPriority.
	 */
	protected long        m_seqno = -1;
	/**
	 * -1 means unset, in which case getActionTrackingNum returns the seqno instead.
	 */
	protected long        m_actionTrackingNumber = -1;

	private boolean       m_isAction = false;
	/**
	 * Starts at 1; changed only through setNumSeqNos.
	 */
	private int           m_numSeqNos = 1;

	/**
	 * Only stored and returned for callers; this class never reads it, and the copy constructor
	 * does not carry it over.
	 */
	private IStateEvent m_replOnlyEvt;


	protected LogEvent() {
		// The debug name is passed only when global debugging is on; otherwise the base class gets
		// null.
		super(DebugState.GLOBAL_DEBUG_ON ? "LogEvent" : null);
	}


	/**
	 * Copies the queue, flush, sequence, size and replicate state of evt, including its list
	 * links, so the copy points at the same neighbours. m_canceled, m_waitingForFlush and
	 * m_replOnlyEvt are not copied and start at their defaults.
	 */
	protected LogEvent(LogEvent evt) {
		super(DebugState.GLOBAL_DEBUG_ON ? "LogEvent" : null);
		m_logged =	 evt.m_logged;
		m_inQueue	= evt.m_inQueue;
		m_memsize	= evt.m_memsize;
        m_recoverable = evt.m_recoverable;
        m_prev		= evt.m_prev;
        m_next		  = evt.m_next;
		m_flushState = evt.m_flushState;
		m_notify	  = evt.m_notify;
		m_canBeDelayed = evt.m_canBeDelayed;
		m_seqno		= evt.m_seqno;
		m_actionTrackingNumber	= evt.m_actionTrackingNumber;

        m_isAction  = evt.m_isAction;
		m_numSeqNos = evt.m_numSeqNos;

        m_replicateOnly = evt.m_replicateOnly;
    }

	/**
	 * m_logged is read and written under the same monitor that startLog and cancelLog hold.
	 */
	synchronized boolean isLogged() {
		return	m_logged;
	}

	synchronized void setLogged(boolean logged) {
		m_logged = logged;
	}

	@Override
	public synchronized boolean isInQueue()
	{
		return m_inQueue;
	}

	@Override
	public synchronized void setInQueue(boolean iq)
	{
		m_inQueue = iq;
	}

    @Override
    public synchronized boolean isReplicateOnly() {
        return m_replicateOnly;
    }

    public final synchronized void setReplicateOnly(boolean replicateOnly) {
        m_replicateOnly = replicateOnly;
    }

    /*
     * Returns true if the log limiter release should be delayed.
     */
    @Override
    public boolean delayLogLimiterRelease() {
    	// Base events never ask to delay the limiter release; a subclass that needs a delay
    	// overrides this.
    	return false;
    }

	// if the event is not already in the midst of being flushed, we can cancel:
	@Override
	public synchronized boolean cancelLog() {
		// Only an event that is still queued, with no thread waiting on its flush, can be
		// withdrawn. Setting m_canceled makes a later startLog return false. An event that
		// startLog has already claimed has m_inQueue false, so it can no longer be cancelled.
		if (m_inQueue && !m_waitingForFlush) {
			m_canceled = true;
			m_inQueue  = false ;
			return true;
		}
		return false;
	}

	// indicate that we are waiting for an event to be flushed, and we don't
	// want to cancel this event from the queue
	@Override
	public synchronized void setWaitingForFlush() {
		// A caller that intends to wait sets this first so the event cannot be cancelled from the
		// queue meanwhile; waitForFlush clears it when it returns.
		m_waitingForFlush = true;
	}

	/**
	 * True only after a successful cancelLog.
	 */
	public synchronized boolean removedFromLog() {
		return	m_canceled;
	}

	@Override
	public void setAction(boolean value) {
		m_isAction = value;
	}

	@Override
	public boolean isAction() {
		return m_isAction;
	}

	@Override
	public IStateEvent getNext() {
		return	m_next;
	}

	@Override
	public void setNext(IStateEvent next) {
		m_next = next;
	}

	@Override
	public IStateEvent getPrev() {
		return	m_prev;
	}

	@Override
	public void setPrev(IStateEvent prev) {
		m_prev = prev;
	}

	/**
	 * to extend and implement for every log event class
	 */
	@Override
	public abstract short type();

	/**
	 * Does this requires some modification(in ClientRegistry)
	 */
	@Override
	public boolean usesClientRegistry(){
		// Base events report that they touch neither the client registry nor the subscription
		// table; subclasses that do override these.
		return false;
	}

	/**
	 * Does this requires some modification(in SubscriptionTable)
	 */
	@Override
	public boolean usesSubscriptionTable(){
		return false;
	}

	/**
	 * Should this log event be backed up?
	 * @return true
	 */
	@Override
	public boolean mustBeBuffered(){
		// By default every event asks to be buffered; subclasses may return false.
		return true;
	}

	@Override
	public long getClientID() {
		return -1;	//for most logevents, clientID is a bogus
	}

	@Override
	public synchronized int getNumSeqNos() {
		return m_numSeqNos;
	}

	/**
	 * Counterpart of getNumSeqNos; both hold the monitor, unlike the seqno accessors below.
	 */
	public final synchronized void setNumSeqNos(int numSeqNos) {
		m_numSeqNos = numSeqNos;
	}


	@Override
	public long getSeqNo() {
		return m_seqno;
	}

	@Override
	public IStateEvent getReplOnlyEvt() {
		return m_replOnlyEvt;
	}

	@Override
	public void setReplOnlyEvt(IStateEvent replOnlyEvt) {
		m_replOnlyEvt = replOnlyEvt;
	}

	@Override
	public boolean hasValidSeqNo() {
		// -1 (unassigned) is invalid unless the event is high priority (-2); any value of 0 or
		// more is valid. For example, seqno 5 gives true, -1 gives false and -2 gives true.
		return m_seqno >= 0 || isHighPriority();
	}

	@Override
	public void setSeqNo(long seqno) {
		m_seqno = seqno;
	}

    /**
     * marks a logEvent to be processed at high priority even out of order
     * i.e. out-of-sequence with respect to other events
     */
	@Override
	public void setHighPriority() {
		// The mark lives in m_seqno itself, so this overwrites any assigned sequence number, and a
		// later setSeqNo removes the mark.
		m_seqno = -2L;
	}

	@Override
	public boolean isHighPriority() {
		return (m_seqno == -2L);
	}

	@Override
	public void setActionTrackingNum(long trackingNumber) {
		m_actionTrackingNumber = trackingNumber;
	}

	@Override
	public long getActionTrackingNum() {
		// With no tracking number set, this falls back to the seqno: an event with seqno 42
		// reports 42, and a high-priority event reports -2.
		if (m_actionTrackingNumber == -1)
			return getSeqNo();
		return m_actionTrackingNumber;
	}

	public void setCanBeDelayed(boolean canDelay) {
		// Not synchronized; the field is volatile, so other threads see the latest value.
		m_canBeDelayed = canDelay;
	}

	@Override
	public boolean canBeDelayed() {
		return m_canBeDelayed;
	}

	public boolean	isFlushed() {
		// Only state 1 counts; an event marked unflushable (state 2) reports false.
		return	m_flushState == 1;
	}

	// each derived class implements this method
	protected abstract void writeBodyToLog(OutputStream out, long maxsize) throws IOException, ELogEventTooLong;

	//don't have to implement this
	protected void readBodyFromLog(InputStream in)
		throws IOException, EInvalidLogEvent, progress.message.zclient.EMgramFormatError
	{
		// call the stream version of this method
		// with the tteTTLConvert set to false
		readBodyFromStream(in, false);
	}

	/**
	 * Body part of the in-memory size estimate; memsize adds a fixed 26 and caches the sum.
	 */
	protected abstract int memSizeBody();

	@Override
	public void saveMemory() {}

	@Override
	public void waitForFlush() throws InterruptedException {
		// The first check skips the monitor when the flush already happened. m_notify is set
		// before the state is checked again under the lock, while notifyFlushed writes the state
		// before reading m_notify. Both fields are volatile, so either this loop sees the new
		// state or the flushing thread sees m_notify and wakes it.
		if (m_flushState == 0) {
			m_notify = true;
			synchronized	(this) {
				while	(m_flushState == 0) {
					wait();
				}
			}
		}

		// Cleared once the wait is over, whether the event was flushed or marked unflushable.
		m_waitingForFlush = false;
		// the event should not be finished if it was marked unflushable
		if(m_flushState == 2){
			throw new InterruptedException();
		} 
	}

	private void notifyFlushed() {
		// The state is written before m_notify is read; this order pairs with the checks in
		// waitForFlush.
		m_flushState = 1;
		if (m_notify) {
			synchronized	(this) {
				notifyAll();
			}
		}
	}

	@Override
	public void setFlushUnflushable(){
		// Wakes waiters just as notifyFlushed does, but they then throw from waitForFlush instead
		// of returning.
		m_flushState = 2;
		if (m_notify) {
			synchronized	(this) {
				notifyAll();
			}
		}

	}

	// hook for code needing notification when the logEvent is flushed
	protected void onFlush() {}

	/**
	 * Called with the recovery manager when the event is replayed; each subclass defines the
	 * replay.
	 */
	public abstract void redo(RecoveryMgr recman);

	// read a log event from log in memory format
	public final static LogEvent readFromLog(InputStream in)
		throws EInvalidLogEvent, IOException, progress.message.zclient.EMgramFormatError
	{
		// Log record layout: 8-byte seqno, 2-byte type, the body, then a 4-byte copy of the low 32
		// bits of the seqno, matching write2log.
		long seqno = StreamUtil.readLong(in);
		short type = StreamUtil.readShort(in);
		// An unknown code throws EUnknownLogEventType before the body is read.
		LogEvent evt = getEventObject(type);
		// The logged flag and seqno are set before the body is read, so readBodyFromLog already
		// sees them.
		evt.m_logged  = true;
		evt.m_seqno   = seqno;
		evt.readBodyFromLog(in);
		// check the trailing seqno of the log event
		int check10 = StreamUtil.readInt(in);
		// Any mismatch with the trailing value, such as when the body read consumed too few or too
		// many bytes, throws ECorruptLogEvent. For seqno 4294967303 the stored check is 7, and
		// (int)seqno is also 7.
		if(check10 != (int)seqno){
			throw new ECorruptLogEvent();
		}
		// Read callbacks use code 2 with the event as the only parameter.
		if (evt.CALLBACK) {
			Object params[] = new Object[1];
			params[0] = evt;
			evt.callback("Log Event Read", 2, params);
		}
		return evt;
	}

	public static LogEvent getEventObject(short type)
		throws EUnknownLogEventType {
		LogEvent evt = null;
		// Each case builds a new instance. Several codes share one class, and the versioned code
		// is passed on. Besides the reserved block, codes with no case, such as
		// QUEUE_MSG_SAVED_TYPE, UNUSED_TYPE and GLB_TXN_END_TYPE, reach default and throw.
		switch	(type) {
			case	EOF_TYPE:
				evt = new EOFEvent();
				break;
			case	EOL_TYPE:
				evt = new EOLEvent();
				break;
			case	GUAR_MSG_TYPE_V4_0:
				evt = new GuarMsgEvt(GUAR_MSG_TYPE_V4_0);
				break;
			case	MSG_DELIVERED_TYPE:
				evt = new MsgDeliveredEvt();
				break;
			case	SUBSCRIBE_TYPE_V4_0:
				evt = new SubscribeEvt(SUBSCRIBE_TYPE_V4_0);
				break;
			case	UNSUBSCRIBE_ALL_TYPE:
				evt = new UnsubscribeAllEvt();
				break;
			case	SYNC_BEGIN_TYPE:
				evt = new SyncBeginEvt();
				break;
			case	SYNC_END_TYPE:
				evt = new SyncEndEvt();
				break;
			case	SYNC_GUAR_MSG_TYPE:
				evt = new SyncGuarMsgEvt(SYNC_GUAR_MSG_TYPE);
				break;
			case	QUEUE_MSG_TYPE:
			case	QUEUE_MSG_TYPE_V5_0:
			case	QUEUE_MSG_TYPE_V5_1:
				evt = new QueueMsgEvt(type);
				break;
			case	QUEUE_MSG_ACKED_TYPE:
			case	QUEUE_MSG_ACKED_TYPE_V6_0:
				evt = new QueueMsgAckedEvt(type);
				break;
			case	TXN_PRECOMMIT_TYPE:
				evt = new TxnPrecommitEvt(TXN_PRECOMMIT_TYPE);
				break;
			case	TXN_COMMIT_TYPE:
				evt = new TxnCommitEvt(TXN_COMMIT_TYPE);
				break;
			case	TXN_PREPARE_TYPE:
				evt = new TxnPrepareEvt(TXN_PREPARE_TYPE);
				break;
			case	TXN_BEGIN_TYPE:
				evt = new TxnBeginEvt(TXN_BEGIN_TYPE);
				break;
			case	TXN_ABORT_TYPE:
				evt = new TxnAbortEvt(TXN_ABORT_TYPE);
				break;
			case	SYNC_TXN_TYPE_V3C1:
			case	SYNC_TXN_TYPE:
				evt = new SyncTxnEvt(type);
				break;
			case	UNSUBSCRIBE_TYPE_V6_2:
				evt = new UnsubscribeEvt(UNSUBSCRIBE_TYPE_V6_2);
			  break;
			case  UNSUBSCRIBE_TYPE:
			  evt = new UnsubscribeEvt(UNSUBSCRIBE_TYPE);
			  break;
			case	CONNECT_TYPE:
				evt = new ConnectEvt();
				break;
			case	UNREGISTER_TYPE:
				evt = new UnregisterEvt();
				break;
			case    CLIENT_ACK_TYPE_V4_0:
				evt = new ClientAckEvt(CLIENT_ACK_TYPE_V4_0);
				break;
			case    QUEUE_MSG_SEND_TYPE:
			case    QUEUE_MSG_SEND_TYPE_V5_1:
			case    GR_GUAR_QUEUEACK_DONE_TYPE:
			case    GR_GUAR_QUEUEACK_XCHG_TYPE:
			case    GR_INDOUBT_QREENQUEUE_TYPE:
				// For these codes the instance is built by RouterManager from the code rather than
				// here.
				evt = RouterManager.constructGRLogEvent(type);
				break;
			case    QUEUE_MSG_MOVE_TYPE:
			case	QUEUE_MSG_MOVE_TYPE_V5_1:
				evt = new QueueMsgMoveEvt(type);
				break;
			case    IB_GUAR_ACK_XCHG_TYPE:
			case    IB_GUAR_ACK_DONE_TYPE:
				// Likewise, these two codes are built by InterbrokerHook.
				evt = InterbrokerHook.constructIBLogEvent(type);
				break;

			case    NO_DUP_COMMIT_BEG_TYPE:
				evt = new NoDupCommitBegEvt(NO_DUP_COMMIT_BEG_TYPE);
				break;
			case    GLB_TXN_BEGIN_TYPE:
				evt = new GlobalTxnBeginEvt(GLB_TXN_BEGIN_TYPE);
				break;
			case    GLB_TXN_PREPARE_TYPE:
				evt = new GlobalTxnPrepareEvt(GLB_TXN_PREPARE_TYPE);
				break;
			case    GLB_TXN_PRECOMMIT_TYPE:
				evt = new GlobalTxnPrecommitEvt(GLB_TXN_PRECOMMIT_TYPE);
				break;
			case    GLB_TXN_COMMIT_TYPE:
				evt = new GlobalTxnCommitEvt(GLB_TXN_COMMIT_TYPE);
				break;
			case    GLB_TXN_ABORT_TYPE:
				evt = new GlobalTxnAbortEvt(GLB_TXN_ABORT_TYPE);
				break;
			case    GLB_TXN_SYNC_TYPE:
				evt = new GlobalTxnSyncEvt(GLB_TXN_SYNC_TYPE);
				break;
			case    NO_DUP_COMMIT_BEG_TYPE_V4_0:
				evt = new NoDupCommitBegEvt(NO_DUP_COMMIT_BEG_TYPE_V4_0);
				break;
			case    CHANNEL_TXN_SYNC_TYPE:
				evt = new ChannelTxnSyncEvt(CHANNEL_TXN_SYNC_TYPE);
				break;
			case	SUBSCRIBE_FOR_SELECTOR_TYPE_V4_0:
				evt = new SubscribeEvtForSelector(SUBSCRIBE_FOR_SELECTOR_TYPE_V4_0);
				break;
			case	UNFILTERED_TYPE:
				evt = new UnfilteredEvt();
				break;
			case	CONNECTION_ID_TYPE:
				evt = new ConnectionIdEvt();
				break;
			case	GUAR_MSG_TYPE_V5_0:
				evt = new GuarMsgEvt(GUAR_MSG_TYPE_V5_0);
				break;

            case    SYNC_QUEUE_MSG_TYPE:
            case    SYNC_QUEUE_MSG_TYPE_V5_0:
			case  SYNC_QUEUE_MSG_TYPE_V5_0_2 :
			case  SYNC_QUEUE_MSG_TYPE_V5_1     :
				evt = new SyncQueueMsgEvt(type);
				break;

            case    SYNC_TXN_TYPE_V500:
				evt = new SyncTxnEvt(SYNC_TXN_TYPE_V500);
				break;
			case	GLB_TXN_SYNC_TYPE_V500:
				evt = new GlobalTxnSyncEvt(GLB_TXN_SYNC_TYPE_V500);
				break;
			case	CHANNEL_TXN_SYNC_TYPE_V500:
				evt = new ChannelTxnSyncEvt(CHANNEL_TXN_SYNC_TYPE_V500);
			  break;
			case	TXN_PREPARE_TYPE_V500:
				evt = new TxnPrepareEvt(TXN_PREPARE_TYPE_V500);
			  break;
			case	GLB_TXN_PREPARE_TYPE_V500:
				evt = new GlobalTxnPrepareEvt(GLB_TXN_PREPARE_TYPE_V500);
			  break;
			case	TXN_PRECOMMIT_TYPE_V500:
				evt = new TxnPrecommitEvt(TXN_PRECOMMIT_TYPE_V500);
			  break;
			case	GLB_TXN_PRECOMMIT_TYPE_V500:
				evt = new GlobalTxnPrecommitEvt(GLB_TXN_PRECOMMIT_TYPE_V500);
			  break;
			case  GS_SUBSCRIBE_TYPE_V5_0:
			  evt = new GSSubscribeEvt(GS_SUBSCRIBE_TYPE_V5_0);
			  break;
			case  GS_SUBSCRIBE_TYPE_V6_0:
			  evt = new GSSubscribeEvt(GS_SUBSCRIBE_TYPE_V6_0);
			  break;
			case  GS_SUBSCRIBE_TYPE:
			  evt = new GSSubscribeEvt(GS_SUBSCRIBE_TYPE);
			  break;
			// Code -3 also has a class, so a stream carrying a non-loggable event can still be
			// rebuilt.
			case  NON_LOGGABLE_EVT:
				evt = new DummyNonLoggableEvt();
			  	break;
			case  SUBSCRIBE_TYPE_V5_0:
			case  SUBSCRIBE_TYPE_V6_0:
			case  SUBSCRIBE_TYPE:
				evt = new SubscribeEvt(type);
			  break;
			case  SUBSCRIBE_FOR_SELECTOR_TYPE_V5_0:
			case  SUBSCRIBE_FOR_SELECTOR_TYPE_V6_0:
			case  SUBSCRIBE_FOR_SELECTOR_TYPE:
		  		evt = new SubscribeEvtForSelector(type);
			  break;
			case DURABLE_DISCONNECT_TYPE:
			  evt = new DurableDisconnectEvt();
		    break;
			case PROXY_DOUBT_RESOLVED_TYPE:
			  evt = new ProxyDoubtResolvedEvt();
			  break;
			case DELIVERY_LIST_TYPEV6_1:
			case DELIVERY_LIST_EVT_V6_2:
			case DELIVERY_LIST_EVT_V7_6_2_HF:
			// 181 is also the value of DELIVERY_LIST_TYPE, so this case serves that name too.
			case DELIVERY_LIST_EVT_V7_6_2_HF_V2:
				evt = new DeliveryListEvt(type);
				break;
			case TXN_ABORT_BEGIN_TYPE:
			case TXN_ABORT_BEGIN_TYPE_V6_0:
				evt = new TxnAbortBeginEvt(type);
				break;
			case DURABLE_STATS_TYPE:
				evt = new DurableStatsEvent();
				break;
			case DELETE_END_TYPE:
				evt = new DeleteEndEvt();
				break;
			case SYNC_SUBSCRIPTION_DELETE_TYPE:
				evt = new SyncSubscriptionDeleteEvt();
			break;
            case CLIENT_ACK_EVT_TYPE_V5_0:
            case CLIENT_ACK_EVT_TYPE_V6_0:
            case CLIENT_ACK_EVT_TYPE:
                evt = new ClientAckEvt(type);
                break;
			case GUAR_MSG_TYPE_V5_0_2:
		    case GUAR_MSG_EVT_V6_2:
				evt = new GuarMsgEvt(type);
				break;
			case  QUEUE_MSG_TYPE_V5_0_2 :
				evt = new QueueMsgEvt(type);
				break;
			case BATCH_SPLIT_TYPE:
				evt = new progress.message.broker.BatchSplitEvt();
				break;
			case DURABLE_SMO_UPDATE_TYPE:
				  evt = new progress.message.broker.DurableSMOUpdateEvt();
				  break;
			case SYNC_DELETE_MSG_EVT_6_1:
			case SYNC_DELETE_MSG_EVT:
				evt = new progress.message.broker.SyncDeleteMsgEvt(type);
				break;
			case TEMP_QUEUE_CREATION_EVT:
				evt = new progress.message.broker.TempQueueCreationEvt();
				break;
			case TEMP_QUEUE_DELETION_EVT:
				evt = new progress.message.broker.TempQueueDeletionEvt();
				break;
			case SYNC_TEMP_QUEUE_EVT:
				evt = new progress.message.broker.SyncTempQueueEvt();
				break;
			case TXN_PRECOMMIT_TYPE_V6_0:
				evt = new TxnPrecommitEvt(TXN_PRECOMMIT_TYPE_V6_0);
				break;
			case TXN_COMMIT_TYPE_V6_0:
				evt = new TxnCommitEvt(TXN_COMMIT_TYPE_V6_0);
				break;
			case TXN_PREPARE_TYPE_V6_0:
				evt = new TxnPrepareEvt(TXN_PREPARE_TYPE_V6_0);
				break;
			case TXN_BEGIN_TYPE_V6_0:
				evt = new TxnBeginEvt(TXN_BEGIN_TYPE_V6_0);
				break;
			case TXN_ABORT_TYPE_V6_0:
				evt = new TxnAbortEvt(TXN_ABORT_TYPE_V6_0);
				break;
			case NO_DUP_COMMIT_BEG_TYPE_V6_0:
				evt = new NoDupCommitBegEvt(NO_DUP_COMMIT_BEG_TYPE_V6_0);
				break;
			case SYNC_TXN_TYPE_V6_0:
				evt = new SyncTxnEvt(SYNC_TXN_TYPE_V6_0);
				break;
			case CHANNEL_TXN_SYNC_TYPE_V6_0:
				evt = new ChannelTxnSyncEvt(CHANNEL_TXN_SYNC_TYPE_V6_0);
				break;
			case GLB_TXN_BEGIN_TYPE_V6_0:
				evt = new GlobalTxnBeginEvt(GLB_TXN_BEGIN_TYPE_V6_0);
				break;
			case GLB_TXN_END_TYPE_V6_0:
				evt = new GlobalTxnEndEvt(GLB_TXN_END_TYPE_V6_0);
				break;
			case  GLB_TXN_JOIN_TYPE_V6_0:
				evt = new GlobalTxnJoinEvt(GLB_TXN_JOIN_TYPE_V6_0);
				break;
			case  GLB_TXN_SUSPEND_TYPE_V6_0:
				evt = new GlobalTxnSuspendEvt(GLB_TXN_SUSPEND_TYPE_V6_0);
				break;
			case  GLB_TXN_RESUME_TYPE_V6_0:
				evt = new GlobalTxnResumeEvt(GLB_TXN_RESUME_TYPE_V6_0);
				break;
			case GLB_TXN_PREPARE_TYPE_V6_0:
				evt = new GlobalTxnPrepareEvt(GLB_TXN_PREPARE_TYPE_V6_0);
				break;
			case GLB_TXN_PRECOMMIT_TYPE_V6_0:
				evt = new GlobalTxnPrecommitEvt(GLB_TXN_PRECOMMIT_TYPE_V6_0);
				break;
			case GLB_TXN_COMMIT_TYPE_V6_0:
				evt = new GlobalTxnCommitEvt(GLB_TXN_COMMIT_TYPE_V6_0);
				break;
			case GLB_TXN_ABORT_TYPE_V6_0:
				evt = new GlobalTxnAbortEvt(GLB_TXN_ABORT_TYPE_V6_0);
				break;
			case GLB_TXN_SYNC_TYPE_V6_0:
				evt = new GlobalTxnSyncEvt(GLB_TXN_SYNC_TYPE_V6_0);
				break;
			case REPLY_ACK_TYPE:
				evt = new ReplyAckEvt();
			break;
			case COUNTER_TYPE:
				evt = new CounterEvt();
			break;
			case SYNC_COUNTER_TYPE:
				evt = new SyncCounterEvt();
			break;
			case SYNC_GUAR_MSG_EVT_V6_0 :
				evt = new SyncGuarMsgEvt(type);
				break;
			case GUAR_MSG_EVT_V7_6_2_HF :
			// 180 is also the value of GUAR_MSG_TYPE, so this case serves that name too.
			case GUAR_MSG_EVT_V7_6_2_HF_V2 :
				evt = new GuarMsgEvt(type);
				break;
			case GROUP_MSG_ALLOCATE_EVT:
				evt = new GroupMsgAllocationEvt();
				break;
			case GROUP_MSG_DEALLOCATE_EVT:
				evt = new GroupMsgDeallocationEvt();
				break;
            case SYNC_GROUP_MSG_ALLOCATE_EVT:
                evt = new SyncGroupMsgAllocationEvt();
                break;
            case SYNC_QUEUE_MSG_MOVE_TYPE:
                evt = new SyncQueueMsgMoveEvt();
                break;
            case QUEUE_MSG_MOVE_TO_TOPIC_TYPE_V7_0 :
                evt = new QueueMsgMoveToTopicEvt(type);
                break;
            case SYNC_QUEUE_MSG_MOVE_TO_TOPIC_TYPE:
                evt = new SyncQueueMsgMoveToTopicEvt();
                break;
            case QUEUE_MSG_GROUP_ASSIGN_EVT:
                evt = new QueueMsgGroupAssignEvt();
                break;
            case QUEUE_MSG_GROUP_UNASSIGN_EVT:
                evt = new QueueMsgGroupUnassignEvt();
                break;
            case SYNC_QUEUE_MSG_GROUPS_EVT:
                evt = new SyncQueueMsgGroupsEvt();
                break;
			case RM_INBOUND_EVT :
			case RM_INBOUND_EVT_V7_5 :
				evt = new RMInboundEvt(type);
				break;
			case RM_INBOUND_END_EVT :
			case RM_INBOUND_END_EVT_V7_5 :
				evt = new RMInboundEndEvt(type);
				break;
			case SYNC_RM_INBOUND_EVT :
			case SYNC_RM_INBOUND_EVT_V7_5 :
				evt = new SyncRMInboundEvt(type);
				break;
			case RM_OUTBOUND_EVT :
			case RM_OUTBOUND_EVT_V7_5 :
				evt = new RMOutboundEvt(type);
				break;
			case RM_OUTBOUND_END_EVT :
			case RM_OUTBOUND_END_EVT_V7_5 :
				evt = new RMOutboundEndEvt(type);
				break;
			case SYNC_RM_OUTBOUND_EVT :
			case SYNC_RM_OUTBOUND_EVT_V7_5 :
				evt = new SyncRMOutboundEvt(type);
				break;
            case DURABLE_SUBSCRIPTION_MSG_TRIM_EVT_V7_0_2_99:
    			evt = new DurableTrimEvt();
                break;
            case MSG_RESTORE_BEGIN_EVT:
    			evt = new MsgRestoreBeginEvt();
    		  	break;
            case MSG_RESTORE_END_EVT:
    			evt = new MsgRestoreEndEvt();
    			break;
            case SYNC_MSG_RESTORE_EVT:
    			evt = new SyncMsgRestoreEvt();
    			break;
			case OPERATION_CONTEXT_ADD_EVT :
			case OPERATION_CONTEXT_ADD_EVT_V7_5 :
				evt = new OperationContextAddEvt(type);
				break;
			case OPERATION_CONTEXT_REMOVE_EVT :
				// no version for V7_5
				evt = new OperationContextRemoveEvt(type);
				break;
			// The code that was read decides how many fields are read.
			case SYNC_OPERATION_CONTEXT_EVT :
			case SYNC_OPERATION_CONTEXT_EVT_V7_5 :
				evt = new SyncOperationContextEvt(type);
				break;
			default:
				// The message is the decimal code, for example "137" for a reserved type.
				throw	new EUnknownLogEventType(type + "");
		}
		return	evt;
	}

	@Override
	final public void write2log(OutputStream out, long maxbytesParam)
		throws IOException, ELogEventTooLong {
		long maxbytes=maxbytesParam;
		if (DEBUG) debug("WRITING");
		// BASELENGTH covers the 8-byte seqno, 2-byte type and 4-byte trailing check, and the body
		// gets the rest. With maxbytesParam 100 the body limit is 86; with 10 the event is
		// rejected before anything is written.
		maxbytes -= BASELENGTH;
		if (maxbytes < 0) {
			throw new ELogEventTooLong(this);
		}
		short type = type();
		// The header goes out before the body, so if writeBodyToLog throws ELogEventTooLong, the
		// 10 header bytes are already in out.
		StreamUtil.writeLong(m_seqno, out);
		StreamUtil.writeShort(type, out);
		writeBodyToLog(out, maxbytes);
		// this value is used to check whether this log event has been written correctly
		StreamUtil.writeInt((int)m_seqno,out);

		// Write callbacks use code 0 with the type, the stream and the event as parameters.
		if (CALLBACK) {
			Object params[] = new Object[3];
			params[0] = new Short(type);
			params[1] = out;
			params[2] = this;
			callback("Log Event Written", 0, params);
		}
	}

	@Override
	public synchronized boolean startLog() {
		// A cancelled event is refused and its state is left untouched.
		if (m_canceled)	{
			return	false;
		}
		m_inQueue	= false;
		// Resets to unflushed so waitForFlush blocks until exec or setFlushUnflushable; this also
		// clears a state of 1 or 2 left from an earlier pass.
		m_flushState = 0;
		m_logged  = true;
		return	true;
	}

	@Override
	public void prepareToFire() {}

	@Override
	public void exec() {
		// Flush callbacks use code 1 with the event as the only parameter.
		if (CALLBACK) {
			Object params[] = new Object[1];
			params[0] = this;
			callback("Log Event Flushed", 1, params);
		}
        // release the log limiter
        AgentRegistrar.getAgentRegistrar().getLogManager().releaseLimiter(this);
		// The limiter is released and waiters are woken before onFlush runs, so threads returning
		// from waitForFlush may already be running while the subclass hook executes.
		notifyFlushed();
		onFlush();
	}

	/**
	 * Return true if this event should get processed on
	 * the Action processor (ie, taskthreads)
	 */
	@Override
	public boolean utilizeActionProcessor() {
		return false;
	}

	@Override
	public int memsize() {
		// Computed on the first call as 26 plus memSizeBody and then cached, so later changes to
		// the body do not change the result.
		if (m_memsize == 0) {
			m_memsize = 26 + memSizeBody();
		}
		return m_memsize;
	}


	/**
	 * The same 14 bytes of header and trailer that write2log adds, plus the subclass body size.
	 */
	public final int serializedLength() {
		return BASELENGTH + serializedSizeBody();
	}

	/**
	 * Should equal the byte count writeBodyToLog produces, so that serializedLength matches what
	 * write2log writes.
	 */
	protected abstract int serializedSizeBody();

	// write this event out to an output stream
	public final void	writeToStream(OutputStream os) throws IOException {
		// The one-argument form always passes tteTTLConvert as true.
		this.writeToStream(os, true);
	}

	@Override
	public final void writeToStream(OutputStream os, boolean tteTTLConvert) throws IOException {
		// first byte of stream will always be the version
		os.write(STREAM_VERSION);
		// now the public ID of the log event has to be written
		StreamUtil.writeLong(getSeqNo(), os);
		// Unlike write2log, the stream form writes no trailing seqno check, and the seqno comes
		// through getSeqNo.
		StreamUtil.writeShort(type(), os);
		StreamUtil.writeBoolean(m_replicateOnly, os);

		// write the contents of the event (to be implemented by subclass)
		writeBodyToStream(os, tteTTLConvert);
	}

	protected abstract void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException;

	public final static IStateEvent readFromStream(InputStream is, boolean tteTTLConvert) throws IOException, EMgramFormatError
	{
		LogEvent le = null;
		// read the version that was used to store the event
		byte version = StreamUtil.readByte(is);
		// Fields are read in the order writeToStream writes them: version, seqno and type, then
		// the flag only for version 2 or later.
		long seqno = StreamUtil.readLong(is);
		short type = StreamUtil.readShort(is);

		boolean isReplicateOnly = false;
		// Older streams have no flag byte, so reading it unconditionally would take the first body
		// byte as the flag.
		if (version >= STREAM_VERSION) {
			isReplicateOnly = StreamUtil.readBoolean(is);
		}
		// ask the factory to create an event with that type
		le = getEventObject(type);
		// create and read in the subclass data
		le.readBodyFromStream(is, tteTTLConvert);
		// set the public seqno
		le.setSeqNo(seqno);
		// Seqno and flag are applied only after the body is read, so readBodyFromStream sees the
		// new instance's initial seqno, not the stored one.
		le.setReplicateOnly(isReplicateOnly);

		return le;
	}

	protected abstract void readBodyFromStream(InputStream is, boolean tteTTLConvert) throws IOException, EMgramFormatError;

	@Override
	public String toString()
	{
        // The simple name is what follows the last dot. For progress.message.broker.EOFEvent with
        // seqno 5 this gives "EOFEvent seqno = 5 : "; a name with no dot is used whole, since
        // lastIndexOf gives -1.
        String s = getClass().getName();

        return s.substring(s.lastIndexOf(".") + 1) + " seqno = " +
        		m_seqno + " : ";
	}


	@Override
	final public int length() {
		// Reports the stream size, with a 12-byte header, not the 14 bytes of header and trailer
		// that serializedLength counts for the log form.
		return streamLength();
	}

	/**
	 * The fixed stream header is 1 (version) + 8 (seqno) + 2 (type) + 1 (replicate-only flag) = 12
	 * bytes, plus the size the subclass reports for its body.
	 */
	public int streamLength() {
		return 12 + streamSizeBody();
	}

	/**
	 * Body byte count for writeBodyToStream, to which streamLength adds the fixed header.
	 */
	protected abstract int streamSizeBody();



}
