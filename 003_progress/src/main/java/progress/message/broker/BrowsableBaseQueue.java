package progress.message.broker;

import java.io.StringReader;
import java.util.Enumeration;

import progress.message.broker.parser.EvalException;
import progress.message.broker.parser.MessageSelector;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.Selector;
import progress.message.broker.parser.TokenMgrError;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;

/**
 * Base queue supporting multiple browsers, one per clientID, each keeping its
 * own position in the queue and an optional message selector. Browser state is
 * guarded by the queue instance lock, so dequeue updates to browsers are
 * applied atomically with respect to browse requests.
 */
public abstract class BrowsableBaseQueue extends BaseQueue implements IBrowsable
{

	/*
	 * BrowserElement objects (one per clientID) used to remember the browse
	 * position across browse commands issued by the same client.
	 */
	protected LongHashTable<BrowserElement>	m_browsers;

	/*
	 * SelectorElement objects (at most one per clientID) used to remember the
	 * browse MessageSelector across commands issued by the same client.
	 */
	protected LongHashTable<SelectorElement>	m_selectors;

	/*
	 * Reused holder for the element and payload found by browseInternal.
	 */
	protected BrowseResultsContainer	m_theBrowseResultsContainer;

	/*
	 * @param qName
	 *            The name identifying this queue.
	 * @param numPriorities
	 *            The # of priorities that this queue recognises.
	 * @param maxQueueSize
	 *            The maximum queue capacity.
	 * @param bqc
	 *            The queue context of this queue.
	 */
	public BrowsableBaseQueue(String qName, int numPriorities, int maxQueueSize,
			IQueueContext bqc)
	{
		super(qName, numPriorities, maxQueueSize, bqc);
		m_theBrowseResultsContainer = new BrowseResultsContainer();
	}

	/*
	 * creates a new BrowserElement object associating it w/ the clientID given.
	 * If a selector is specified it creates a new SelectorElement object and
	 * stores it in the m_selectors table w/ the clientID being the lookup key.
	 * Updates m_browsers table w/ the newly created BrowserElement object
	 * w/ the clientID being the lookup key.
	 * 
	 * @param clientID The client id the browser is keyed on.
	 * 
	 * @param selectorString The message selector (if any) for the browser.
	 * 
	 * @throws ParseException If a message selector was specified and a problem
	 * occured during parsing.
	 * 
	 * @throws TokenMgrError If a message selector was specified and a problem
	 * occured during parsing.
	 */
	public synchronized boolean openBrowser(long clientID,
			String selectorString) throws ParseException, TokenMgrError
	{

		if(DEBUG)
		{
			this.debug(this + " : creating a browser for cid = " + clientID
					+ ", selector = " + selectorString);
		}

		// create the browsers table, if needed
		if(m_browsers == null)
		{
			m_browsers = new LongHashTable<BrowserElement>();
		}

		MessageSelector ms = null;

		// A selector made only of whitespace counts as no selector, so no SelectorElement is
		// stored and the browser matches every message.
		if(selectorString != null && selectorString.trim().length() > 0)
		{
			StringReader sr = new StringReader(selectorString);
			Selector parser = new Selector(sr);
			// Parsing happens before any table entry is written, so a ParseException or
			// TokenMgrError leaves the browser and selector tables unchanged for this client.
			ms = parser.MessageSelector();

			// create the selector table
			if(m_selectors == null)
			{
				m_selectors = new LongHashTable<SelectorElement>();
			}

			// create the SelectorElement
			SelectorElement se = new SelectorElement(ms, m_numPriorities,
					m_queuePriorityToken, m_qName);

			// store selector element w.in selector table
			m_selectors.put(clientID, se);
		}

		// The new browser starts with no element and not at end, so its first browse starts from
		// the head of the highest non-empty priority.
		BrowserElement be = new BrowserElement(m_numPriorities - 1, ms);

		m_browsers.put(clientID, be);
		return true;
	}

	/*
	 * destroys the BrowserElement object associated w/ the clientID given, and
	 * the SelectorElement object if an entry in the selector table is found
	 * for the given clientID.
	 * 
	 * @param clientID The client id the browser is keyed on.
	 * 
	 * @return boolean indicating whether the browser was found and removed, or
	 * not found.
	 */
	public synchronized boolean closeBrowser(long clientID)
	{
		boolean fnd = false;

		if(m_browsers == null || m_browsers.isEmpty())
		{
			// no browsers to remove
		}
		else
		{
			BrowserElement be = null; // browser

			if(m_browsers.containsKey(clientID))
			{
				// The browser is taken out of the table before recycle clears it, so no other
				// lookup can find a half-cleared browser.
				be = m_browsers.remove(clientID);
				fnd = true;

				if(DEBUG)
				{
					this.debug(this + " : browser for cid = " + clientID
							+ " closed.");
				}

				be.recycle();
			}

			// the browser for clientID may not exist; it may have already
			// been removed upon reaching the end of the queue.

		}

		// If there is an active selector with this clientID, we are destroying
		// it.
		if(m_selectors == null || m_selectors.isEmpty())
		{
			// no selectors to remove
		}
		else
		{
			SelectorElement se = m_selectors.remove(clientID);

			if(se != null)
			{
				se.recycle();
				se = null;
			}
		}

		return fnd;
	}

	/*
	 * Determines whether an open browser exists for the client.
	 * 
	 * @param clientID The client id the browser is keyed on.
	 * 
	 * @return boolean indicating whether the browser was found (true), or not
	 * found (false).
	 */
	public synchronized boolean isBrowserOpen(long clientID)
	{
		if(m_browsers == null || m_browsers.isEmpty())
		{
			return false;
		}

		return m_browsers.containsKey(clientID);
	}

	/*
	 * Browse for the next message for a given client id. Returns a clone of
	 * the next matching message for the clientID browser, or null to denote an
	 * empty/exhausted browser. The browser is removed when browse() returns
	 * null because the end was reached.
	 * 
	 * If no selector was specified when the browser was opened, all messages
	 * match.
	 */
	synchronized public Object browse(long clientID)
	{
		// With an empty queue, null is returned without touching the browser, so an open browser
		// stays open and keeps its position.
		if(m_totalEnqueuedCount == 0)
		{
			return null;
		}

		// we do the hash lookup - we need the messageselector if any
		BrowserElement be = m_browsers.get(clientID);

		// A browser dropped at the end of an earlier browse is recreated from the stored selector,
		// so a later browse starts again from the current head.
		if(be == null)
		{
			MessageSelector ms = null;

			if(m_selectors != null && !m_selectors.isEmpty())
			{
				SelectorElement se = m_selectors.get(clientID);
				if (se != null)
                ms = se.getMessageSelector();
			}

			if(DEBUG)
			{
				this.debug(this + " : browser for cid = " + clientID
						+ " not found...creating one w/ the existing selector = " + ms);
			}

			be = new BrowserElement(m_highestNonEmptyPriority, ms);
			m_browsers.put(clientID, be);
		}

		browseInternal(be);

		Object result;
		QElement elem = m_theBrowseResultsContainer.getElement();
		IMgram pyld = m_theBrowseResultsContainer.getPayload();
		// The container is shared by all browsers, so it is emptied before returning and never
		// holds an element between calls.
		m_theBrowseResultsContainer.reset();

		if(elem == null)
		{
			// end reached: the browser is no longer needed

			be = m_browsers.remove(clientID);

			if(be != null)
			{
				be.recycle();
			}

			result = null;
		}
		else
		{
			result = pyld;

			try
			{
				// If cloning is not supported the original payload is returned, not null.
				result = pyld.protectedClone();
			}
			catch(CloneNotSupportedException e)
			{
				if(this.DEBUG)
				{
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/*
	 * Advances the browser to the next matching element and stores the
	 * element and its payload in m_theBrowseResultsContainer, which is left
	 * empty if the end of the queue was reached.
	 * 
	 * @param be BrowserElement representing the current position of the
	 * browse.
	 */
	synchronized private void browseInternal(BrowserElement be)
	{
		m_theBrowseResultsContainer.reset();

		QElement elem = be.getElement();

		if(elem == null)
		{
			if(be.getAtEnd())
			{
				// the browser has already reached the end of the queue
				return;
			}

			// first access: start after the highest non-empty priority token
			elem = m_queuePriorityToken[m_highestNonEmptyPriority + 1];
			elem = elem.getNext();
		}

		// When browsed is false the remembered element itself is offered again, as after a dequeue
		// that moved the browser forward.
		if(be.getBrowsed())
		{
			// the remembered element has already been returned,
			// go to the next element
			elem = elem.getNext();
		}

		boolean match = false;

		// Evaluate the message selector if any
		MessageSelector ms = be.getMessageSelector();

		IMgram m = null;

		while(!match)
		{
			// Priority tokens are only markers in the list and are never returned.
			while(elem != null && (elem instanceof QToken))
			{
				elem = elem.getNext();
			}

			if(elem == null)
			{// end of list
				be.setAtEnd();
				break;
			}

			m = retrieve(elem);

			try
			{
				if(ms != null)
				{
					match = ms.match(m);
				}
				else
				{
					match = true;
				}
			}
			catch(EvalException ex)
			{
				// A message the selector cannot evaluate is skipped rather than stopping the
				// browse.
				match = false; // evaluation failure counts as no match
			}

			if(!match)
			{
				// skip this one
				elem = elem.getNext();
			}
			else
			{
				break;
			}
		} // while (!match)

		if(elem != null)
		{
			// The browser is left on the returned element with browsed set, so the next call
			// starts after it.
			be.update(elem, elem.getPriority(), true);
			m_theBrowseResultsContainer.set(elem, m);
		}
	}

	/*
	 * Returns the payload of the element. Subclasses holding savable elements
	 * must override this to retrieve the payload from the db.
	 */
	protected IMgram retrieve(QElement elem)
	{

		// Savable elements may not hold their payload in memory, so the base class refuses rather
		// than return a possibly missing payload.
		if(elem instanceof SavableQElement)
		{
			throw new EAssertFailure(
					this.getClass().getName()
							+ " must override progress.message.broker.BrowsableBaseQueue#retrieve(progress.message.broker.QElement) to retrieve payload from the db.");
		}

		return (IMgram) elem.getPayload();
	}

	/*
	 * Moves browsers whose current position is the element being dequeued to
	 * the next non-token element, or, if there is none, to the closest
	 * previous non-token element (marked as browsed). If no substitute exists,
	 * the browser is reset when the queue is empty, otherwise marked at end.
	 * 
	 * @param elem QElement being dequeued.
	 */
	synchronized protected void updateBrowsersOnDequeue(QElement elem)
	{

		if(elem == null)
		{
			return;
		}

		if(m_browsers == null || m_browsers.isEmpty())
		{
			return;
		}

		// Both priority and element must match, since a browser remembers the pair as its
		// position.
		int prio = elem.getPriority();

		QElement substitute = elem.getNext();
		boolean browsed = false;

		// A following element is preferred and given browsed false, so it is returned next instead
		// of skipped.
		while(substitute != null && (substitute instanceof QToken))
		{
			substitute = substitute.getNext();
		}
		if(substitute == null)
		{
			// nothing after the element, look for a valid
			// element before it
			substitute = elem.getPrevious();
			while(substitute != null)
			{
				if(!(substitute instanceof QToken))
				{
					// this element comes before the dequeued one,
					// so the browser must continue after it
					browsed = true;
					break;
				}
				substitute = substitute.getPrevious();
			}
		}

		Enumeration enumeration = m_browsers.elements();
		BrowserElement be = null;
		while(enumeration.hasMoreElements())
		{
			be = (BrowserElement) enumeration.nextElement();

			if(be.getCurrentPriority() == prio && be.getElement() == elem)
			{
				// the browser is pointing to the same
				// element in the queue

				if(substitute != null)
				{
					be.update(substitute, substitute.getPriority(), browsed);
				}
				else
				{
					// Once the queue is empty, a browser not yet at end restarts from the top
					// priority, so messages enqueued later can still be browsed.
					if(m_totalEnqueuedCount == 0 && !be.getAtEnd())
					{
						be.update(null, m_numPriorities - 1, false);
					}
					else
					{
						be.setAtEnd();
					}
				}
			}
		}
	}

	/**
	 * Holds the element and payload found by a browse.
	 */
	class BrowseResultsContainer
	{
		public QElement	m_elem;	// the actual element

		public IMgram	m_payload;	// the actual payload

		public BrowseResultsContainer()
		{
			m_elem = null;
			m_payload = null;
		}

		public void reset()
		{
			m_elem = null;
			m_payload = null;
		}

		public void set(QElement elem, IMgram obj)
		{
			m_elem = elem;
			m_payload = obj;
		}

		public QElement getElement()
		{
			return m_elem;
		}

		public IMgram getPayload()
		{
			return m_payload;
		}
	}

}
