package progress.message.util.server;

/**
 * This is a singleton class. When you reference the class, it is created
 * and started.
 * <p>
 * The static methods allow you to get the time, possibly stop the clock, and
 * possibly restart it.
 *
 */
public final class EpochClock implements Runnable
{

	// the instance of the clock
	private static EpochClock s_clock = new EpochClock();
	
	// a flag to ignore stop commands
	private static boolean s_ignore = false;
	
		// private methods --------------------------------------------------------------
	/**
	 * Creates an instance of the EpochClock class with a default epoch of 15
	 * seconds.
	 */
	private EpochClock()
	{
		this(15000);
	}

	/**
	 * Creates an instance of the EpochClock class.
	 *
	 * @param epoch the number of milliseconds before the clock is updated.
	 */
	private EpochClock(long epoch)
	{
		m_interval = epoch;
		// The placeholder thread has no Runnable, so it does no work; startEvent below replaces it
		// with the real Epoch thread.
		this.m_thread.start();
		this.startEvent();
	}
	
	// public static methods ---------------------------------------------------
	/**
	 * The current time in milliseconds as of the last clock update.
	 */
	public static long getTime()
	{
		// Any read restarts a stopped clock. The value can lag the wall clock by up to one epoch.
		clockStartCheckingContinue();
		return s_clock.m_julian_date;
	}
	
	/**
	 * Return the length of an Epoch cycle.
	 */
	public static long getEpoch()
	{
		clockStartCheckingContinue();
		return s_clock.m_interval;
	}
	
	/**
	 * Set the length of an Epoch cycle, if the current length is positive.
	 * The clock thread is interrupted so that the current cycle ends at once.
	 */
	public static void setEpoch(long milliseconds)
	{
		clockStartCheckingContinue();
		// Once the epoch is zero or negative, later calls never change it.
		if (s_clock.m_interval > 0) {
			s_clock.m_interval = milliseconds;
			// Waking the sleeping thread makes the new interval apply now rather than after the
			// old one runs out.
			s_clock.m_thread.interrupt();
		}
	}
	
	// private methods
	private static void clockStartCheckingContinue()
	{
		// Unlocked check; startEvent checks m_continue again under the lock, so callers racing
		// here start only one thread.
		if (s_clock.m_continue == false) {
			clockStart();
		}
	}
	
	/**
	 * Set whether or not to ignore the stop command.
	 * @param ignore true to ignore, false to obey.
	 */
	public static void ignoreStopCommand(boolean ignore) 
	{
		s_ignore = ignore;
	}
	
	/**
	 * If the clock is running, stop it, unless stop commands are being ignored.
	 */
	public static void clockStop()
	{
		if (s_ignore == false) {
			synchronized(s_clock) {
				s_clock.stopEvent();
			}
		}
	}
	
	/**
	 * Start up the clock again from a previous stop. If the clock is already
	 * running, does nothing.
	 */
	public static void clockStart()
	{
		synchronized(s_clock) {
			s_clock.startEvent();
		}
	}

	/**
	 * Thread run routine containing Epoch loop.
	 *
	 */
	public void run()
	{
		while (m_continue) {
			try {
				// An interrupt only ends the sleep early; the time is still refreshed before
				// m_continue is read again.
				Thread.sleep(m_interval);
			} catch (InterruptedException ex) {
				// means they interrupted this, possibly to set a 
				// new epoch
			}
			m_julian_date = System.currentTimeMillis();
		}
	}
	
	/**
	 * Turn off the epoch.
	 *
	 * This method sets the boolean that causes the Epoch thread
	 * to exit, and it interrupts the Epoch thread in case it is sleeping.
	 */
	private void stopEvent()
	{
		m_continue = false;
		m_thread.interrupt();
	}
	
	/**
	 * Turn on the epoch engine.
	 *
	 * If the Epoch thread is alive, it is interrupted. This routine then
	 * sets the continue boolean and starts Epoch thread.
	 */
	private void startEvent()
	{
		// check first, because the clock could be started by an access to the clock,
		// and if the subsystem calls startEvent to start the clock itself, just ignore
		// the call
		if (m_continue) {
			return;
		}
		if (m_thread.isAlive()) {
			m_thread.interrupt();
		}
		m_thread = new Thread(this, "Epoch");
		m_continue = true;
		// initialize the time
		m_julian_date = System.currentTimeMillis();
		// Daemon, so the clock thread never keeps the JVM from exiting.
		m_thread.setDaemon(true);
		try {
			m_thread.start();
		} catch (IllegalThreadStateException ex) {
			// the thread could not be started; ignore it
		}
	}

	// private members ---------------------------------------------------------
	private Thread m_thread = new Thread("Dummy Epoch");
	private long m_julian_date;
	private long m_interval;
	private boolean m_continue = false;
}
