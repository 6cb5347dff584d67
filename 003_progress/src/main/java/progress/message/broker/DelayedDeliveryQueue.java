/*
 * Holds broker messages in a priority-ordered linked queue of SavableQElement nodes. Once the
 * queued bytes pass a threshold, it hands the payloads of later elements to the queue message
 * saver, and it fetches them back through retrieve when they are dequeued, selected, expired or
 * moved. Most methods are synchronized on the queue and end with notifyAll so that threads blocked
 * in dequeueWait recheck their condition. Enqueue paths build or reuse an element, link it through
 * the base queue and advance selector cursors. Dequeue paths unlink the element, get its message
 * back, cancel any pending save, update selector and browser cursors, recycle the element and may
 * tell flow control that space has freed; restore rebuilds the queue from saved elements.
 */
package progress.message.broker;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import progress.message.broker.parser.EvalException;
import progress.message.broker.parser.MessageSelector;
import progress.message.msg.IMgram;
import progress.message.util.EDuplicateKey;
import progress.message.util.LongHashTable;
import progress.message.util.server.LongVector;

/**
* A queue to hold messages for delayed delivery.
*/

public final class DelayedDeliveryQueue
	extends
		BrowsableBaseQueue
	implements
		IRecycler,
		ISavable,
		ISelectable,
		IExpirable {

	/**
	* Receiver ids.
	*/
	LongVector m_receivers;
	
	/**
	* Hashtable containing browsers.
	*/
	LongHashTable m_browsers;
	
	/**
	* Hashtable containing selectors.
	*/
	LongHashTable m_selectors;
	
	/**
	 * Byte size past which enqueue starts moving payloads to the saver; it starts at
	 * s_DFLT_SAVE_THRESHOLD and the setters keep it non-negative.
	 */
	long m_saveThreshold;
	/**
	 * Pool of reset elements that reuse hands out; recycle adds to it only while it holds fewer
	 * than m_maxRecycledQElementCount (50).
	 */
	Vector m_recycledQElements;
	long m_maxRecycledQElementCount;
	BrowseResultsContainer m_theBrowseResultsContainer;
	
	/**
	 * Fetched once per queue; clear logs QueueMsgAckedEvt events through it.
	 */
	LogManager m_logMgr = AgentRegistrar.getAgentRegistrar().getLogManager();
	/**
	 * 1572864 bytes is 1.5 * 1048576.
	 */
	static final long s_DFLT_SAVE_THRESHOLD = 1572864L;
	static final long s_DFLT_MAX_QUEUE_SIZE = 1048576L;
	/**
	 * The only type code that recycle and reuse act on; they ignore any other code.
	 */
	static final int s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE = 1;
	
	/**
	 * m_maxQueueSize is assigned s_DFLT_MAX_QUEUE_SIZE after the super constructor has run with
	 * maxQueueSize.
	 */
	public DelayedDeliveryQueue(String qName, int numPriorities, int maxQueueSize, ISavableQueueContext sqc, Hashtable env) {
		super(qName, numPriorities, maxQueueSize, sqc);
		m_saveThreshold = s_DFLT_SAVE_THRESHOLD;
		m_maxQueueSize = s_DFLT_MAX_QUEUE_SIZE;
		m_maxRecycledQElementCount = 50;
		m_recycledQElements = new Vector();
		m_theBrowseResultsContainer = new BrowseResultsContainer();
	}

	/**
	 * A null message is ignored without waking waiters.
	 */
	public synchronized void enqueue(IMgram m) {
		if (m == null) {
			return;
		}
		
		long tracking = m.getGuarenteedTrackingNum();
		int prio = m.getPriority();
		long len = m.getEnqueuedSize();
		long tte = m.getTTE();
		
		SavableQElement elem = null;
		// reuse returns null when the pool is empty, so a fresh element is built instead.
		if ((elem = (SavableQElement)reuse(s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE)) != null) {
			elem.repopulate(m, tracking, prio, len, tte);
		} else {
			elem = new SavableQElement(m, tracking, prio, len, tte);
		}
		
		//clear the enqueue time in the broker handle and set the current time on the 
		//queue element
		m.getBrokerHandle().setPtpEnqueueTime(0);
		// The enqueue time lives on the element, and the handle's PTP enqueue time is zeroed;
		// reenqueue treats a nonzero handle time as an earlier time to keep.
		elem.setEnqueueTime(System.currentTimeMillis());
		m.getBrokerHandle().setLocalQueueName(m_qName);
		super.enqueue(elem, prio, len);		
		updateSelectorsOnEnqueue(elem);
		
		// save scans the whole queue, not just this element. Example with the default 1572864
		// threshold and three 1048576-byte messages: the first fits (running 1048576), the second
		// would reach 2097152 >= threshold, so the second and third go to the saver.
		if (getCurrentEnqueuedSize() > m_saveThreshold) {
			save(elem);
		}
		notifyAll();
	}
	
	/**
	 * Unlike enqueue, this keeps an earlier enqueue time if the broker handle carries one, and it
	 * never triggers save.
	 */
	public synchronized void reenqueue(IMgram m, boolean preserveRedelivery) {
		if (m == null) {
			return;
		}
	
		long tracking = m.getGuarenteedTrackingNum();
		int prio = m.getPriority();
		long len = m.getEnqueuedSize();
		long tte = m.getTTE();
		SavableQElement elem = null;
		
		if ((elem = (SavableQElement)reuse(s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE)) != null) {
			elem.repopulate(m, tracking, prio, len, tte);
		} else {
			elem = new SavableQElement(m, tracking, prio, len, tte);
		}
		
		long tm = m.getBrokerHandle().getPtpEnqueueTime();
		// A positive handle time is used once and then cleared, so a later reenqueue stamps the
		// current time.
		if (tm > 0) {
			elem.setEnqueueTime(tm);
			m.getBrokerHandle().setPtpEnqueueTime(0);
		} else {
			elem.setEnqueueTime(System.currentTimeMillis());
		}
		
		super.reenqueue(elem, prio, len, preserveRedelivery);
		
		
		updateSelectorsOnReenqueue(elem);

		notifyAll();
	}

	/**
	 * Order matters: retrieve fetches a saved payload before cancelPendingSave can put it back
	 * into the element, and cursors and the reenqueue count are read before recycle can reset the
	 * element.
	 */
	public synchronized Object dequeue(int prio) {
		QElement elem = (QElement)super.dequeue(prio);
		// An empty priority still wakes waiters before returning null.
		if (elem == null) {
			notifyAll();
			return null;
		}
				
		IMgram payload = retrieve(elem);
		cancelPendingSave(elem, payload);
		updateSelectorsOnDequeue(elem);
		updateBrowsersOnDequeue(elem);
		byte reenqueues = elem.getReenqueueCount();
		
		recycle(elem, s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
		if (payload != null) {
			// A reenqueued message is marked as successor and carries its reenqueue count to the
			// receiver.
			if (reenqueues > 0) {
				payload.setSuccessor(true);
				payload.setReenqueueCount(reenqueues);
			}
			// Space freed by the dequeue may let flow control resume senders.
			notifySpaceAvailable();
		}
		notifyAll();
		return payload;
	}
	
	/**
	 * Picks the highest non-empty priority; with nothing queued it returns null instead of
	 * indexing with -1.
	 */
	public synchronized Object dequeue() {
		if (m_totalEnqueuedCount == 0) {
			notifyAll();
			return null;
		}
		return dequeue(m_highestNonEmptyPriority);
	}


	/**
	 * Same steps as dequeue(int), but the base queue finds the element by its guaranteed tracking
	 * number.
	 */
	public synchronized Object dequeueByTrackingNum(long tracking) {
		SavableQElement elem = (SavableQElement)super.dequeue(tracking);
				
		if (elem == null) {
			notifyAll();
			return null;
		}
		
		IMgram payload = retrieve(elem);
		cancelPendingSave(elem, payload);
		updateSelectorsOnDequeue(elem);
		updateBrowsersOnDequeue(elem);
		byte reenqueues = elem.getReenqueueCount();
		
		recycle(elem, s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
		if (payload != null) {
			if (reenqueues > 0) {
				payload.setSuccessor(true);
				payload.setReenqueueCount(reenqueues);
			}
			notifySpaceAvailable();
		}
		notifyAll();
		return payload;
	}

	/**
	 * A receiver without a registered selector gets the plain highest-priority message.
	 */
	public synchronized Object dequeue(long receiverID) {
		if (m_totalEnqueuedCount == 0) {
			notifyAll();
			return null;
		}
		if (m_selectors == null) {
			return dequeue();
		}
		SelectorElement se = (SelectorElement)m_selectors.get(receiverID);
		if (se == null) {
			return dequeue();
		}
		// select returns a matching element that is still linked and has already been through
		// cancelPendingSave, so the payload is read from the element instead of through retrieve.
		QElement elem = (QElement)select(se);
		if (elem == null) {
			notifyAll();
			return null;
		}
		IMgram payload = (IMgram)elem.getPayload();
		long tracking = elem.getTracking();
		// Unlinks the selected element by its tracking number.
		super.dequeue(tracking);
		updateSelectorsOnDequeue(elem);
		updateBrowsersOnDequeue(elem);
		byte reenqueues = elem.getReenqueueCount();
		recycle(elem, s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
		if (payload != null) {
			if (reenqueues > 0) {
				payload.setSuccessor(true);
				payload.setReenqueueCount(reenqueues);
			}
			notifySpaceAvailable();
		}
		notifyAll();
		return payload;
	}

	public synchronized Object dequeueWait() throws InterruptedException{
		// The loop rechecks after each wakeup; each queue change calls notifyAll.
		while (m_totalEnqueuedCount == 0) {
			wait();
		}
		return dequeue();
	}

	/**
	 * The selector is looked up once, before waiting. The outer loop repeats because
	 * dequeue(receiverID) can still return null.
	 */
	public synchronized Object dequeueWait(long receiverID) throws InterruptedException {
		SelectorElement se = null;
		if (m_selectors != null) {
			se = (SelectorElement)m_selectors.get(receiverID);
		}
		Object payload = null;
		while (payload == null) {
			if ((m_selectors == null) || (se == null)) {
				while (m_totalEnqueuedCount == 0) {
					wait();
				}
			} else {
				// A receiver with a selector waits while its cursor is at the end, not while the
				// whole queue is empty.
				while (se.getAtEnd()) {
					wait();
				}
			}
			payload = dequeue(receiverID);
		}
		
		return payload;
	}

	/**
	* Clears the queue by removing all the messages.
	*
	* @exception InterruptedException if the thread is interrupted
	*/
	public synchronized void clear() throws InterruptedException {
		// Nothing to unlink, log or reset on an empty queue.
		if (m_totalEnqueuedCount == 0) {
			return;
		}
		// The walk starts after the token at index highestPriority + 1. prio drops by one at each
		// later QToken, so each element is counted against its own priority.
		QElement elem = m_queuePriorityToken[m_highestNonEmptyPriority + 1].m_next;
		int prio = m_highestNonEmptyPriority;
		QElement prev = null;
		QElement next = null;
		
		AgentQueueMsgTracker tracker = null;
		boolean lastOne = false;
		
		while (elem != null) {
			if (elem instanceof QToken) {
				prio--;
				elem = elem.getNext();
				continue;
			}
			
			// Only the last removal waits for a log flush; earlier events are added without
			// waiting.
			lastOne = (m_totalEnqueuedCount == 1);
			//no data copy in this case
			cancelPendingSave(elem, elem.getPayload());
			
			// A tracked message is told it was canceled. Otherwise only a saved element has a
			// stored copy to delete and log as acked.
			if ((tracker = AgentQueueMsgTracker.getTracker(elem.getTracking())) != null) {
				tracker.canceled(lastOne);
				
			} else if (((SavableQElement)elem).isSaved()) {
				boolean deleted = ((ISavableQueueContext)m_bqc).getQueueMsgSaver().deleteMsg(m_qName, elem.getTracking(), true);
				QueueMsgAckedEvt evt = new QueueMsgAckedEvt(elem.getTracking(), null, deleted);

				//don't wait for flush unless last event
				m_logMgr.addEvent(evt, lastOne);
				
				if (lastOne) {
					m_logMgr.waitForFlush(evt);
				}
			}
			// Elements are unlinked by hand here rather than through the base dequeue, so the
			// counts are adjusted below.
			prev = elem.getPrevious();
			next = elem.getNext();
			prev.setNext(next);
			next.setPrevious(prev);
			recycle(elem, s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
			elem = next;
			m_elementsEnqueuedCount[prio]--;
			m_totalEnqueuedCount--;
		}

		Enumeration enumeration = null;
		SelectorElement se = null;
		// Cursors would otherwise still point at removed elements.
		if (m_selectors != null) {
			for (enumeration = m_selectors.elements(); enumeration.hasMoreElements(); ) {
				se = (SelectorElement)enumeration.nextElement();
				if (se != null) {
					se.resetCursor();
				}
			}
		}

		BrowserElement be = null;
		if (m_browsers != null) {
			for (enumeration = m_browsers.elements(); enumeration.hasMoreElements(); ) {
				be = (BrowserElement)enumeration.nextElement();
				if (be != null) {
					be.resetOnClear();
				}
			}
		}
		
		((ISavableQueueContext)m_bqc).getQueueMsgSaver().flush();

		// The totals are reset outright after the walk, and -1 marks the queue as empty for the
		// dequeue and save paths.
		m_totalEnqueuedCount = 0;
		setCurrentEnqueuedSize(0L);

		for (int i = 0; i < m_numPriorities; i++) {
			m_elementsEnqueuedCount[i] = 0;
		}
		m_highestNonEmptyPriority = -1;
		notifySpaceAvailable();
		notifyAll();
	}
	
	/**
	 * Released reserved space may reach the notify size.
	 */
	public synchronized void unreserve(int size) {
		super.unreserve(size);
		notifySpaceAvailable();
	}
	
	/**
	* Tells the flow control manager that space is available once the free
	* space reaches the notification size.
	*/
	synchronized void notifySpaceAvailable() {
		long available = getCurrentAvailableSize();
		// The configured notify size is used unless it is larger than the queue's maximum.
		// Example: with a 1048576 maximum and a configured 2097152, the default notify size is
		// used.
		long min_notifysize =
			(Config.FLOW_CONTROL_NOTIFY_SIZE <= m_maxQueueSize) 
				? Config.FLOW_CONTROL_NOTIFY_SIZE
				: Config.FLOW_CONTROL_DEFAULT_NOTIFY_SIZE;
		
		// Flow control hears about space only when some is free and it reaches the notify size.
		if ((available > 0) && (available >= min_notifysize)) {
			m_bqc.getFlowControlManager().onSpaceAvailable(getQueueAddress(), available);
		}
	}
	
	/**
	 * Saved elements are neither reset nor pooled; others are reset and pooled until the pool
	 * holds 50, then dropped.
	 */
	public synchronized void recycle(Object obj, int typeCode) {
		if (typeCode == s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE) {
			SavableQElement elt = (SavableQElement)obj;
			if (!elt.isSaved()) {
				elt.recycle();
				if (m_recycledQElements.size() < m_maxRecycledQElementCount) {
					m_recycledQElements.add(elt);
				}
			}
		}
	}
	
	public synchronized Object reuse(int typeCode) {
		Object obj = null;
		// Hands out the oldest pooled element first.
		if ((typeCode == s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE) && (!m_recycledQElements.isEmpty())) {
			obj = m_recycledQElements.firstElement();
			m_recycledQElements.removeElement(obj);
		}
		return obj;
	}
	
	public synchronized void setSaveThresholdInBytes(int saveThreshold) {
		// The widening to long before abs keeps Integer.MIN_VALUE from staying negative: it
		// becomes 2147483648.
		m_saveThreshold = Math.abs((long)saveThreshold);
	}
	
	public synchronized void setSaveThresholdInKiloBytes(int svThreshold) {
		long saveThreshold = Math.abs((long)svThreshold);
		if (saveThreshold > 9007199254740991L) {
			m_saveThreshold = Long.MAX_VALUE;
		} else {
			// Kilobytes are stored as bytes; 1536 becomes 1572864, the default.
			m_saveThreshold = saveThreshold * 1024;
		}
	}
	
	public synchronized long getSaveThresholdInBytes() {
		return m_saveThreshold;
	}
	
	public synchronized int getSaveThresholdInKiloBytes() {
		// Integer division truncates: 1500 bytes reads back as 1.
		return (int) (m_saveThreshold / 1024);
	}
	
	/**
	 * Not synchronized; enqueue calls it while holding the queue lock. Elements from the first one
	 * that would bring the running total to the threshold onward are saved or dropped from memory.
	 */
	public void save(QElement input_elem) {
		long runningSz = 0;
		QElement elem = m_queuePriorityToken[m_highestNonEmptyPriority + 1].getNext();
		
		//skip the messages that fit within the save threshold
		while (elem != null) {
			if (elem instanceof QToken) {
				elem = elem.getNext();
				continue;
			}
			// An element stops the skip when adding it would reach the threshold, even if earlier
			// ones were small.
			if ((runningSz + elem.getPayloadSize()) >= m_saveThreshold) {
				break;
			}
			runningSz += elem.getPayloadSize();
			elem = elem.getNext();
		}
		
		// Every element fits under the threshold, so nothing is saved.
		if (elem == null) {
			return;
		}
		
		//now post-process the remaining messages in the queue.
		IMgram mg = null;
		while (elem != null) {
			if (elem instanceof QToken) {
				elem = elem.getNext();
				continue;
			}
			// Already stored elements only have their async-request flag cleared.
			if (((SavableQElement)elem).isInDB() || ((SavableQElement)elem).isSaved()) {
				((SavableQElement)elem).unsetAsyncReq();
				elem = elem.getNext();
				continue;
			}
			mg = (IMgram)elem.getPayload();
			// A message that came from the database is marked saved and in the database, and only
			// its in-memory payload is dropped; retrieve fetches it later by tracking number.
			if ((mg != null) && (mg.getBrokerHandle().isFromDB())) {
				((SavableQElement)elem).setSaved();
				((SavableQElement)elem).setInDB();
				((SavableQElement)elem).setPostProcess();
				elem.setPayload(null);
				((SavableQElement)elem).unsetAsyncReq();
				elem = elem.getNext();
				continue;
			}
			((SavableQElement)elem).setPostProcess();
			((SavableQElement)elem).setSaved();
			((ISavableQueueContext)m_bqc).getQueueMsgSaver().saveMsg(m_qName, (SavableQElement)elem);
			((SavableQElement)elem).unsetAsyncReq();
			elem = elem.getNext();
			continue;
		}
	}
	
	/**
	 * A null payload means the message was saved out, so it is fetched from the saver by queue
	 * name and tracking number.
	 */
	public IMgram retrieve(QElement elem) {
		IMgram payload = (IMgram)elem.getPayload();
		
		if (payload == null) {
			payload = ((ISavableQueueContext)m_bqc).getQueueMsgSaver().retrieveMgram(m_qName, elem.getTracking());
		}
		payload.getBrokerHandle().setLocalQueueName(m_qName);
		return payload;
	}
	
	/**
	 * Rebuilds the queue from stored elements and returns how many were linked. A null list
	 * restores nothing.
	 */
	public synchronized int restore(List elements) {
		if (elements == null) {
			return 0;
		}
		Iterator it = elements.iterator();
		SavableQElement elem = null;
		int restoredCount = 0;
		IMgram m = null;
		long tracking = 0;
		Integer ig = null;
		AgentQueueMsgTracker tracker = null;
		Object payload = null;
		
		while(it.hasNext()) {
			elem = (SavableQElement)it.next();
			payload = elem.getPayload();
			tracking = elem.getTracking();
			// Elements with no positive tracking number are reset and skipped.
			if (tracking <= 0) {
				elem.recycle();
				continue;
			}
			m = (IMgram)elem.getPayload();
			// fault the msg in from the db if it is not in memory
			if (m == null) {
				// An element whose message the saver can't return is reset and skipped.
				m = ((ISavableQueueContext)m_bqc).getQueueMsgSaver().retrieveMgram(m_qName, tracking);
				if (m == null) {
					elem.recycle();
					continue;
				}
			}
			
			// keep the msg in memory only while below the save threshold
			if (getCurrentTotalSize() + elem.getPayloadSize() < getSaveThresholdInBytes()) {
				elem.setPayload(m);
				m.getBrokerHandle().setFromDB(true);
			}
			
			// Counts are updated here because link below bypasses the base enqueue.
			updateTotalSize(elem.getPayloadSize());
			incrementEnqueuedCounts(elem.getPriority());
			
			tracker = AgentQueueMsgTracker.getTracker(tracking);
			
			if (tracker == null) {
				try {
					tracker = new AgentQueueMsgTracker(
						tracking, m_qName, 
						(byte)elem.getPriority(), 
						elem.getTTE(), elem.getPayloadSize());
				} catch (EDuplicateKey edk) {
					// a tracker already exists for this tracking number
					tracker = AgentQueueMsgTracker.getTracker(elem.getTracking());
				
				}
			}
			
			tracker.setLocalQueueName(m_qName);
			tracker.saved();
			
			// The replicate-only flag is copied only when the element arrived with its message in
			// memory.
			if (payload != null) {
				IMgram mgram = (IMgram) payload;
				tracker.setReplicateOnly(mgram.isNonPersistentReplicated());
			}
			
			// Marked in DB and saved, so cancelPendingSave won't ask the saver to cancel and
			// recycle won't pool the element.
			elem.setInDB();
			elem.setSaved();
			elem.setEnqueueTime(System.currentTimeMillis());
			link(elem, elem.getPriority());
			
			// With this setting on, each restored message counts as redelivered once.
			if (Config.PTP_REDELIVERED_ON_BROKER_RESTART) {
				elem.setReenqueueCount((byte)1);
				if (elem.getPayload() != null) {
					((IMgram)elem.getPayload()).setSuccessor(true);
					((IMgram)elem.getPayload()).setReenqueueCount((byte)1);
				}
			}
			
			// Each restored element is stamped with the current time, so the first one holds the
			// earliest time.
			if (++restoredCount == 1) {
				updateMinEnqueueTime();
			}
		}
		
		return restoredCount;
	}
	
	/**
	 * Writes messages within the first threshold bytes to the saver, whereas save writes those
	 * after them.
	 */
	public synchronized void forcedSave() {
		if (m_totalEnqueuedCount == 0) {
			return;
		}
		
		QElement elem = m_queuePriorityToken[m_highestNonEmptyPriority + 1].getNext();
		int totalSize = 0;
		IMgram m = null;
		
		// Bytes of already saved elements also count toward the threshold.
		while (elem != null && totalSize < m_saveThreshold) {
			if (elem instanceof QToken) {
				elem = elem.getNext();
				continue;
			}
			
			totalSize += elem.getPayloadSize();
			
			if (((SavableQElement)elem).isSaved()) {
				elem = elem.getNext();
				continue;
			}
			
			m = (IMgram)elem.getPayload();
			
			// Only messages held in memory and flagged JMS persistent are written here.
			if ((m != null) && (m == null || m.isJMSPersistent())) {
				
				((SavableQElement)elem).unsetPostProcess();
				((SavableQElement)elem).setSaved();
				((ISavableQueueContext)m_bqc).getQueueMsgSaver().saveMsg(m_qName, (SavableQElement)elem);
				
				elem = elem.getNext();
				continue;
			}
			
			elem = elem.getNext();
		}
	}
	
	/**
	 * Clears the post-process flag. For an element that is saved but not yet in the database, it
	 * asks the saver to cancel the pending write.
	 */
	private synchronized void cancelPendingSave(QElement elem, Object obj) {
		((SavableQElement)elem).unsetPostProcess();
		
		if (((SavableQElement)elem).isSaved() && (!((SavableQElement)elem).isInDB())) {
			boolean state = ((ISavableQueueContext)m_bqc).getQueueMsgSaver().cancelSave(elem.getTracking());
			
			// the save could not be canceled: keep the msg in the element
			// and mark that a db save was requested
			if (!state) {
				// The write could not be stopped, so the message is kept in the element and its
				// handle notes that a DB save was requested.
				elem.setPayload(obj);

				IMgram payload = (IMgram) elem.getPayload();
				
				if (payload != null) {
					payload.getBrokerHandle().setDBSaveRequested(true);
				}
			}
		} else if (elem.getPayload() == null) {
			// put the msg back into the element
			elem.setPayload(obj);
		}
	}
	
	public synchronized Object select(SelectorElement se) {
		// A cursor already at the end has nothing left to test.
		if (se.getAtEnd()) {
			return null;
		}
		MessageSelector ms = se.getMessageSelector();
		boolean match = false;
		QElement elem = null;
		IMgram m = null;
		int prio = se.getSearchPriority();
		
		// Scans down from the cursor's search priority; a QToken ends a priority group, so the
		// search moves to the next lower one.
		while ((!match) && (prio >= 0)) {
			elem = se.getCursorElement(prio);
			if (elem instanceof QToken) {
				prio--;
				se.setSearchPriority(prio);
				continue;
			}
			// retrieve may have to fetch the message from the saver just to test it.
			m = retrieve(elem);
			try {
				match = ms.match(m);
			} catch (EvalException e) {
			}
			if (!match) {
				se.incrementCursor(prio);
				prio = se.getSearchPriority();
			}
		}
		if (match) {
			// The match stays linked; the caller unlinks it.
			cancelPendingSave(elem, m);
			return elem;
		} else {
			return null;
		}
	}

	/**
	 * Every registered selector cursor has to see the new element, including ones that had reached
	 * the end.
	 */
	private synchronized void updateSelectorsOnEnqueue(QElement elem) {
		if ((m_selectors == null) || m_selectors.isEmpty()) {
			return;
		}
		Enumeration enumeration = m_selectors.elements();
		SelectorElement se = null;
		while (enumeration.hasMoreElements()) {
			se = (SelectorElement)enumeration.nextElement();
			se.updateCursorOnEnqueue(elem);
		}
	}
	
	private synchronized void updateSelectorsOnReenqueue(QElement elem) {
		if ((m_selectors == null) || m_selectors.isEmpty()) {
			return;
		}
		Enumeration enumeration = m_selectors.elements();
		SelectorElement se = null;
		while (enumeration.hasMoreElements()) {
			se = (SelectorElement)enumeration.nextElement();
			se.updateCursorOnReenqueue(elem);
		}
	}


	private synchronized void updateSelectorsOnDequeue(QElement elem) {
		// A null element leaves the cursors unchanged.
		if (elem == null) {
			return;
		}
		if ((m_selectors == null) || m_selectors.isEmpty()) {
			return;
		}
		Enumeration enumeration = m_selectors.elements();
		SelectorElement se = null;
		while (enumeration.hasMoreElements()) {
			se = (SelectorElement)enumeration.nextElement();
			se.updateCursorOnDequeue(elem);
		}
	}
	
	public boolean hasMsgExpired(QElement elem) {
		SavableQElement selem = (SavableQElement)elem;
		long tte = selem.getTTE();
		
		// A TTE of zero means the message never expires. Otherwise TTE is an absolute time in
		// milliseconds: with TTE 1000 and a clock reading 1000, the message has expired.
		if (tte == 0) {
			return false;
		}
		
		if (System.currentTimeMillis() >= tte) {
			return true;
		}
		
		return false;
	}

	public synchronized void checkForExpiredMsgs() {
		if (m_totalEnqueuedCount == 0) {
			notifyAll();
			return;
		}
		
		QElement next = m_queuePriorityToken[m_highestNonEmptyPriority + 1].getNext();
		SavableQElement elem = null;
		
		while (next != null) {
			if (next instanceof QToken) {
				next = next.getNext();
				continue;
			}
			elem = (SavableQElement)next;
			// The next element is read before dequeueMsgForCleanup unlinks and recycles this one.
			next = elem.getNext();
			int reason = 0;
			
			//look for the expired msgs and clean up the delayedQ
			
			IMgram m = null;

			if (hasMsgExpired(elem)) {
				reason = 1;
			}
			
			// Only hasMsgExpired sets a nonzero reason here.
			if (reason == 0) {
				continue;
			}
			
			dequeueMsgForCleanup(elem, reason);
		}
		
		notifySpaceAvailable();
		notifyAll();
	}

	/**
	 * The element is unlinked, its pending save canceled and its message fetched, then the message
	 * goes to the cleanup thread with no ultimate destination.
	 */
	void dequeueMsgForCleanup(SavableQElement elem, int reason) {
		super.dequeue(elem);

		cancelPendingSave(elem, elem.getPayload());

		IMgram payload = retrieve(elem);

		m_bqc.getAgentQueueProcessor().setUltimateDeliveryDestination(payload, null);
		m_bqc.getAgentQueueProcessor().getCleanupThread().addMsgForCleanup(payload, reason);
		recycle(elem, s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
	}

	/**
	 * Moves a delayed message to its final destination and returns whether the move succeeded.
	 */
	boolean dequeueMsgForUltimateDelivery(SavableQElement elem)
	throws InterruptedException {
		super.dequeue(elem);

		cancelPendingSave(elem, elem.getPayload());

		IMgram payload = retrieve(elem);
		// On failure, the same element goes back on this queue with its enqueue time and reenqueue
		// count and is not recycled.
		if (!m_bqc.getAgentQueueProcessor().moveDelayedMsgToUltimateDestination(payload)) {
			//the move failed, so put the msg back on this queue
			payload.getBrokerHandle().setLocalQueueName(m_qName);
			reenqueue(elem, elem.getPriority(), payload.getEnqueuedSize(), false);
			return false;
		}
		recycle(elem, s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
		return true;
	}

}
