package progress.message.broker;

import progress.message.msg.IMgram;

/**
 * <p><b>PUBLIC</b></p>
 * 
 * <p>SavableQElement holds message queue elements used in the message Broker;
 * It has an additional field, the TTE value, on top of a plain QElement</p>
 * @see progress.message.broker.QElement
 *
 */
public class SavableQElement extends QElement
{
	protected long m_tte						= 0;
	protected byte m_flags 						= 0;
	protected boolean m_asyncReq				= false;
	protected QElement m_prevInMemory			= null;
	protected QElement m_nextInMemory			= null;
	private static final byte m_saveMask 		= 0x01;
	private static final byte m_inDbMask 		= 0x08;
	private static final byte m_postProcessMask = 0x40;
	/**
	 * Mask bit marking the element as delivered.
	 */
	private static final byte m_deliveredMask 	= 0x02;
	
	public SavableQElement( Object payloadParam, 
			long trackingParam, 
			int prioParam, 
			long sizeParam, 
			long tteParam ) 
	{
		super( payloadParam, trackingParam, prioParam, sizeParam );
		m_tte = tteParam;
	}
	
	/**
	 * <p>Repopulates this QElement with new data</p>
	 * @param payloadParam
	 * @param trackingParam
	 * @param prioParam
	 * @param sizeParam
	 * @param tteParam
	 */
	public synchronized void repopulate( Object payloadParam, 
			long trackingParam, 
			int prioParam, 
			long sizeParam,
			long tteParam )
	{
		m_payload       = payloadParam;
		m_tracking	    = trackingParam;
        // Priority is stored in a byte; values outside -128 to 127 wrap.
        m_prio          = (byte)prioParam;
		m_size		    = sizeParam;
		m_tte			= tteParam; 
		m_asyncReq		= false;
	}
	
	/**
	 * <p>Sets a new TTE value</p>
	 * @param tteParam
	 */
	public synchronized void setTTE( long tteParam )
	{
		m_tte = tteParam;
	}
	
	/**
	 * <p>Gets current TTE value</p>
	 */
	public synchronized long getTTE()
	{
		return m_tte;
	}
	
	/**
	 * <p>Sets the flags byte to mark the element was saved in DB</p>
	 *
	 */
	public synchronized void setSaved()
	{
		// Flags share one byte: 0x01 saved, 0x08 in DB, 0x40 post process.
		m_flags |= m_saveMask;
	}
	
	/**
	 * <p>Unsets the flags byte to mark the element was not saved in DB</p>
	 *
	 */
	public synchronized void unsetSaved()
	{
		m_flags &=  ~m_saveMask;
	}
	
	/**
	 * <p>Checks whether the element was saved in DB</p>
	 */
	public synchronized boolean isSaved()
	{
		return verifyIsFlagAndProcessMask( m_saveMask );
	}
	
	/**
	 * <p>Sets the flags byte to mark the element is in DB</p>
	 *
	 */
	public synchronized void setInDB()
	{
		m_flags |= m_inDbMask;
	}
	
	/**
	 * <p>Unsets the flags byte to mark the element is not in DB</p>
	 *
	 */
	public synchronized void unsetInDB()
	{
		m_flags &= ~m_inDbMask;
	}

	/**
	 * <p>Checks whether the element is in DB</p>
	 */
	public synchronized boolean isInDB()
	{
		return verifyIsFlagAndProcessMask( m_inDbMask );
	}
	
	/**
	 * <p>Sets the flags byte to mark the element is delivered</p>
	 *
	 */
	public synchronized void setDelivered()
	{
		m_flags |= m_deliveredMask;
	}
	
	/**
	 * <p>Unsets the flags byte to mark the element is not delivered</p>
	 *
	 */
	public synchronized void unsetDelivered()
	{
		m_flags &= ~m_deliveredMask;
	}
	
	/**
	 * <p>Checks whether the element is delivered</p>
	 * @return true if the element is delivered, false otherwise
	 */
	public synchronized boolean isDelivered()
	{
		return verifyIsFlagAndProcessMask( m_deliveredMask );
	}
	
	/**
	 * <p>Sets the flags byte to mark the element is waiting to post deleted</p>
	 *
	 */
	public synchronized void setPostProcess()
	{
		m_flags |= m_postProcessMask;
	}
	
	/**
	 * <p>Unsets the flags byte to mark the element is waiting to post deleted</p>
	 *
	 */
	public synchronized void unsetPostProcess()
	{
		m_flags &= ~m_postProcessMask;
	}
	
	/**
	 * <p>Checks whether the element is waiting to post delete</p>
	 * @return true if the element is waiting to post delete, false otherwise
	 */
	public synchronized boolean isPostProcess()
	{
		return verifyIsFlagAndProcessMask( m_postProcessMask );
	}
	
	/*
	 * verify a flag value and return boolean result
	 */
	private boolean verifyIsFlagAndProcessMask( byte flag )
	{
		if( ( m_flags & flag ) != 0 )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * <p>Marks the element as an asynchronous request</p>
	 */
	public synchronized void setAsyncReq()
	{
		m_asyncReq = true;
	}
	
	/**
	 * <p>Unmarks the element as an asynchronous request</p>
	 */
	public synchronized void unsetAsyncReq()
	{
		m_asyncReq = false;
	}
	
	/**
	 * <p>Checks whether the element is an asynchronous request</p>
	 * @return true if it is an asynchronous request
	 */
	public synchronized boolean isAsyncReq()
	{
		return m_asyncReq;
	}
	
	/**
	 * <p>Sets the given element as the previous in memory element in the same queue</p>
	 * @param prevParam
	 */
	public void setPrevInMemory( QElement prevParam )
	{
		m_prevInMemory = prevParam;
	}

	/**
	 * <p>Gets the SavableQElement's previous in memory element</p>
	 */
	public QElement getPrevInMemory()
	{
		return m_prevInMemory;
	}

	/**
	 * <p>Sets the given element as the next in memory element in the same queue</p>
	 * @param nextParam
	 */
	public void setNextInMemory( QElement nextParam )
	{
		m_nextInMemory = nextParam;
	}

	/**
	 * <p>Gets the SavableQElement's next in memory element</p>
	 */
	public QElement getNextInMemory()
	{
		return m_nextInMemory;
	}
	
	/**
	 * <p>method to make all post process actions needed</p>
	 */
	public synchronized void postProcess()
	{
		// element is now in the DB for sure: mark it
		this.setInDB();
		// if flag requires to kill payload, do it now
		if( this.isPostProcess() )
		{
			this.setPayload( null );
		}
		else
		{
			// if there is a Mgram payload mark it as coming from the DB
			Object obj = this.getPayload();
			if( obj != null && obj instanceof IMgram )
			{
				IMgram mgram = (IMgram)obj;
				mgram.getBrokerHandle().setFromDB( true );
			}
		}
	}
	
	/**
	 * <p>Reinitializes the element for further reuse</p>
	 */
	public synchronized void recycle()
	{
		super.recycle();
		m_tte						= 0;
		m_flags 					= 0;
		m_asyncReq					= false;
		m_prevInMemory				= null;
		m_nextInMemory				= null;
		// Clears the enqueue time set by the parent too, so a reused element carries no state from
		// its earlier use.
		m_enqueueTime				= 0L;
		
	}
	
	/**
	 * The clone shares payload and neighbour links with this element; it is not placed in any
	 * queue separately.
	 */
	public synchronized Object clone()
	{
		SavableQElement clone = new SavableQElement( m_payload, m_tracking, m_prio, m_size, m_tte );
		clone.setReenqueueCount( m_reenqueues );
		clone.m_prev				= m_prev;
		clone.m_next				= m_next;
		clone.m_flags				= m_flags;
		clone.m_asyncReq			= m_asyncReq;
		clone.m_prevInMemory		= m_prevInMemory;
		clone.m_nextInMemory		= m_nextInMemory;
        clone.m_enqueueTime         = m_enqueueTime;
		return clone;
	}

	public String toString()
	{
		return "SavableQElement - " +
				"tracking ID:" + m_tracking +
				", priority:" + m_prio +
				", size:" + m_size +
				", reenqueues:" + m_reenqueues +
				", tte:" + m_tte +
				", payload:" + m_payload +
				", isSaved:" + isSaved() +
				", isInDB:" + isInDB() +
				", isDelivered:" + isDelivered() +
				", isPostProcess:" + isPostProcess() +
				", isAsyncReq:" + isAsyncReq() +
				", enqueueTime: " + m_enqueueTime;
	}	
}
