package progress.message.broker;

/**
 * Manage the counters during normal processing and recovery.
 */

public class CounterManager
{
  // Milliseconds from 1/1/1970 to 1/1/2070 (365-day years).
  private static final long MILLIS_TO_2070 = 3153600000000L;

  // Virtual clock block size
  public static final short VIRTUAL_CLOCK_BLOCK = 256;

  // MILLIS_TO_2070 / 65536
  public static final long VIRTUAL_CLOCK_INITIAL = 48120117L;

  // Wrap it when it goes over 6 bytes.
  public static final long VIRTUAL_CLOCK_WRAP = 0x7FFFFFFFFFFFL;

  // Virtual Clock ID
  public static final short VIRTUAL_CLOCK = 0;

  // our agent
  private AgentRegistrar m_reg;

  //objects for issuing unique values in various categories.
  private Counter m_vcCounter;

  /**
   * The only counter is the virtual clock: blocks of 256, starting at VIRTUAL_CLOCK_INITIAL,
   * wrapping past VIRTUAL_CLOCK_WRAP.
   */
  public CounterManager(AgentRegistrar reg)
  {
    m_reg = reg;
    
    //configure each blocked counter
    m_vcCounter = new Counter(reg,VIRTUAL_CLOCK,
              VIRTUAL_CLOCK_BLOCK,
              VIRTUAL_CLOCK_INITIAL,
              VIRTUAL_CLOCK_WRAP);
  }

  /**
   * Write a sync record for each category to the log. This
   * is called when we are rolling the log file so that all
   * the max counters for each category are recorded at the
   * very beginning of the log for the recovery mgr.
   */
  public void writeSyncRecords()
  {
    // Records the last value handed out so far, not a block start.
    m_vcCounter.writeSyncRecord();
  }
  /** 
   * Set the last counter issued to the passed in value.
   * We need to save it here while Recovering log, else it will
   * get reset to a lower value, and have to spend time
   * Aligning at the end of the process
   */
   public void redoCounter(short category, long id)
    {
      // Records for unknown categories are ignored.
      switch(category)
      {
	  case VIRTUAL_CLOCK:
	       m_vcCounter.setLast(id);
	       break;
      }
   }

  /**
   * Call after all redoCounter calls. It jumps to the next block, so values handed out after the
   * last record are never issued twice.
   */
  public void recoveryComplete()
    {
      // skip to the next block
      m_vcCounter.skipToNextBlock();
    }

  /**
   * Get the next virtual clock value.
   */
  public long getNextVirtualClockCounter()
  {
    return m_vcCounter.getNextCounter();
  }
}
