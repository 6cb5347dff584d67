package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;

import progress.message.util.StreamUtil;

/**
 * Tracks the subject-ids of subjects that have been removed, together with
 * the message-id and client-id the tracker belongs to.
 */

public class SubjectDeleteTracker 
{
	/**
	 * Null when made with the no-argument constructor, until readFromStream fills it; add, remove
	 * and writeToStream fail before that.
	 */
	protected HashSet m_subjectIds = null;
	private long m_messageId = -1;
	private long m_clientId = -1;

	/** set to true upon cloning the structure */
	private boolean m_protected;

    public SubjectDeleteTracker( )
    {
    }
    
    /**
	 * Constructor for a tracker attached to the specified message and client.
     */
    public SubjectDeleteTracker( long messageId, long clientId )
    {
    	m_messageId = messageId;
    	m_clientId = clientId;
    	m_subjectIds = new HashSet(); 
    }

    /**
     * Used internally by the protectedClone() method.
     * 
     * @see #protectedClone()
     */
    private SubjectDeleteTracker( SubjectDeleteTracker tracker )
    {
    	m_clientId = tracker.m_clientId;
    	m_messageId = tracker.m_messageId;
    	
        // share the subject-ids until one side changes them
    	m_subjectIds = tracker.m_subjectIds;
    }    
    
    /**
     * Add the specified subject id to this delete tracker.
     */
    public final void addDeletedSubject(short sid )
    {
        unprotect();
        // Copies a shared set first so a clone never sees this change.
        m_subjectIds.add( new Short(sid) );
    }
        
    /**
     * Remove the specified subject from this tracker.
     * @return true if there are no more entries in this delete tracker.
     */
    public final boolean removeDeletedSubject(short sid )
    {
        unprotect();
        m_subjectIds.remove( new Short( sid ) );
        
        return m_subjectIds.isEmpty();
    }
    
    /**
     * Create a clone of this object sharing the subject-ids.
     */
    final SubjectDeleteTracker protectedClone()
    {
        // The new tracker shares the set; both are flagged so whichever changes first copies it.
        SubjectDeleteTracker tracker = new SubjectDeleteTracker( this );
      
        protect();
        tracker.protect();

        return tracker;
    }

    
    /**
     * Mark the m_subjectIds as shared so the next update copies them first.
     */
    private final void protect()
    {
        m_protected = true;
    }
    
    
    /**
     * Re-clone the m_subjectIds so updates don't affect any clones.
     */
    private final void unprotect()
    {
        if( m_protected ) {
            synchronized( this ) {
                // Only this object's monitor is held, so a concurrent update on the other sharer
                // is not excluded.
                m_subjectIds = (HashSet)m_subjectIds.clone();
                m_protected = false;
            }
        } 
    }
       
    final int serializedLength()
    {
        // Header: 2-byte count plus two 8-byte longs, then 2 bytes per id; three ids give 2+8+8+6
        // = 24.
        return 2 + 8 + 8 + ( m_subjectIds != null ? ( m_subjectIds.size() * 2 ) : 0 );
    }
     
    final void writeToStream( OutputStream os ) throws IOException
    {
        StreamUtil.writeLong( m_clientId, os );
        StreamUtil.writeLong( m_messageId, os );
        
        // The count is written as a short, so more than 32767 ids would not round-trip.
        StreamUtil.writeShort( (short)m_subjectIds.size(), os );
        Iterator i = m_subjectIds.iterator();
        while( i.hasNext() )
        {
            Short s = (Short)i.next();
            StreamUtil.writeShort( s.shortValue(), os );
        }
    }
    
    final void readFromStream( InputStream is ) throws IOException
    {
        m_clientId = StreamUtil.readLong( is );
        m_messageId = StreamUtil.readLong( is );
        
        // A negative count fails in the HashSet constructor.
        short count = StreamUtil.readShort( is );
        m_subjectIds = new HashSet( count );
        
        for( short i = 0; i < count; i++ ) {
            short s = StreamUtil.readShort( is );
            m_subjectIds.add( new Short( s ) );
        }
    }

	public final long getClientId() {
		return m_clientId;
	}

	public final long getMessageId() {
		return m_messageId;
	}

	public final HashSet getSubjectIds() {
		// Returns the live set, possibly shared with a clone; changes made through it bypass
		// copy-on-write.
		return m_subjectIds;
	}

}
