package progress.message.broker;

import progress.message.broker.parser.MessageSelector;

/**
 * This class is used within queue objects to associate a clientID with the
 * last read position in that queue (prio and element tuple), the browser's end
 * of queue flag and the browser's MessageSelector.
 */
class BrowserElement
{
	/*
	 * priority of current element
	 */
	public int				m_prio;

	/*
	 * current element in queue
	 */
	public QElement			m_elem;

	/*
	 * indicates whether the current element has already been returned. At the
	 * next browse, this flag decides whether we start at the element AFTER the
	 * one we remember, or at the remembered element itself.
	 */
	public boolean			m_browsed;

	/*
	 * MessageSelector the caller may pass when opening a browser.
	 */
	public MessageSelector	m_msgSelector;

	/*
	 * has the browser reached the end of the queue?
	 */
	public boolean			m_atEnd;

	/*
	 * Creates a browser starting at the given priority, without a selector.
	 */
	public BrowserElement(int prio)
	{
		this(prio, null);
	}

	/*
	 * Creates a browser starting at the given priority, with the given
	 * selector.
	 */
	public BrowserElement(int prio, MessageSelector ms)
	{
		m_prio = prio;
		m_msgSelector = ms;
	}

	/*
	 * Updates position for this browser
	 */
	public void update(QElement elem, int prio, boolean browsed)
	{
		m_prio = prio;
		m_elem = elem;
		m_browsed = browsed;
	}

	/*
	 * Retrieves the priority the browser is currently on (across browse
	 * commands)
	 */
	public int getCurrentPriority()
	{
		return m_prio;
	}

	/*
	 * Sets the priority the browser is currently on (across browse commands)
	 */
	public void setCurrentPriority(int prio)
	{
		m_prio = prio;
	}

	/*
	 * Retrieves the current element the browser is pointing to (across browse
	 * commands)
	 */
	public QElement getElement()
	{
		return m_elem;
	}

	/**
	 * Sets the current element the browser is pointing to.
	 */
	public void setElement(QElement elem)
	{
		m_elem = elem;
	}
	
	/*
	 * Retrieves the flag which indicates whether browsing continues at the
	 * element AFTER the one we point to.
	 */
	public boolean getBrowsed()
	{
		return m_browsed;
	}

	/*
	 * Sets the flag which indicates whether browsing continues at the element
	 * AFTER the one we point to.
	 */
	public void setBrowsed(boolean browsed)
	{
		m_browsed = browsed;
	}

	/**
	 * Retrieves the MessageSelector the browser is currently evaluating upon
	 * browsing for the next retrievable element in the queue.
	 * 
	 * @return MessageSelector being evaluated (or null if no selector was
	 *         selected).
	 */
	public MessageSelector getMessageSelector()
	{
		return m_msgSelector;
	}

	/**
	 * Sets the MessageSelector the browser is to evaluate upon browsing for the
	 * next retrievable element in the queue.
	 * 
	 * @param ms
	 *            new MessageSelector (or null if no selector is to be selected).
	 */
	public void setMessageSelector(MessageSelector ms)
	{
		m_msgSelector = ms;
	}

	/*
	 * Has the browser reached the end of the queue?
	 */
	public boolean getAtEnd()
	{
		return m_atEnd;
	}

	/*
	 * Marks the browser as at the end of the queue. Cleans up internal
	 * references of the current element, the last priority and the browsed
	 * flag.
	 */
	public void setAtEnd()
	{
		m_atEnd = true;
		m_elem = null;
		m_browsed = false;
		// Priority 0 is only a cleared value here; an at-end browser is never read for position.
		m_prio = 0;
	}

	/*
	 * recycles BrowserElement object (including current element reference)
	 */
	public void recycle()
	{
		m_prio = 0;
		m_elem = null;
		m_browsed = false;
		m_msgSelector = null;
		m_atEnd = false;
	}

	/*
	 * resets the position, the browsed flag and the end flag, keeping the
	 * selector.
	 */
	public void resetOnClear()
	{
		m_prio = 0;
		m_elem = null;
		m_browsed = false;
		m_atEnd = false;
	}

}
