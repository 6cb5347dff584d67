package progress.message.broker;

import java.util.Enumeration;

import progress.message.util.DebugState;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.FastVector;

/**
 * Tracks pending deletes so they can be written out as one sync log event. Pub/sub deletes are
 * keyed by message id, then client id. Queue deletes are keyed by message id alone.
 */
class DeleteMsgManager extends DebugObject
{
	//Outer keyed on msg id (will be null if no pending writes), inner keyed on cid
	private LongHashTable<LongHashTable<SubjectDeleteTracker>> m_pubSubDeletes;
	
	private LongHashTable<Long> m_queueDeletes;
    
    /**
     * Shared marker for a client whose whole message is acked. Code compares against it by
     * identity, so it is never stored in place of a per-subject tracker.
     */
    private static final SubjectDeleteTracker FULLY_ACKED = new SubjectDeleteTracker();   

	DeleteMsgManager()
	{
		super(DebugState.GLOBAL_DEBUG_ON ? "DeleteMsgManager" : null);
		m_pubSubDeletes = new LongHashTable<LongHashTable<SubjectDeleteTracker>>();
		m_queueDeletes = new LongHashTable<Long>();
	}
	
	/**
	 *
	 * @param messageId
	 * @param clientId
	 * @param subjectAck - true if only a single subject of the message was acked
	 * @param subjectTracking - the tracking id of the acked subject, used when subjectAck is set
	 */
	public void addPubSubDelete(long messageId, long clientId, boolean subjectAck, short subjectTracking)
	{
		debugAddingPubsubDelete(messageId);
       
		synchronized (m_pubSubDeletes)
		{
			LongHashTable<SubjectDeleteTracker> cids = m_pubSubDeletes.get(messageId);
			if(cids == null)
			{
				cids = new LongHashTable<SubjectDeleteTracker>();
				m_pubSubDeletes.put(messageId, cids);
			}
			if(subjectAck)
			{
				SubjectDeleteTracker tracker = cids.get(clientId);
				// Once a client is fully acked, later subject acks add nothing.
				if(tracker == FULLY_ACKED)
				{
					//All the subjects have already been seen, so just ignore this request.
					return;
				}
				if(tracker == null)
				{
					tracker = new SubjectDeleteTracker(messageId, clientId);
					cids.put(clientId, tracker);
				}
				
				tracker.addDeletedSubject(subjectTracking);
			}
			else
			{
				// A full ack overwrites any partial subject tracker for the client.
				cids.put(clientId, FULLY_ACKED);
			}
		}
	}
	
	/**
	 * Quick and dirty check to see if there is an outstanding
	 * request to delete a message for a specific client
	 * @param messageId
	 * @param clientId
	 * @return true if there is a pending delete
	 */
	public boolean checkPubSubDelete(long messageId, long clientId)
	{
		if(DEBUG)
		{
			debug("checking for PubSub delete: " + messageId);
		}
		
		boolean ret = false;
		
		synchronized(m_pubSubDeletes)
		{
			LongHashTable<SubjectDeleteTracker> cids = m_pubSubDeletes.get(messageId);
			if(cids != null)
			{
				//if it is null then we can just move along, nothing is being deleted
				SubjectDeleteTracker tracker = cids.get(clientId);
				// Only a full ack counts here. Partial subject acks return false.
				if(tracker == FULLY_ACKED)
				{
					ret = true;
				}			
			}
		}
		
		return ret;
	}

	public void removePubSubDelete(long messageId, long clientId, boolean subjectAck, short subjectTracking)
	{
		debugAddingPubsubDelete(messageId);
		
		synchronized (m_pubSubDeletes)
		{
			LongHashTable<SubjectDeleteTracker> cids = m_pubSubDeletes.get(messageId);
			if(cids != null)
			{
				if(subjectAck)
				{
					SubjectDeleteTracker tracker = cids.get(clientId);
					if(tracker == null || tracker == FULLY_ACKED)
					{
						return;
					}
					// The client entry is dropped only when the tracker reports that no subjects
					// remain.
					if(tracker.removeDeletedSubject(subjectTracking))
					{
						cids.remove(clientId);
					}
				}
				else
				{
					cids.remove(clientId);
				}
				// Removing the empty inner table keeps the invariant that a message id with no
				// pending deletes has no entry.
				if(cids.isEmpty())
				{
					m_pubSubDeletes.remove(messageId);
				}
			}
		}
	}

	private void debugAddingPubsubDelete(long messageId)
	{
		if(DEBUG)
		{
			debug("Adding PubSub delete: " + messageId);
		}
	}
    
    public void addQueueDelete(long messageId)
    {
        if(DEBUG)
        {
            debug("Adding Queue delete: " + messageId);
        }
        m_queueDeletes.put(messageId, Long.valueOf(messageId));
    }
    
    public void removeQueueDelete(long messageId)
    {
        if(DEBUG)
        {
            debug("Removing Queue delete: " + messageId);
        }
        m_queueDeletes.remove(messageId);
    }
	
	/**
	 * Takes a snapshot of pending deletes under their locks, then logs it outside them. Nothing is
	 * logged when all three parts are empty.
	 */
	public void writeSyncRecords() throws ECannotFlushEvents
	{
		LongHashTable<LongHashTable<SubjectDeleteTracker>> pubSubRecords = null;
		LongHashTable<Long> queueRecords = null;
        
        FastVector subjectAcks = null;
        int subjectAckLength = 0;

		synchronized(m_pubSubDeletes)
		{
			pubSubRecords = new LongHashTable<LongHashTable<SubjectDeleteTracker>>(m_pubSubDeletes.size());
			Enumeration<Long> deletes = m_pubSubDeletes.keys();
			while(deletes.hasMoreElements())
			{
				Long key = deletes.nextElement();
				LongHashTable<SubjectDeleteTracker> lht = m_pubSubDeletes.get(key.longValue());
				LongHashTable<SubjectDeleteTracker> lhtClone = new LongHashTable<SubjectDeleteTracker>(lht.size());
				Enumeration<Long> keys = lht.keys();
                Enumeration<SubjectDeleteTracker> elems = lht.elements();
                while(keys.hasMoreElements())
                {
                    long cid = keys.nextElement().longValue();
                    SubjectDeleteTracker tracker = elems.nextElement();
                    // Partial trackers go into subjectAcks as protected clones, with their
                    // serialized length added up. Only full acks stay in the per-message client
                    // table, so a message may be recorded with an empty table.
                    if(tracker != FULLY_ACKED)
                    {
                        if(subjectAcks == null)
                        {
                            // Initial capacity is a guess of half the clients. A capacity of 0 is
                            // possible when the table holds a single client.
                            subjectAcks = new FastVector(lht.size()/2);
                        }
                        subjectAcks.addElement(tracker.protectedClone());
                        subjectAckLength += tracker.serializedLength();
                    }
                    else
                    {
                        lhtClone.put(cid, tracker);
                    }
                }
				
				pubSubRecords.put(key.longValue(), lhtClone);	//note that this does NOT clone key.
			}
			
			if(DEBUG)
			{
				debug("Writing: " + pubSubRecords.size() + " PubSub records");
			}
		}
		
		
		synchronized(m_queueDeletes)
		{
           // A shallow clone is enough because the values are immutable Longs.
           queueRecords = (LongHashTable<Long>)m_queueDeletes.clone();
            
           if(DEBUG)
           {
               debug("Writing: " + queueRecords.size() + " Queue records");
           }
		}
		
		if(pubSubRecords.size() > 0 || queueRecords.size() > 0 || subjectAcks != null)
		{
			SyncDeleteMsgEvt evt = new SyncDeleteMsgEvt(pubSubRecords, queueRecords, subjectAcks, subjectAckLength);
            AgentRegistrar.getAgentRegistrar().getLogManager().tryAddEvent(evt, false);
		}
	}
}
