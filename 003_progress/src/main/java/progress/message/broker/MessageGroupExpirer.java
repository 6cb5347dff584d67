package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

/**
 * Class responsible for expiring group entries on a schedule for one message group table. It runs an expirer thread on a fixed interval to remove group entries
 * that have been idle too long. The expirer stops once the table's group idle timeout is no longer positive.
 * 
 * NOTES: - The WatchDogThread is accessed through the AgentRegistrar's "getWatchDogThread()" method instead of being kept as a variable of this class. - Group expiry is
 * run in a separate thread spawned by this class' run method.
 */
final class MessageGroupExpirer implements Runnable
{
	// Constants --------------------------------------------------------------
	/** Interval in milliseconds at which the expirer's run method will be called */
	static final int EXPIRER_RUN_INTERVAL = 60000;

	// Instance variables -----------------------------------------------------
	/** The message group table whose groups will be checked by this class */
	MessageGroupTable m_messageGroupTable;

	/**
	 * Volatile because initIfNeeded reads it on the caller's thread, while the expiry thread
	 * clears it when it stops.
	 */
	volatile boolean m_isRegistered = false;

	// Public Methods --------------------------------------------------------
	/**
	 * Constructor. The initIfNeeded method should be called using the result of this constructor, as in: <code>
	 *    new MessageGroupExpirer(...).initIfNeeded();
	 *  </code>
	 */
	public MessageGroupExpirer(MessageGroupTable messageGroupTable)
	{
		m_messageGroupTable = messageGroupTable;
	}

	/**
	 * Start this expirer instance on an interval if it is not already registered, the group idle timeout is positive and the broker is active.
	 */
	public void initIfNeeded()
	{
		// if an expirer is already running, don't start another
		if (m_isRegistered) return;

		// do not run unnecessarily or before the broker is active
		if (m_messageGroupTable.getGroupIdleTimeout() <= 0 || !BrokerStateManager.getBrokerStateManager().isActive()) return;

		// start an expirer to run at the interval
		AgentRegistrar.getAgentRegistrar().getWatchDogThread().addRelativeTimer(this, EXPIRER_RUN_INTERVAL);
		// The flag is set only after the timer is added, so a failed registration leaves it clear
		// and a later call can retry.
		m_isRegistered = true;

		m_messageGroupTable.debug("expirer started for " + m_messageGroupTable.getQueueName());
	} // end of initIfNeeded()

	/** Check all message groups to see if (when applicable) any have gone idle */
	@Override
  public void run()
	{
		Thread expireThread = new Thread()
		{
			@Override
      public void run()
			{
				// The timeout is checked again on each run, so setting it to zero or below stops
				// the rescheduling after at most one more interval.
				if (m_messageGroupTable.getGroupIdleTimeout() > 0)
				{
					try
					{
						m_messageGroupTable.expireGroups();
					}
					catch (Throwable t)
					{
						String err = "Error while expiring PTP message groups for queue " + m_messageGroupTable.getQueueName();
						// The failure is logged and the finally block still reschedules, so one
						// error does not end expiry for the queue.
						BrokerComponent.getComponentContext().logMessage(err, t, Config.WARNING);
					}
					finally
					{
						// reschedule the expirer itself so the next run spawns a new thread
						AgentRegistrar.getAgentRegistrar().getWatchDogThread().addRelativeTimer(MessageGroupExpirer.this, EXPIRER_RUN_INTERVAL);
					}
				}
				else
				{
					// Clearing the flag lets a later initIfNeeded start the expirer again once the
					// timeout is positive.
					m_isRegistered = false;
					m_messageGroupTable.debug("expirer stopped for " + m_messageGroupTable.getQueueName());
				}
			}

		};
		expireThread.setName("PTP Message Group Expiry - " + m_messageGroupTable.getQueueName());
		expireThread.start();
	}

}
