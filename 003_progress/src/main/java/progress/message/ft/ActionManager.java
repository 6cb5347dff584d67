/*
 * Keeps a table of pending events keyed by tracking number and feeds them to one ActionProcessor
 * thread, which starts when the broker reports a standalone or active state and stops on shutdown.
 * Events enter through addEvent only while the manager is active. Callers fire a log-flush or
 * replication precondition on an event by tracking number, and the entry is dropped once the event
 * reports it executed. Shutdown first marks the manager inactive, then fires the replication
 * precondition on every remaining event, then stops and joins the thread.
 */
package progress.message.ft;

import com.bradetec.sonicmq.util.action.ActionProcessor;
import com.bradetec.sonicmq.util.action.Event;
import com.bradetec.sonicmq.util.action.PreCondition;

import java.util.Enumeration;

import progress.message.broker.Broker;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.BrokerStatus;
import progress.message.broker.IStateListener;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;

public class ActionManager extends DebugObject implements IStateListener, BrokerStatus
{
	/**
	 * Type codes accepted by getPreCondition and the fire methods; any other value makes
	 * getPreCondition throw.
	 */
	public static final short LOG_FLUSH_PRECONDITION = 0;
	public static final short REPLICATION_PRECONDITION = 1;
	private LogFlushPrecondition m_logFlushPrecondition;
	private ReplicationPrecondition m_replicationPrecondition;
	/**
	 * Maps tracking number to Event; an entry leaves when removeEvent is called or when a fired
	 * precondition reports that the event executed.
	 */
	private LongHashTable m_events;
	/**
	 * Null until startAP creates it and null again after shutdown, so readers copy it to a local
	 * before using it.
	 */
	private ActionProcessor m_actionProcessor;
	private boolean m_isActive;
    
	public ActionManager()
	{
		super( DebugState.GLOBAL_DEBUG_ON? "ActionManager" : null );
		m_logFlushPrecondition = new LogFlushPrecondition();
		m_replicationPrecondition = new ReplicationPrecondition();
		m_events = new LongHashTable();
		m_actionProcessor = null;
		m_isActive = false;
    
		try {
			// A registration failure is only printed; the manager is still built but never hears
			// of state changes, so it stays inactive until start is called.
			BrokerStateManager.getBrokerStateManager().registerListener( this );
		} catch ( Exception ex ) {
		    ex.printStackTrace();
		}
	}

	//BEGIN IStateListener
	public void stateChanging( int newState ) {}
    
    public void stateChanged( int newState ) throws Exception
	{
		switch ( newState ) {
			case BrokerStatus.STANDALONE:
				startAP();
				//Ensure all events have been fired, but NOT syncronously
				fireAllPreconditions( REPLICATION_PRECONDITION );
				m_actionProcessor.waitForFire();
				break;
			case BrokerStatus.ACTIVE:
			case BrokerStatus.ACTIVE_SYNC:
				startAP();
				break;
		}
	}
	//END IStateListener
  
	//Used for throttling the number of outstanding (queued to
	// be fired) events.
	public boolean reserveRoom( Event evt )
	{
		boolean result = true;
		ActionProcessor ap = m_actionProcessor;
		if ( ap != null )
			result = ap.reserveRoom( evt );
		return result;
	}
  
	public void waitAndReserveRoom( Event evt ) throws InterruptedException
	{
		ActionProcessor ap = m_actionProcessor;
		if ( ap != null )
			ap.waitAndReserveRoom( evt );
	}
  
	public synchronized void start()
	{
		startAP();
	}
    
	private synchronized void startAP()
	{
		m_isActive = true;
		if ( m_actionProcessor == null ) {
			if ( DEBUG ) debug( "Action processor started!" );
			m_actionProcessor = new ActionProcessor();
			m_actionProcessor.start();
		}
	}
    
	public boolean isActionProcessor( Thread t )
	{
		return t.equals( m_actionProcessor );
	}
    
	public void shutdown()
	{
		try {
			synchronized ( this ) {
				// Cleared before firing so that addEvent rejects new events while the remaining
				// ones drain.
				m_isActive = false;
				if ( m_actionProcessor == null )
					return; //Oops, already shutdown
			}

			if ( DEBUG ) debug( "Action processor shutdown!" );
			fireAllPreconditions( REPLICATION_PRECONDITION );
			
			// During broker exit the drain is not awaited, but the thread is still shut down and
			// joined below.
			if ( !Broker.exiting )
				m_actionProcessor.waitForFire();

			synchronized ( this ) {
				m_actionProcessor.shutdown();
				m_actionProcessor.join();
				m_actionProcessor = null;
			}
		} catch ( InterruptedException ex ) {
			Thread.currentThread().interrupt();
		}
	}
    
	public synchronized boolean isActive()
	{
		return m_isActive;
	}
    
	public synchronized boolean addEvent( Event evt, long tracking, boolean isReserved )
	{
		boolean result = false;
		if (isActive())
		{
			m_events.put( tracking, evt );
			m_actionProcessor.addEvent( evt, isReserved );
			result = true;
		}
		return result;
	}
    
	public synchronized boolean removeEvent( long tracking  )
	{
		if (isActive())
		{
			Event evt = (Event) m_events.remove( tracking );
			if ( evt != null )
				m_actionProcessor.removeEvent( evt );
			// True means the manager was active, not that an event with this tracking existed.
			return true;
		}
		else
		{
			return false;
		}
	}
    
	boolean onReplicationAck( long tracking )
	{
	    if ( m_events.get(tracking) == null )
	        return false;
	    firePrecondition( tracking, REPLICATION_PRECONDITION );
	    return true;
	}
    
	public void fireAllPreconditions( short type )
	{
		Enumeration keys = null;
		synchronized ( m_events ) {
			// The table is cloned under its lock so that firing, which may remove entries,
			// iterates over a snapshot.
			if ( !m_events.isEmpty() )
				keys = ((LongHashTable)m_events.clone()).keys();
		}
		if ( keys != null ) {
			while ( keys.hasMoreElements() ) {
				Long tracking = (Long)keys.nextElement();
				firePreconditionInternal( tracking, type, false );
			}
		}
	}
    
	public void firePrecondition( long tracking, short type )
	{
		// Once shutdown has cleared the active flag, the event is fired with the sync flag set.
		firePreconditionInternal( tracking, type, !isActive() );
	}
	
	private void firePreconditionInternal( long tracking, short type, boolean syncAction )
	{
		Event evt = (Event)m_events.get(tracking);
		if ( evt != null ) {
			boolean exec = evt.firePreCondition( getPreCondition( type ), syncAction );
			if ( exec )
				m_events.remove( tracking );
		}
	}
    
	public PreCondition getPreCondition( short type )
	{
		switch ( type ) {
			case LOG_FLUSH_PRECONDITION: return m_logFlushPrecondition;
			case REPLICATION_PRECONDITION: return m_replicationPrecondition;
		}
		throw new EAssertFailure( "Unkown Precondition type: " + type );
	}

	class LogFlushPrecondition implements PreCondition
	{
		public boolean equals( Object o ) { return o == this; }
		public int hashCode() { return super.hashCode(); }
	}
    
	class ReplicationPrecondition implements PreCondition
	{
		public boolean equals( Object o ) { return o == this; }
		public int hashCode() { return super.hashCode(); }
	}
}
