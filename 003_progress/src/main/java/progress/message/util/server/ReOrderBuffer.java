package progress.message.util.server;

import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.TreeMap;

/**
 * Buffers arbitrary objects assigned a sequence number so that they may be
 * placed in a queue with respect to that number. The buffered
 * objects may then be removed in order such that the lowest available
 * sequence number in the buffer is
 * returned from the call to <code>remove</code>. Each time an object is
 * placed in the buffer, there is an invariant relationship between two 
 * values:
 *
 * <PRE>
 * 			   newcount = oldcount + 1
 * 			   newsize = oldsize + objectSize
 * </PRE>
 *
 * The two oldXxx parameters refer to values before the object is placed
 * in the buffer and the two newXxx parameters are their values after the
 * objects insertion. A buffer also has a property called <em>next</em>
 * which denotes the next sequence number that may be retreived from the 
 * buffer.
 *
 * <P> In its default construction, the first call to <code>remove</code>
 * retrieves the object with sequence number 1.
 * Otherwise, the first call to <code>remove</code> will retrieve the
 * object with the sequence number that was 
 * specified in the fully qualified constructor.
 *
 * <P> Clients of <code>ReOrderBuffer</code> may be notified each time an
 * object is discarded by installing a <code>DiscardListener</code>,
 * and/or be notified that the buffer is full by installing a 
 * <code>BufferConditionListener</code> via the <code>setConditionListener</code> 
 * method.
 *
 * 
 */
public class ReOrderBuffer
{
	/**
	 * This interface defines a protocol for listening to discarded objects
	 * from a <code>ReOrderBuffer</code> so that limited cleanup may be 
	 * done by the client.
	 */
	public interface DiscardListener
	{
		public void objectDiscarded(Object obj, long seqNum, int size);
	}

	/**
	 * Defines the listener interface to notify the client that the buffer
	 * is full, or that an object was buffered.
	 */
	public interface BufferConditionListener
	{
		/**
		* Invoked by the <code>ReOrderBuffer</code> to notify the client that
		* it is full and <code>obj</code> could not be buffered.
		*/
		public void bufferFull(Object obj);

		/**
		* Invoked by the <code>ReOrderBuffer</code> to notify the client that
		* an object was buffered.
		*/
		public void bufferAvailable();
	}

	/**
	 * Keys and values are the same Entry objects.
	 */
	private TreeMap		m_buffer = null;			// binary search tree of buffered elements, keyed by sequence number
	private final long	m_maxSize;					// size constraint of the buffer
	private long		m_count = 0;				// current count of the buffered elements
	private long		m_size = 0;					// current sum size of the buffered elements
	private long		m_next = 1;					// next sequence number to return from remove
	private DiscardListener m_listener = null;		// discarded object listener
	private BufferConditionListener m_conditionListener = null;		// observer to notify listeners when the bufer is full

	/**
	 * Constructs a <code>ReOrderBuffer</code> with the specified maximum
	 * buffer size.
	 * @param maxSize int
	 */
	public ReOrderBuffer(int maxSize)
	{
		this(maxSize, 1, null, null);
	}

	/**
	 * Allows specification of the lowest sequence number this queue will
	 * expect to see.
	 *
	 * @param maxSize int
	 * @param firstSeqNum long
	 */
	public ReOrderBuffer(int maxSize, long firstSeqNum, DiscardListener listener,
						 BufferConditionListener conditionListener)
	{
		m_maxSize = (long)maxSize;
		m_next = firstSeqNum;
		m_buffer = new TreeMap();
		m_listener = listener;
		m_conditionListener = conditionListener;
	}

	/**
	 * Attempts to buffer the specified parameter
	 *
	 * @param obj Object
	 * @param seqNum long
	 */
	public boolean buffer(Object obj, long seqNum, int size)
	{
		// Entries compare by sequence number only, so an entry with an equal sequence number
		// counts as the same key.
		Entry	item = new Entry(seqNum, obj, size);

		// it's a duplicate; act as if it got buffered

		if (m_buffer.containsKey(item))
		{
			// The first buffered object is kept; size, count and the listeners are untouched.
			return true;
		}

		if (!hasRoom(size))
		{
			// Room is made only by discarding entries with higher sequence numbers than seqNum.
			if (!makeRoom(seqNum, size))
			{
				if (m_conditionListener != null)
				{
					m_conditionListener.bufferFull(obj);
				}
				return false;
			}
		}

		m_size += size;
		m_count++;
		m_buffer.put(item, item);
		if (m_conditionListener != null)
		{
			m_conditionListener.bufferAvailable();
		}
		return true;
	}

	/**
	 * Provides a way for a client to *quickly* reinsert an object into the
	 * buffer if its sequence number is the value that
	 * was just removed from this buffer.
	 *
	 * @param obj Object
	 * @param seqNum long
	 * @throws IllegalStateException if <code>seqNum</code> was not the
	 * last sequence number removed.
	 */
	public void rebuffer(Object obj, long seqNum, int size)
	throws IllegalStateException
	{
		if (seqNum != m_next-1)
		{
			throw new IllegalStateException(
				"Only the last removed object may be rebuffered");
		}
		// Steps m_next back so the next remove returns this object again.
		m_next--;
		buffer(obj, seqNum, size);
	}


	/**
	 * Returns the size of all buffered elements
	 *
	 * @return long
	 */
	public long getSize()
	{
		return m_size;
	}

	/**
	 * @return long
	 */
	public long getCount()
	{
		return m_count;
	}

	/**
	 * @return long
	 */
	public long getNextSequenceNumber()
	{
		return m_next;
	}

	/**
	 * Returns an indication of whether or not the next object that
	 * will be returned from a call to <code>remove</code> is 
	 * immediately available in the buffer.
	 */
	public boolean available()
	{
		if (m_buffer.isEmpty())
		{
			return false;
		}

		// firstKey is the lowest sequence number; a buffered entry below m_next also makes this
		// false.
		Object	first = m_buffer.firstKey(); // underlying Map returns sorted keys

		return ((Entry)first).getSequenceNum() == m_next;
	}

	/**
	 * This method can be called successefully if <code>available</code>
	 * returns <code>true</code>. It will
	 * remove and return the object with the lowest valued sequence number
	 * that has been buffered by this ROB. The client MUST ensure that
	 * the next object that would be returned from a call to this method is
	 * available before calling.
	 * @throws NoSuchElementException if buffer is empty
	 * @throws IllegalStateException when the next element in order is not available
	 */
	public Object remove()
	throws NoSuchElementException, IllegalStateException
	{
		// On an empty buffer TreeMap.firstKey throws NoSuchElementException.
		Entry	next = (Entry)m_buffer.firstKey(); // underlying Map returns sorted keys
		// Checked before anything is removed, so a failed call leaves the buffer unchanged.
		if (next.getSequenceNum() != m_next)
		{
			throw new IllegalStateException("Next object in sequence not available");
		}
		m_buffer.remove(next);
		m_size -= next.getSize();
		m_next++;
		m_count--;
		return next.getObject();
	}

	/*
	 * Method to clear the reorder buffer of all sequence numbers less than
	 * the value specified. (this one exclusive)
	 */
	public void clearTo(long newnext)
	{
		try
		{
			Entry next = (Entry)m_buffer.firstKey(); // underlying Map returns sorted keys
			// Dropped entries are not reported to the DiscardListener. The loop ends when firstKey
			// throws on an empty buffer.
			while (next.getSequenceNum() < newnext)
			{
				m_buffer.remove(next);
				m_size -= next.getSize();
				m_count--;
				next = (Entry)m_buffer.firstKey();
			}
		}
		catch (NoSuchElementException ex)
		{
			/*
			* Buffer empty
			*/
		}

		// m_next is set to newnext even if that is lower than its current value.
		m_next = newnext;
	}

	/**
	 *
	 * @param size int
	 * @return boolean
	 */
	private final boolean hasRoom(int size)
	{
		// Full size counts as room. Example: with maxSize 100 and 60 buffered, size 40 fits and
		// size 41 does not.
		return m_size+size > m_maxSize ? false : true;
	}

	/**
	 *
	 * @param seqNum long
	 * @param neededSize int
	 * @return boolean
	 */
	private final boolean makeRoom(long seqNum, int neededSize)
	{
		// An object larger than the whole buffer can never fit, whatever is discarded.
		if (neededSize > m_maxSize)
		{
			return false;
		}

		Stack	stack = new Stack();
		int sizeOfDiscardables = 0;
		// Frees at least neededSize, or everything buffered, which is more than the shortfall
		// whenever some room already exists.
		while (sizeOfDiscardables < neededSize && !m_buffer.isEmpty())
		{
			Entry last = (Entry)m_buffer.lastKey();	// highest sequence number in the buffer

			/*
			* If we have to discard something of lower or equal sequence number
			* than what we are trying to buffer, then the buffer can not hold
			* what we are trying to buffer. We will fail and leave the
			* buffer in its original state.
			*/
			if (last.getSequenceNum() <= seqNum)
			{
				/*
				* Place the discardables back in the buffer and return failure
				*/
				while (!stack.isEmpty())
				{
					// The stack holds removed entries, highest first, so the buffer is restored
					// exactly; m_count and m_size have not changed yet.
					Object	entry = stack.pop();
					m_buffer.put(entry, entry);
				}

				return false;
			}

			m_buffer.remove(last);
			stack.push(last);
			sizeOfDiscardables += last.getSize();
		}
		m_count -= stack.size();
		if (m_listener != null)
		{
			while (!stack.isEmpty())
			{
				// Pops lowest first, so the listener sees discards in ascending sequence order.
				Entry	entry = (Entry)stack.pop();
				m_listener.objectDiscarded(entry.getObject(), entry.getSequenceNum(), entry.getSize());
			}
		}
		// Updated after the listener calls, so during them getSize() still includes the discarded
		// entries.
		m_size -= sizeOfDiscardables;

		return true;
	}

	public void setConditionListener(BufferConditionListener l)
	{
		m_conditionListener = l;
	}

	public BufferConditionListener getConditionListener()
	{
		return m_conditionListener;
	}

	private final static class Entry
		implements Comparable
	{
		private final long	m_seqNum;		// sequence number assigned to message
		private final Object	m_obj;			// object constituting the message
		private final int		m_size;			// size of the object being buffered

		Entry(long seqNum, Object obj, int size)
		{
			m_obj = obj;
			m_seqNum = seqNum;
			m_size = size;
		}

		final long getSequenceNum()
		{
			return m_seqNum;
		}

		final int getSize()
		{
			return m_size;
		}

		final Object getObject()
		{
			return m_obj;
		}

		// Comparable interface
		public final int compareTo(Object obj)
		{
			// Orders by sequence number only; the object and size play no part in the TreeMap
			// ordering.
			if (m_seqNum < ((Entry)obj).m_seqNum)
			{
				return -1;
			}
			else if (m_seqNum > ((Entry)obj).m_seqNum)
			{
				return 1;
			}
			return 0;
		}
	}
}
