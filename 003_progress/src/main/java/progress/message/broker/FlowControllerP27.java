package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EMgramFormatError;

/**
* Flow controller for use by agents with multible clients.
* Uses two layers: local layer (handled in this class), handles client
* specific flow control.
* Global layer (handled by FlowControlManager), handles global flow control, ack forwarding and
*  blocked sending (when queue is locked, etc.)
*/
public class FlowControllerP27 extends DebugObject implements 
	  FlowControlListener, IFlowController
{

	/**
	* Constructor
	* @param flowmgr - global flow control and ack forward manager
	*/
	public FlowControllerP27(FlowControlManager flowmgr, IClientContext cc)
	{
		// The debug name is built before the null check below runs, so with global debug on,
		// cc.getId() is called first.
		super( (DebugState.GLOBAL_DEBUG_ON ? "FlowController" + ("" +
				   " (" + cc.getId() + ")")
				   : null) );

		if( cc == null )	
			throw new EAssertFailure("Parameter is null: ClientContext cc");

		m_cc = cc;
		m_blockedList = new Hashtable();

		m_flowManager = flowmgr;
		m_resumedList = new Hashtable();

		if( DEBUG ) debug("Constructed");
	}

	/**
	* Called when connection terminated.
	*/
	public void disconnect()
	{
		if( DEBUG ) debug("Disconnecting");
		Hashtable htBlocked = null;
		Hashtable htResumed = null;
		
		synchronized(this)
		{
			if( m_disconnected )
				return;
			
			// Both tables are copied and cleared under the lock, and the flow manager is then
			// called outside it. Setting m_disconnected here makes later block and nack calls, and
			// resumes, return without re-adding entries.
			htBlocked = (Hashtable)m_blockedList.clone();
			htResumed = (Hashtable)m_resumedList.clone();
			m_disconnected = true;
			m_blockedList.clear();
			m_resumedList.clear();
		}
		
		Enumeration keys = htBlocked.keys();
		while(keys.hasMoreElements())
		{
			String destination = (String)keys.nextElement();
			String localDest = (String)htBlocked.get(destination);
			// Each blocked entry was registered with the flow manager exactly once, on its first
			// block or nack, so it is removed once here.
			m_flowManager.removeFlowControlListener(this, localDest, destination);
			if( DEBUG ) debug("Unregistered listener for " + destination);
		}

		keys = htResumed.keys();
		while(keys.hasMoreElements())
		{
			String destination = (String)keys.nextElement();
			ResumedDestination resumedDest = (ResumedDestination)htResumed.get(destination);
			// A resume begin that no enqueue used yet is handed back with the size stored at
			// resume time, so the global layer can release that amount.
			m_flowManager.queueResumeCancelled(resumedDest.m_localDest, resumedDest.m_size);
			if( DEBUG ) debug("QueueResumeCancelled for size " + resumedDest.m_size + 
							  " dest= " + destination + " localDest = " + resumedDest.m_localDest);
		}
	}

	/**
	* Called to determine if the destination on an incoming transaction is
	* on the blocked destinations list(thus an ack or nack to a sender should
	* not be sent).
	* 
	*/
	public synchronized boolean isDestinationLocalBlocked(IMgram m)
	{
		// Only pub/sub, PTP and type 11 mgrams are accepted; any other type raises an assertion
		// failure instead of returning false.
		if( m.isPubSub() || m.isPTP()
			|| m.getType() == 11)
		{
			String dest = getFullAddress(m);

			if( dest == null )	
				throw new EAssertFailure("NORMAL or QUEUE_NORMAL or QUEUE_ACKFORWARD_TYPE with null subject");

			if( DEBUG ) debug("Checking blocked list for " + 
							  m.getGuarenteedTrackingNum() + 
							  ", dest = " + dest);

			// if the destination is not in the blocked list..
			if ( m_blockedList.get(dest) == null)
			{
				if( DEBUG ) debug("Destination not blocked locally: " + dest);
				return false;
			}
			else
			{
				if( DEBUG ) debug("Destination blocked locally: " + dest);
				return true;
			}
		}
		else
		{
			throw new EAssertFailure("Mgram type not NORMAL or QUEUE_NORMAL or QUEUE_ACKFORWARD_TYPE");
		}
	}
	
	/**
	*
	* Called when receiving an incoming resumed message(which is after a resumebegin message
	* sent from a slow client). Called after the resumebegin message sent from a slow
	* client and the tx we are unblocking is sent to all clients.
	*
	*/
	public synchronized void onResumeReply(IMgram m) throws EMgramFormatError
	{
		String destination = m.getQueueFlowControlHandle().getFlowDestination();

		if( DEBUG ) debug("Received Resume Reply: " + destination);

		// send the resume reply..
		m.setRequestReplySend();
		// The reply is sent to the client before the destination leaves the blocked list. Until
		// this point, block and nack on it only send a nack and do not send a new block.
		m_cc.sendThrough(m);

		// unblock the destination
		if( DEBUG ) debug("Sent Resume Complete: " + destination);
		m_blockedList.remove(destination);
		if( DEBUG ) debug("Removed from blocked list: " + destination);
	}


	
	/**
	* Called by global flow control mgr to unblock a previously
	* blocked destination.
	* @return boolean true = succesful layer 2 resume, false otherwise.
	*/
	public synchronized boolean onQueueResume(
									Object destKey, String localDestination, int size)
	{
		String destination = (String)destKey;
		if( DEBUG ) debug("Resuming delivery on: " + destination);
		boolean result = false;
		// check that we actually know that the destination is blocked
		if ( !m_disconnected && m_blockedList.get(destination) != null)
		{


			if( DEBUG ) debug("Sent Resume Begin for " + destination + " to " + m_cc);
			try
			{
				// remember that we have sent a resume begin
				// so that we can give this client preferential
				// treatment when it comes to checking
				// if the destination if blocked in a call to
				// checkGlobalBlocked.
				
				m_resumedList.put(destination,
						new ResumedDestination(localDestination, size));

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(baos);
				// writeUTF writes a 2-byte length and then modified UTF-8, so "Q1" becomes 4
				// bytes. The length passed to the factory covers the prefix.
				out.writeUTF(destination);
				out.flush();
				byte[] dest = baos.toByteArray();

				IMgram mg = MgramFactory.getMgramFactory().buildResumeMgram(m_cc.getChannel(), dest, dest.length, false);

				m_cc.sendThrough(mg);
				result = true;
				if( m_cc.isGroupSubscriptionMember() )
				{
					m_cc.getGroupSubscriptionCC().notifyGroupRestoreThreads();
				}
			}
			catch(IOException e)
			{
				BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
			}
		}
		else if( DEBUG )
		{
			debug("WARNING: Not locally blocked, resume ignored: " + destination);
		}

		return result;
	}

	public void nack(IMgram m, IAgentQueue target)
	{
		nack(m, m.getEnqueuedSize(), target, null);
	}

	/**
	* Called by FlowControlQueue when the destination is blocked.
	* Blocks layer 2 and global layer if this is first time this destination is blocked on this client.
	*
	* Side effects: If Mgram is a NORMAL or QUEUE_NORMAL, registers this object as a listener
	* with the FlowControlManager
	*/
	public void nack(IMgram m, int size, IAgentQueue target, String[] blockedRoutes)
	{
		boolean register = false;
		// We can always make this call, local queue object needs to know if this
		// queue is blocked, etc..
		String localDest = target.getQueueAddress();
		String mgramDest = null;
		
		if(m.isDiscardable())
		{
			// handle nack of discardable message by sending ack
			// if one is required.
			if( m_disconnected )
				return;
			
			// A discardable message is never blocked or registered. A guaranteed, routed, non-GSA
			// one is acked with code 0 so the sender is not left waiting.
			if(m.isGuarenteed() && !(m.getRouting() == null) && !m.getRoutingHandle().isGSAPublication() )
			{
				m_cc.sendThrough( MgramFactory.getMgramFactory().buildAck(m.getGuarenteedTrackingNum(), (short)0,
									  m_cc.getChannel() ) );
				if( DEBUG ) debug("Sent ACK for discardable message, tracking " + m.getGuarenteedTrackingNum());
			}
		}
		else
		{
			mgramDest = getFullAddress(m);

			if( DEBUG ) debug("Nack: TK = " + m.getGuarenteedTrackingNum() + ", destination = " + mgramDest +
							  ", local = " + localDest);
			synchronized(this)
			{
				if( m_disconnected )
					return;
				
				boolean sendBlock = false;
				// if was not found on our internal blocked list
				// send block message, add to blocked list, and
				// register listener with global flow control.
				if( m_blockedList.get(mgramDest) == null )
				{
					// add to blocked list
					m_blockedList.put(mgramDest, localDest);
					if( DEBUG ) debug("Added to local list: " + mgramDest);
					sendBlock = true;
					register = true;
				}
				else if( DEBUG ) debug("Already on local list: " + mgramDest);

				if( sendBlock )
				{
					sendBlock(mgramDest);
				}
				sendNack(m);
			}
			// Registration happens outside the lock, so this object is never held while the flow
			// manager runs.
			if( register )
			{
				m_flowManager.addFlowControlListener(this, localDest, mgramDest,
												 size, blockedRoutes);
				debugAddedListener(localDest, mgramDest, size);
			}
		}
	}
	

	public void block(IMgram m, IAgentQueue target)
	{
		block(m, m.getEnqueuedSize(), target, null);
	}
	/**
	* Called by FlowControlQueue when the destination is blocked.
	* Blocks layer 2 and global layer if this is first time this destination is blocked on this client.
	*
	* Side effects: If Mgram is a NORMAL or QUEUE_NORMAL, registers this object as a listener
	* with the FlowControlManager
	*/
	public void block(IMgram m, 
			int size,
			IAgentQueue target,
			String[] blockedRoutes)
	{
		boolean register = false;
		// We can always make this call, local queue object needs to know if this
		// queue is blocked, etc..
		String localDest = target.getQueueAddress();
		String mgramDest = null;
		// Discardable messages are ignored by block entirely, with no ack as nack would send.
		if(m.isDiscardable()) return;
		else
		{

			mgramDest = getFullAddress(m);

			if( DEBUG ) debug("TxnBlock: TK = " + m.getGuarenteedTrackingNum() + ", destination = " + mgramDest +
							  ", local = " + localDest);
			synchronized(this)
			{
			// Unlike nack, block sends no nack to the client.
			if( m_disconnected )
				return;
			boolean sendBlock = false;
			// if was not found on our internal blocked list
			// send block message, add to blocked list, and
			// register listener with global flow control.
			if( m_blockedList.get(mgramDest) == null )
			{
				// add to blocked list
				m_blockedList.put(mgramDest, localDest);
				if( DEBUG ) debug("Added to local list: " + mgramDest);
				sendBlock = true;
				register = true;
			}
			else if( DEBUG ) debug("Already on local list: " + mgramDest);

			if( sendBlock )
			{
				sendBlock(mgramDest);
			}
			}
			if( register )
			{
			// register no more than the target's maximum queue size

			long targSz = target.getMaxQueueSizeInBytes();
			// Registration is capped at the target's maximum, e.g. size 5000 with a 1000-byte
			// queue registers 1000. The minimum never exceeds size, an int, so the cast cannot
			// overflow upward. The debug line still reports the uncapped size.
			long regSz = Math.min(targSz, size);
			int registerSize = (int) regSz;
			m_flowManager.addFlowControlListener(this, localDest, mgramDest,
												 registerSize, blockedRoutes);
			
			debugAddedListener(localDest, mgramDest, size);
			}
		}
	}

	private void debugAddedListener(String localDest, String mgramDest, int size)
	{
		if( DEBUG ) debug("Added listener for " + size + 
						  " on " + localDest + ", dest = " + mgramDest);
	}

	/**
	*
	* Called by FlowControlQueue to determine if the destination is globally blocked along with
	* this client. The client context is checked to see if it had a previous resume single unblock
	*
	* @param localDestination is the logical destination at the top level broker on this broker.
	* @param m is the Mgram that is to be sent.
	*
	* @return if we enqueue or not
	*/
	public boolean checkGlobalBlocked(String localDestination, IMgram m)
	{
		synchronized(this)
		{
			// if we just preformed a single send unblock of this destination, globalBlocked
			// is false. Clear the blocked destination and return true to allow for any
			// enqueues until the final resume complete is sent.
			String realDestination = getFullAddress(m);
			
			// One resumed entry lets exactly one enqueue through regardless of global state and is
			// consumed by it. Later calls fall back to the flow manager.
			if( m_resumedList.get(realDestination) != null )
			{
				m_resumedList.remove(realDestination);
				
				// Globally blocked == false
				return true;
			}
		}
		
		// Globally blocked == ? from flow manager
		return !m_flowManager.isDestinationGloballyBlocked(localDestination);
	}

	private void sendBlock(String destination)
	{
		if( DEBUG ) debug("Sending BLOCK on " + destination + " to " + m_cc);

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			out.writeUTF(destination);
			out.flush();
			byte[] dest = baos.toByteArray();

			// The same length-prefixed encoding as the resume mgram is used, e.g. "Q1" becomes 4
			// bytes.
			IMgram mg = MgramFactory.getMgramFactory().buildBlockMgram(m_cc.getChannel(), dest, dest.length, false);

			m_cc.sendThrough(mg);
		}
		catch(IOException e)
		{
			// A failed encode is only logged. The destination stays on the blocked list, but the
			// client gets no BLOCK.
			BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
		}
	}
	
	void sendNack(IMgram m)
	{
		// make sure it's not closed before we send back to client
		// otherwise broker may think client is down..
		if( m_disconnected )
			return;

		if ( m.isGuarenteed() )
		{
			// if this is a guarenteed message, respond with a nack
			// to indicate the message wasn't flushed
			if (m.isPTP() || m.isPubSub() 
				|| m.getType() == 11)
			{
				// build a nack..
				m_cc.sendThrough(MgramFactory.getMgramFactory().buildNack(m.getGuarenteedTrackingNum(), m_cc.getChannel()));
				if( DEBUG ) debug("Sent NACK for " + m.getGuarenteedTrackingNum());
			}
			else
			{
				throw new EAssertFailure("Only QUEUE_NORMAL or QUEUE_ACKFORWARD_TYPE or NORMAL_TYPE may be nacked");
			}
		}
	}
		
	/**
	* Returns a string of format nodename::destination
	*/
	private final String getFullAddress(IMgram m)
	{
		String node = m.getRoutingHandle().getRouting();
		String subject = m.getSubject().getSubjectString();
		// Pub/sub subjects, or messages with no routing node, are keyed by subject alone;
		// otherwise the key is node::subject, e.g. "nodeA::Q1". Blocked and resumed lists use
		// these keys.
		if( node == null || m.isPubSub() )
		{
			return subject;
		}
		else
		{
			return node + "::" + subject;
		}
	}

	/**
	* Called only by the FlowControlManager when an attempt is made to send
	* blocked messages. Used for status checking purposes.
	*/
	public boolean isConnected()
	{
		return !m_disconnected;
	}
	
	/////////////////////// Data Members//////////////////////	

	// The parent agent 
	private IClientContext 	m_cc = null;
	// The  blocked list
	private Hashtable m_blockedList = null;
	// the resumed list
	private Hashtable m_resumedList = null;

	// ref to the flow manager
	private FlowControlManager m_flowManager = null;

	// flag for disconnected
	private boolean m_disconnected = false;

	public String getBlockedDestinationsAsString()
	{
		Hashtable m_blockedListCopy = null;
		synchronized(this)
		{
			// Null, not an empty string, means there is nothing to report, both when disconnected
			// and when the list is empty.
			if( m_disconnected )
				return null;
			if(m_blockedList.isEmpty())
				return null;
			m_blockedListCopy = (Hashtable)m_blockedList.clone();
		}
		// clone to minimize sync lock
		StringBuffer resultBuffer = new StringBuffer();
		boolean first = true;
		
		for(Iterator iter = m_blockedListCopy.entrySet().iterator(); iter.hasNext(); )
		{
			Map.Entry entry = (Map.Entry) iter.next();
			String mgramDest = (String) entry.getKey();
			String localDest = (String) entry.getValue();
			String destString = null;
			// Entries are shown as "key (local)" only when the local queue address differs, e.g.
			// "nodeA::Q1 (Q1)", and are joined with ", ".
			if(!localDest.equals(mgramDest))
			{
				StringBuilder sb = new StringBuilder();
				sb.append(mgramDest);
				sb.append(" (").append(localDest).append(")");
				destString = sb.toString();
			}
			else
			{
				destString = mgramDest;
			}

			if(first)
			{
				first = false;
			}
			else
			{
				resultBuffer.append(", ");
			}
			resultBuffer.append(destString);
		}
		return resultBuffer.toString();
	}

	public void addBlockingDestinations(ArrayList al)
	{
		synchronized(this)
		{
			if(m_blockedList.isEmpty())
			{
				return;
			}

			// Unlike the string form, this iterates the live table under the lock and also reports
			// entries when disconnected, though disconnect empties the table.
			for(Iterator iter = m_blockedList.entrySet().iterator(); iter.hasNext(); )
			{
				Map.Entry entry = (Map.Entry) iter.next();
				String mgramDest = (String) entry.getKey();
				String localDest = (String) entry.getValue();
				String destString = null;
				if(!localDest.equals(mgramDest))
				{
					StringBuilder sb = new StringBuilder(mgramDest);
					sb.append( " (" ).append( localDest ).append( ")" );
					destString = sb.toString();
				}
				else
				{
					destString = mgramDest;
				}
				al.add(destString);
			}
		}
	}

	/**
	* Used for logging
	*/
	public String toString()
	{
		return "FlowCntrl("+ m_cc.getId() + ")";
	}
	
	/**
	 * Holds the local destination and size passed with a resume, so disconnect can cancel an
	 * unused resume with the same values.
	 */
	private static class ResumedDestination
	{
		ResumedDestination(String localDest, int size)
		{
			m_localDest = localDest;
			m_size = size;
		}
		
		public String toString()
		{
			return "(" + m_localDest + "," + m_size + ")";
		}

		private String m_localDest = null;
		private int m_size = 0;
		
	}
}
