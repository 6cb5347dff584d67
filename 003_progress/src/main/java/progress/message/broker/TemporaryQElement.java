package progress.message.broker;

/**
 * Queue element that also carries an absolute expiration time in ms; 0 means it never expires.
 */
public class TemporaryQElement extends QElement {
	protected long m_tte = 0;

	/**
	 * @param payload - the payload i.e. the message that is being enqueued
	 * @param tracking - the tracking number of the message.
	 * @param prio - the message priority of the message
	 * @param l - the length of the message point when enqueued in the broker queue
	 * @param tte_ - the absolute time-to-expiration in ms time stamp used to compare
	 * to System.currentTimeMillis().
	 */
	public TemporaryQElement(Object payload, long tracking, int prio, long l, long tte_) {
		super(payload, tracking, prio, l);
		this.m_tte = tte_;
	}

	/**
	 * used when recycling this QElement to enqueue a TemporaryMsg
 	 * @param payload - the payload i.e. the message that is being enqueued
     * @param tracking - the tracking number of the message.
	 * @param prio - the message priority of the message
	 * @param l -the length of the message point when enqueued in the broker queue
     * @param tte_ - the absolute time-to-expiration in ms time stamp used to compare
     * to System.currentTimeMillis().
	 */
	public synchronized void repopulate(Object payload, long tracking, int prio, long l, long tte_) {
		// Resets every field a recycled element carries over, so it can be reused in place of a
		// new one.
		m_payload = payload;
		m_tracking = tracking;
		m_prio = (byte)prio;
		m_size = l;
		m_tte = tte_;
	}

	public synchronized void setTTE(long timeToExpiration) {
		m_tte = timeToExpiration;
	}

	public synchronized long getTTE() {
		return m_tte;
	}

	@Override
	public synchronized void recycle() {
		super.recycle();
		// Clears the expiration so a pooled element cannot expire a later message by mistake.
		m_tte = 0;
	}

	@Override
	public synchronized Object clone() {
		// The copy shares the list links of this element, so it stays linked into the same place.
		TemporaryQElement retval = new TemporaryQElement(m_payload, m_tracking, (int)m_prio, m_size, m_tte);
		retval.setReenqueueCount(m_reenqueues);
		retval.setEnqueueTime(m_enqueueTime);
		retval.m_prev = this.m_prev;
		retval.m_next = this.m_next;
		return retval;
	}

	@Override
	public String toString() {
		return "TemporaryQElement - tracking ID:" + m_tracking + ", priority:" + m_prio + ", size:" + m_size
				+ ", reenqueues:" + m_reenqueues + ", tte:" + m_tte;
	}

} // TemporaryQElement
