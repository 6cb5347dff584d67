/*
 * Tracks flow-control blocking for one client context and emits blocked and resumed event
 * messages. A periodic monitor calls onEndInterval, which runs monitorFC. The queue check runs
 * first and builds a message for queues blocked in two consecutive intervals; the topic check then
 * appends to that message or builds its own, and any result goes to sendFCEvent. Resume checks are
 * driven by callers and send an event only for something already reported blocked. The public
 * methods that change state lock the client context's sync object, and subclasses supply message
 * building, sending and whether monitoring is enabled.
 */
package progress.message.broker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import progress.message.client.EGeneralException;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Message;

public abstract class CCFlowControlTracker extends DebugObject implements IIntervalCheck
{
	public static final String IB_BLOCKED = ".ibblocked";
	public static final String IB_RESUMED = ".ibresumed";

	/**
	 * m_blocked marks the first interval seen blocked; m_reportedBlocked is set only once a later
	 * interval is still blocked and an event was written, and only then does a resume produce a
	 * resumed event.
	 */
	private boolean m_blocked = false;
	private boolean m_reportedBlocked = false;
	private long m_blockedTime;
	private int m_blockedAtPriority;
	/**
	 * Both tables key and value on the destination name: the first holds queues blocked in the
	 * last interval, the second holds queues sent in a blocked event and still awaiting a resumed
	 * event.
	 */
	private Hashtable m_previousBlocked = new Hashtable();
	private Hashtable m_reportedBlockedDests = new Hashtable();
	protected IClientContext m_cc;
	
	public CCFlowControlTracker( String name, IClientContext cc )
	{
		super( name );
		m_cc = cc;
	}


	public void startFCMonitor()
	{
		// Registration depends on the enabled flag, but stopFCMonitor unregisters unconditionally.
		if ( !isFCMonitoringEnabled() )
			return;

		FlowControlMonitor fcm = AgentRegistrar.getAgentRegistrar().getFCMonitor();

		if ( fcm != null )
			fcm.register( this );
	}	


	public void stopFCMonitor()
	{
		FlowControlMonitor fcm = AgentRegistrar.getAgentRegistrar().getFCMonitor();
		
		if ( fcm != null )
			fcm.unregister( this );
	}	

	
	public void onEndInterval()
	{
		monitorFC();
	}
	
	
	public String toString()
	{
		return "CCFlowControlTracker for : " + m_cc;
	}


	public void monitorFC()
	{
		if ( !isFCMonitoringEnabled() )
			return;
		
		synchronized ( m_cc.getSyncObj() )
		{
			// Order matters: the queue section is written first so the topic check can append its
			// flag after it, giving the layout queue flag, queue data, topic flag, topic data.
			Message msg =
				checkTopicFlowControl( checkQueueFlowControl() );
			
			if ( msg != null )
				sendFCEvent( msg );
		}
	}	
	

	protected Message checkTopicFlowControl( Message msg )
	{
		int	outMinSendPriority =
			m_cc.getOutQueue().getMinDequeuePriority();
			 
		int	thisBlockedAtPriority =
			m_cc.getOutQueue().getMaxNonEmptyBlockedPriority();

		if ( thisBlockedAtPriority > -1 )
		{
			/*
			 * Previous report was unblocked;
			 * Just store and return;
			 */
			if ( !m_blocked )
			{
				m_blocked = true;
				m_blockedAtPriority = thisBlockedAtPriority;
				m_blockedTime = System.currentTimeMillis();
				
				if ( msg != null )
					msg.writeBoolean( false );
				
				return msg;

			}

			// Measured from the first blocked interval, e.g. blocked at 1000 ms and checked at
			// 16000 ms gives 15000; the base appendTopicBlockedData ignores it.
			long elapsed = System.currentTimeMillis() - m_blockedTime;
			
			m_reportedBlocked = true;
			
		
			if ( DEBUG )
			{
				debug( "checkTopicFlowControl: Adding topic blocked data; " +
					       "minsendprio= " 
					     + outMinSendPriority 
					     + " ThisBlockedAtPrio= "
					     + thisBlockedAtPriority
					     + " SavedBlockedAtPrio= "
					     + m_blockedAtPriority
					     + " elapsed= "
					     + elapsed );
			}
			
			if ( msg == null )
			{
				// With no queue section, a false queue flag is written before the true topic flag.
				msg = buildBlockedMessage();
				msg.writeBoolean( false );
			}
			
			msg.writeBoolean( true );

			appendTopicBlockedData( msg, outMinSendPriority, elapsed );
		}
		else
		{
			if ( msg != null )
				msg.writeBoolean( false );
		}

		return msg;	
	}


	public void checkTopicResume( int dequeuePriority )
	{
		if ( !isFCMonitoringEnabled() )
			return;

		synchronized ( m_cc.getSyncObj() )
		{
			// Resumes only when dequeuing at or below the blocked priority, e.g. blocked at 5,
			// dequeuing at 3 resumes while 7 does not.
			if ( m_blocked && dequeuePriority <= m_blockedAtPriority )
			{
				m_blocked = false;
				m_blockedAtPriority = -1;
				
				if ( m_reportedBlocked )
				{
					m_reportedBlocked = false;
					
					if ( DEBUG )
						debug( "checkTopicResume: Adding resumed data; prio= "
							   + dequeuePriority
							  );
				
					Message msg =
						buildResumedMessage();
					
					msg.writeBoolean( false );
					msg.writeBoolean( true );
					
					appendTopicResumedData( msg, dequeuePriority );
					
					sendFCEvent( msg );
				}
			}
		}
	}


	protected Message checkQueueFlowControl()
	{
		Message msg = null;
		
		if ( m_cc.getPTPFlowControlHandler().hasBlocked() )
		{
			String blockedDests[] =
				m_cc.getPTPFlowControlHandler().getBlockedDestinations();

			/*
			 * All currently blocked queues that
			 * were blocked in the previous interval;
			 */
			ArrayList reportList = new ArrayList();

			for ( int i = 0; i < blockedDests.length; i++ )
			{
				// A queue is reported only when blocked in this and the previous interval, e.g.
				// first seen in interval 1, reported in interval 2 and in each further interval it
				// stays blocked.
				if ( m_previousBlocked.containsKey( blockedDests[i] ) )
				{
					reportList.add( blockedDests[i] );
					m_reportedBlockedDests.put( blockedDests[i], blockedDests[i] );
					
					if ( DEBUG )
						debug( "checkQueueFlowControl: added Blocked dest to reportList " + blockedDests[i] + " sizeReportList= " + reportList.size() );
				}
			}
			
			// Replacing the set drops queues that unblocked, so a re-blocked queue must again be
			// seen twice.
			m_previousBlocked.clear();
			
			for ( int i = 0; i < blockedDests.length; i++ )
			{
				m_previousBlocked.put( blockedDests[i], blockedDests[i] );
			}
			
			if ( reportList.size() > 0 )
			{
				msg = buildBlockedMessage();
				msg.writeBoolean( true );
		
				appendQueueBlockedData( msg, reportList );
			}
			
		}
		else
		{			
			m_previousBlocked.clear(); // so it will show up again next time;

			if (    DEBUG
				 && m_reportedBlockedDests.size() > 0
				)
			{
				debug( "checkQueueFlowControl: no blocked destinations; reportedBlocked= " + m_reportedBlockedDests.size() );
			}
		}
		
		return msg;
	}


	public void checkQueueResumed( String destName )
	{
		if ( !isFCMonitoringEnabled() )
			return;

		synchronized ( m_cc.getSyncObj() )
		{
			// The removal doubles as the test, so only reported queues produce a resumed event;
			// removing it from m_previousBlocked makes a re-block wait two intervals again.
			if ( m_reportedBlockedDests.remove( destName ) != null )
			{
				m_previousBlocked.remove( destName );
				
				if ( DEBUG )
					debug( "CheckQueueResumed: adding resumed data " + destName 
						   + " remaining(reportedBlocked)= "
						   + m_reportedBlockedDests.size()
						 );

				Message msg =
					buildResumedMessage();
			
				msg.writeBoolean( true );
			
				appendQueueResumedData( msg, destName );
			
				msg.writeBoolean( false );
			
				sendFCEvent( msg );
			}
			else if ( DEBUG )
			{
				debug( "CheckQueueResumed: destNotFound: " + destName + " remaining(reportedBlocked)= " + m_reportedBlockedDests.size() );
			}
		}
	}
	

	protected void appendTopicResumedData( Message msg, int dequeuePriority )
	{
		msg.writeByte( (byte)dequeuePriority );
	}
	
	
	protected void appendTopicBlockedData( Message msg, int sendPriority, long elapsed )
	{
		msg.writeByte( (byte)sendPriority );
	}
	
	
	protected void appendQueueBlockedData( Message msg, ArrayList destNameArray )
	{
		try
		{
			msg.writeInt( destNameArray.size() );
			
			Iterator it = destNameArray.iterator();
			
			while ( it.hasNext() )
			{
				String destName = (String)it.next();
				
				// Remove pre-pending $Q. from destination name
				if ( destName.startsWith("$Q.") )
					msg.writeUTF( destName.substring("$Q.".length()) );
				else
					msg.writeUTF( destName );
			}
		}	
		catch (IOException e) {}
	}
	
	
	protected void appendQueueResumedData( Message msg, String destName )
	{
		try
		{
			// Remove pre-pending $Q. from destination name
			if ( destName.startsWith("$Q.") )
				msg.writeUTF( destName.substring("$Q.".length()) );
			else
				msg.writeUTF( destName );
		}
		catch (IOException e) {}
	}


	public void reset()
	{
		synchronized( m_cc.getSyncObj() )
		{
			m_blocked = false;
			m_blockedAtPriority = 0;
			m_blockedTime = 0;
			m_reportedBlocked = false;
			
			m_reportedBlockedDests.clear();
			m_previousBlocked.clear();
		}
	}


	/*
	 * Implemented by de facto sub class.
	 */
	protected abstract void sendFC( Message fcMsg )
		throws EGeneralException;

		
	protected abstract Message buildBlockedMessage();

	
	protected abstract Message buildResumedMessage();

	
	protected abstract boolean isFCMonitoringEnabled();
	
	
	/**
	 * A failed send drops the event; tracker state has already been updated.
	 */
	private void sendFCEvent( Message fcMsg )
	{
		try
		{
			sendFC( fcMsg );
		}
		catch ( EGeneralException e )
		{
			return;
		}
	}
	
	String getDebugIdent()
	{
		// Identifies debug output as uid/appid of the client context.
		return m_cc.getUid() + "/" + m_cc.getAppid();
	}
}
