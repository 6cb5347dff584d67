package progress.message.broker;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.broker.parser.EvalException;
import progress.message.broker.parser.MessageSelector;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.Selector;
import progress.message.broker.parser.TokenMgrError;
import progress.message.msg.IMgram;
import progress.message.util.LongHashTable;
import progress.message.util.server.LongVector;

/**
 * Queue for temporary destinations with per-receiver selectors, expiration of messages and a pool
 * of reused elements.
 */
public class TemporaryQueue extends BrowsableBaseQueue
implements IExpirable, IReceivable, IRecycler, ISelectable {
	LongVector m_receivers;
	LongHashTable m_browsers;
	LongHashTable m_selectors;

	Vector m_recycledQElements;
	/**
	 * Upper bound on pooled elements; extra recycled elements are left for the garbage collector.
	 */
	long m_maxRecycledQElementCount = 50;

	ISizeChangeListener m_sizeChangeListener;

	static final int s_TEMPORARY_QUEUE_ELEMENT_TYPE_CODE = 1;

	public TemporaryQueue(String name, int priorities, int maxMsgCount, 
			IQueueContext queueContext, Hashtable cprops) {
		super(name, priorities, maxMsgCount, queueContext);
		m_recycledQElements = new Vector();
		
	}

	void setSizeChangeListener(ISizeChangeListener listener) {
		m_sizeChangeListener = listener;
	}

	/**
	 * enqueues a message (as a IMgram) on the TemporaryQueue with a time-to-expiration
	 * in milliseconds. This function is called when the message is sent directly
	 * from a sender (not via a non-durable persistence or DRQ).
	 * @param mi -  a MgramInternal which extends Mgram and implements IMgram
	 */
	public synchronized void enqueue(IMgram mi) {
		// A null message only wakes waiters; nothing is enqueued.
		if (mi == null) {
			notifyAll();
			return;
		}
		long tracking = mi.getGuarenteedTrackingNum();
		int prio = mi.getPriority();
		long len = mi.getEnqueuedSize();
		long tte_ = mi.getTTE();
		// Takes a pooled element when one is free, otherwise allocates.
		TemporaryQElement elem = (TemporaryQElement)reuse(s_TEMPORARY_QUEUE_ELEMENT_TYPE_CODE);

		if (elem != null) {
			elem.repopulate(mi, tracking, prio, len, tte_);
		} else {
			elem = new TemporaryQElement(mi, tracking, prio, len, tte_);
		}

		// this is here and not above before enqueuing because
		// in the off change the $ENQUEUE_TIME property is
		// set on $DEAD_MESSAGE_QUEUE, it needs to the time
		// the message was enqueued on this or some other queue.
		//
		mi.getBrokerHandle().setPtpEnqueueTime(0);
		elem.setEnqueueTime(System.currentTimeMillis());

		//
		// copy the queue name (which could have $TEMP$ translated)
		mi.getBrokerHandle().setLocalQueueName(m_qName);

		super.enqueue(elem, prio, len);

		// Selector cursors must learn of the new element after it is linked into the queue.
		updateSelectorsOnEnqueue(elem);
		
        notifySizeChange();
        notifyAll();
	}
	

	/**
	 * enqueues a message (as a IMgram) on the TemporaryQueue with a time-to-expiration
	 * in milliseconds. This function is called when the message is sent via
	 * a non-durable persistence or DRQ. It's called with preserveRedelivery = true
	 * to not reset the delivery flag in the Mgram container.
	 * @param mi -  a MgramInternal which extends Mgram and implements IMgram
	 */
	public synchronized void reenqueue(IMgram mi, boolean preserveRedelivery) {
		if (mi == null) {
			notifyAll();
			return;
		}
		long tracking = mi.getGuarenteedTrackingNum();
		int prio = mi.getPriority();
		long len = mi.getEnqueuedSize();
		long tte_ = mi.getTTE();

		TemporaryQElement elem = (TemporaryQElement)reuse(s_TEMPORARY_QUEUE_ELEMENT_TYPE_CODE);
		if (elem != null) {
			elem.repopulate(mi, tracking, prio, len, tte_);
		} else {
			elem = new TemporaryQElement(mi, tracking, prio, len, tte_);
		}

		// if the $ENQUEUE_TIME property is not defined on the message
		// container this will be the same time that's been set
		// already. otherwise it'll be the time the message was
		// originally received on this broker and it'll be 0
		// on all other brokers where it gets to be enqueued due
		// to broker redirection or rebalancing.
		//
		long tm = mi.getBrokerHandle().getPtpEnqueueTime();
		// A carried enqueue time is kept once and then cleared; otherwise the element gets the
		// current time.
		if(tm > 0) {
			elem.setEnqueueTime(tm);

		// reset the property in the mgram so it's not propagated
		// to the container on any of the DQ's
		//
			mi.getBrokerHandle().setPtpEnqueueTime(0);
		}
		else
			elem.setEnqueueTime(System.currentTimeMillis());

		// Selector cursors are updated only after the element is linked in.
		super.reenqueue(elem, prio, len, preserveRedelivery);

		updateSelectorsOnReenqueue(elem);

        notifySizeChange();
        notifyAll();
	}

	@Override
	public synchronized Object dequeue(int priority) {
		QElement elem = null;
		// Expired elements at the head are removed and handed to the cleanup thread until a live
		// one or none is found.
		while ((elem = (QElement)super.dequeue(priority)) != null && hasMsgExpired(elem)) {
			updateSelectorsOnDequeue(elem);
			updateBrowsersOnDequeue(elem);

			//Cleanup thread will be used to drain expired messages.
			m_bqc.getAgentQueueProcessor().getCleanupThread().addExpiredMsg((IMgram)elem.getPayload());
			recycle(elem, s_TEMPORARY_QUEUE_ELEMENT_TYPE_CODE);
			// The element was just recycled, so it must not reach onDequeue.
			elem = null; // do not process a recycled item
		}
		return onDequeue(elem);
	}

	@Override
	public synchronized Object dequeue() {
		// Empty queue returns null; the highest non-empty priority is not valid then.
		if (m_totalEnqueuedCount == 0) {
			notifyAll();
			return null;
		}
		return dequeue(m_highestNonEmptyPriority);
	}

	/**
	 * dequeues a message from this TemporaryQueue if it matches
	 * the trackingNumber passed in. This is the major difference
	 * between a BaseQueue.dequeueByTrackingNum() and the TemporaryQueue.
	 * The dequeueByTrackingNum(Long, SelectionCriteria) invokes the
	 * match(tracking) method in SelectionCriteria to verify the tracking
	 * number of the dequeued message.
	 */
	public synchronized Object dequeueByTrackingNum(long trackingNum) {
		// Takes the element with this tracking number; no selector is checked here.
		TemporaryQElement elem = (TemporaryQElement)super.dequeue(trackingNum);
		if (elem == null) {
			notifyAll();
			return null;
		}
		return onDequeue(elem);
	}

	@Override
	public synchronized Object dequeue(long receiverID) {
		if (m_totalEnqueuedCount == 0) {
			notifyAll();
			return null;
		}
		// If there are no selectors for
		// this queue then just dequeue as normal.
		if (m_selectors == null) return dequeue();

		SelectorElement se = (SelectorElement)m_selectors.get(receiverID);
		// If there is no selector for the receiver
		// on this queue.
		if (se == null) return dequeue();

		QElement elem = (QElement)select(se);
		// The selected element is unlinked only when a match was found.
		if (elem != null) super.dequeue(elem);
		return onDequeue(elem);
	}

	public synchronized Object dequeueWait() throws InterruptedException {
		while (m_totalEnqueuedCount == 0) {
			wait();
		}
		return dequeue();
	}

	/**
	 * Waits on the queue count for plain receivers and on the cursor end for selector receivers,
	 * and loops because a selected dequeue can still return null.
	 */
	public synchronized Object dequeueWait(long receiverID) throws InterruptedException {
		Object obj = null;
		SelectorElement se = null;
		if (m_selectors != null) se = (SelectorElement)m_selectors.get(receiverID);
		while (obj == null) {
			if (m_selectors == null || se == null) {
				while (m_totalEnqueuedCount == 0) {
					wait();
				}
			}
			else {
				while(se.getAtEnd()) {
					wait();
				}
			}
			obj = dequeue(receiverID);
		}
		return obj;
	}

	@Override
	public synchronized void clear() throws InterruptedException {
		// Nothing to remove if the queue is empty. Priority tokens
		// (QTokens) are skipped and stay on the queue.
		if(m_totalEnqueuedCount == 0) {
			return;
		}

		AgentQueueMsgTracker qct = null;
		// Walks the list from the token above the highest non-empty priority; each token passed
		// drops the priority by one.
		QElement elem = m_queuePriorityToken[m_highestNonEmptyPriority+1].m_next;
		int prio = m_highestNonEmptyPriority;
		QElement prevElem = null;
		QElement nextElem = null;
		boolean lastElem = false;
		while (elem != null) {
			if (elem instanceof QToken) {
				prio--;
				elem = elem.getNext();
				continue;
			}

			// The tracker is told whether this is the last element in the queue.
			lastElem = (m_totalEnqueuedCount == 1);
			qct = AgentQueueMsgTracker.getTracker(elem.getTracking());
			if (qct != null) {
				qct.canceled(lastElem);
			}
			prevElem = elem.getPrevious();
			nextElem = elem.getNext();

			prevElem.setNext(nextElem);
			nextElem.setPrevious(prevElem);

			recycle(elem, s_TEMPORARY_QUEUE_ELEMENT_TYPE_CODE);
			elem = nextElem;

			m_elementsEnqueuedCount[prio]--;
			m_totalEnqueuedCount--;
		} // while (elem not NULL)

		// Counters and size are reset outright after the walk.
		m_totalEnqueuedCount = 0;
		setCurrentEnqueuedSize(0);

		for (int i = 0; i < m_numPriorities; i++) {
			m_elementsEnqueuedCount[i] = 0;
		}

		m_highestNonEmptyPriority = -1;

		// Reset all the receivers which are on this queue.
		if (m_selectors != null) {
			Enumeration enumeration = m_selectors.elements();
			SelectorElement se = null;
			while(enumeration.hasMoreElements()) {
				se = (SelectorElement)enumeration.nextElement();
				if (se!=null) se.resetCursor();
			}
		}
		// Reset all the browsers which are on this queue.
		if (m_browsers != null) {
			Enumeration enumeration = m_browsers.elements();
			BrowserElement be = null;
			while(enumeration.hasMoreElements()) {
				be = (BrowserElement)enumeration.nextElement();
				if (be != null) {
					be.resetOnClear();
				}
			}
		}
        
        notifySpaceAvailable();
		notifySizeChange();
		notifyAll();
	}

	@Override
	public synchronized void unreserve(int size) {
		super.unreserve(size);
        notifySpaceAvailable();
	}

	@Override
    synchronized void notifySpaceAvailable() {
		long available = getCurrentAvailableSize();
		
		long min_notifysize;

		// The configured notify size is used only when it fits inside the queue's maximum size.
		if (Config.FLOW_CONTROL_NOTIFY_SIZE <= m_maxQueueSize)
		  min_notifysize = Config.FLOW_CONTROL_NOTIFY_SIZE;
		else
		  min_notifysize = Config.FLOW_CONTROL_DEFAULT_NOTIFY_SIZE;

		// Flow control is notified only when at least the minimum amount of space is free.
		if(available > 0 && available >= min_notifysize)
			m_bqc.getFlowControlManager().onSpaceAvailable(this.getQueueAddress(), available);
	}
	
	/**
	 * Checks whether the enqueued message has expired.
	 * @return true if the element has a time-to-expiration that has been reached
	 */
	@Override
	public boolean hasMsgExpired(QElement elem) {
		TemporaryQElement telem = (TemporaryQElement)elem;
		long tte = telem.getTTE();
		// A zero expiration time means the message never expires.
		if (tte == 0) return false;

		if (System.currentTimeMillis() >= (telem.getTTE())) return true;

		return false;
	}

	/**
	 * Removes all expired messages from the queue.
	 */
	@Override
	public synchronized void checkForExpiredMsgs() {
		if (m_totalEnqueuedCount == 0) {
			notifyAll();
			return;
		}
		// Next is read before any removal, so unlinking the current element does not break the
		// walk.
		QElement next = m_queuePriorityToken[m_highestNonEmptyPriority+1].getNext();
		while (next != null) {
			if (next instanceof QToken) {
				next = next.getNext();
				continue;
			}
			TemporaryQElement elem = (TemporaryQElement)next;
			next = elem.getNext();
			// check if the message has expired.
			if (hasMsgExpired(elem)) {
				dequeueExpiredMsg(elem);
			}
		}
		notifySpaceAvailable();
		notifySizeChange();
		notifyAll();
	} // checkForExpiredMsgs

	/**
	 * Dequeues the expired message and passes it on to the cleanup thread.
	 * @param elem
	 */
	private void dequeueExpiredMsg(TemporaryQElement elem) {
		// Unlink first, then fix cursors, hand the message off and finally recycle the element.
		super.dequeue(elem); //Removal of the element from the queue
		updateSelectorsOnDequeue(elem);
		updateBrowsersOnDequeue(elem);
		m_bqc.getAgentQueueProcessor().getCleanupThread().addExpiredMsg((IMgram)elem.getPayload());
		recycle(elem, s_TEMPORARY_QUEUE_ELEMENT_TYPE_CODE);
	}

	/**
	 * Registers the receiver and, if a selector is given, parses it
	 * and keeps a selector cursor for the receiver.
	 */
	@Override
	public synchronized boolean openLocalJMSReceiver(long recvID, String selector_txt)
		throws ParseException, TokenMgrError {
		// Register the receiver if it isn't known yet.
		if (m_receivers == null) m_receivers = new LongVector();
		// A receiver is registered once even if opened again.
		if (!m_receivers.contains(recvID)) m_receivers.addElement(recvID);

		if (selector_txt == null) return true;

		MessageSelector ms = null;
		StringReader sr = new StringReader(selector_txt);
		Selector p = new Selector(sr);
		ms = p.MessageSelector();

		// A selector that parses to nothing rejects the open, though the receiver stays
		// registered.
		if (ms == null) return false;

		// If there is no selectors table for this queue
		// then create one.
		if (m_selectors == null)
			m_selectors = new LongHashTable();

		// The cursor starts over the queue's priority tokens as they are now.
		SelectorElement se = new SelectorElement(ms, m_numPriorities, m_queuePriorityToken, m_qName);
		m_selectors.put(recvID, se);
		return true;
	} // openLocalJMSReceiver

	@Override
	public synchronized void closeLocalJMSReceiver(long recvID) {
		if ((m_receivers != null) && !m_receivers.isEmpty()) m_receivers.removeElement(recvID);

		if ((m_selectors != null) && !m_selectors.isEmpty()) {
			SelectorElement se = (SelectorElement)m_selectors.remove(recvID);
			// The selector element is recycled once it is taken out of the table.
			if (se!=null) { se.recycle(); se = null; }
		}
	}

	@Override
	public synchronized boolean isLocalJMSReceiverOpen(long recvID) {
		if (m_receivers != null && !m_receivers.isEmpty()) {
			return m_receivers.contains(recvID);
		}
		return false;
	}

	@Override
	public synchronized int getLocalJMSReceiverCount() {
		if (m_receivers == null) return 0;
		return m_receivers.size();
	}

	@Override
	public synchronized void recycle(Object obj, int typeCode) {
		switch (typeCode) {
			case s_TEMPORARY_QUEUE_ELEMENT_TYPE_CODE:
				((TemporaryQElement)obj).recycle();
				// keep the element for reuse, up to the pool limit
				if (m_recycledQElements.size() < m_maxRecycledQElementCount)
					m_recycledQElements.add(obj);
				break;
		}
	}

	@Override
	public synchronized Object reuse(int typeCode) {
		Object obj = null;
		switch (typeCode) {
			case s_TEMPORARY_QUEUE_ELEMENT_TYPE_CODE:
				if (!m_recycledQElements.isEmpty()) {
					obj = m_recycledQElements.firstElement();
					m_recycledQElements.removeElement(obj);
				}
				break;
		}
		return obj;
    }

	/**
	 * Returns the next element that matches the MessageSelector,
	 * removing expired elements found on the way.
	 */
	@Override
	public synchronized Object select(SelectorElement se) {
		// A cursor already at the end means nothing left can match.
		if (se.getAtEnd()) return null;
		MessageSelector ms = se.getMessageSelector();
		boolean match = false;
		QElement qe = null;
		IMgram m = null;

		int priority = se.getSearchPriority();
		// Searches from the cursor's priority downward until a match or priority falls below 0.
		while (!match && priority >= 0) {
			qe = se.getCursorElement(priority);
			// Skip priority tokens.
			if (qe instanceof QToken) {
				priority--;
				se.setSearchPriority(priority);
				continue;
			}

			if (hasMsgExpired(qe)) {
				// Removing an expired element moves the cursor, so the search priority is read
				// again.
				dequeueExpiredMsg((TemporaryQElement)qe);
				priority = se.getSearchPriority();
				continue;
			}

			m = (IMgram)qe.getPayload();
			// A selector evaluation error counts as no match.
			try { match = ms.match(m); }
			catch (EvalException evale) {
                // treated as no match
			}

			if (!match) {
				se.incrementCursor(priority);
				priority = se.getSearchPriority();
			}
		}
		return match ? (Object)qe : null;
	}

	/**
	 * Update all the valid cursors with this new enqueued message element.
	 * @param elem
	 */
	private void updateSelectorsOnEnqueue(QElement elem) {
		if ((m_selectors != null) && !m_selectors.isEmpty()) {
			Enumeration sie = m_selectors.elements();
			SelectorElement se = null;
			while(sie.hasMoreElements()) {
				se = (SelectorElement)sie.nextElement();
				se.updateCursorOnEnqueue(elem);
			}
		}
	}

	private synchronized void updateSelectorsOnReenqueue(QElement elem) {
		if ((m_selectors != null) && !m_selectors.isEmpty()){
			Enumeration enumeration = m_selectors.elements();
			SelectorElement se = null;
			while(enumeration.hasMoreElements()) {
				se = (SelectorElement)enumeration.nextElement();
				se.updateCursorOnReenqueue(elem);
			}
		}
	}

	private synchronized void updateSelectorsOnDequeue(QElement elem) {
		if (elem == null) return;
		if ((m_selectors != null) && !m_selectors.isEmpty()) {
			Enumeration enumeration = m_selectors.elements();
			SelectorElement se = null;
			while(enumeration.hasMoreElements()) {
				se = (SelectorElement)enumeration.nextElement();
				se.updateCursorOnDequeue(elem);
			}
		}
	}

	private void notifySizeChange() {
		ISizeChangeListener listener = m_sizeChangeListener;
		if (listener != null) listener.onSizeChange();
	}
	private synchronized Object onDequeue(QElement elem) {
		IMgram im = null;
		if (elem != null) {
			updateSelectorsOnDequeue(elem);
			updateBrowsersOnDequeue(elem);

			byte reenqueues = elem.getReenqueueCount();
			im = (IMgram)elem.getPayload();
			// A reenqueued message is flagged as a successor and carries its count.
			if (reenqueues > 0) {
				im.setSuccessor(true);
				im.setReenqueueCount(reenqueues);
			}
			// The element's enqueue time goes back on the message before the element is recycled.
			im.getBrokerHandle().setPtpEnqueueTime(elem.getEnqueueTime());
			recycle(elem, s_TEMPORARY_QUEUE_ELEMENT_TYPE_CODE);
		}
        // Notifications run even when nothing was dequeued.
        notifySpaceAvailable();
		notifySizeChange();
		notifyAll();
		return im;
	}
}
