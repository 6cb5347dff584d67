package progress.message.util.server;

/**
 * A class to hold a long so it can be modified as a method argument
 *
 */
public class LongHolder
{
	/**
	 * Creates a new instance of LongHolder
	 */
	public LongHolder(final long b)
	{
		super();
		m_val = b;
	}
	
	/**
	 * @return the long value of this class
	 */
	public long get()
	{
		return m_val;
	}
	
	/**
	 * Set the long value of this class
	 */
	public void set(final long b)
	{
		// Not synchronized; threads sharing one holder need their own locking.
		m_val = b;
	}
	
	// member data
	private long m_val = 0;
}
