package progress.message.broker;

/**
 * Hands out rising long values from INITIAL up to WRAP, then starts again at INITIAL. A log record
 * is written once per BLOCK values, so recovery can resume past every value that may have been
 * handed out.
 */
public class Counter
{
  // Number of values to save at one time
  private int BLOCK = 256;

  // Highest value before wrapping.
  private long WRAP = Long.MAX_VALUE;
  
  // First possible value
  private long INITIAL = 0;
  
  private short CATEGORY;

  // Current block being used.
  private long m_currentBlock = -1;
  
  // Highest value vended.
  private long m_last = -1;

  // Used for writing log events.
  private AgentRegistrar m_reg = null;


  public Counter(AgentRegistrar reg, short category, int block, long initial, long wrap)
  {
    m_reg = reg;
    CATEGORY = category;
    BLOCK = block;
    WRAP = wrap;
    INITIAL = initial;
    // Starting one below INITIAL makes the first getNextCounter return INITIAL. A current block of
    // -1 forces a block record on that first call.
    m_last = INITIAL-1;
    m_currentBlock = -1;
  }

  /**
   * Update the current last value to what we recovered
   * from the log.
   */
  void setLast(long last)
  {
    // Values below INITIAL are ignored, so the counter never resumes below its range.
    if(last >= INITIAL)
      m_last = last;
  }

  /**
   * Skip to the next block of recovered values. This
   * throws away values of the current block that may
   * have been vended but not yet recorded, and wraps
   * back to the initial value after the last block.
   */
  void skipToNextBlock()
  {
    // With BLOCK 256 and m_last 600, the block is 2 and m_last becomes 767, so the next value is
    // 768. In the block holding WRAP, the counter restarts at INITIAL instead.
    long currentBlock = m_last/BLOCK;
    if(currentBlock == WRAP/BLOCK)
      m_last = INITIAL-1;
    else
    {
      currentBlock++;
      m_last = (currentBlock*BLOCK)-1;
    }
  }

  /**
   * Write a sync recovery record to be used to update this
   * counter during recovery. After recovering this and any
   * counter records, the counter value will be set to the
   * correct next value when getNext is called. Note, at the
   * time this is issued, there may be some values set <= the
   * m_last value. Thus, these values should be skipped. This
   * counter value will handle that transition.
   */
  public void writeSyncRecord()
  {
    SyncCounterEvt evt = new SyncCounterEvt(CATEGORY, m_last);
    m_reg.getLogManager().addEvent(evt, false);
  }

  /**
   * Gets the next value, updating the block if necessary.
   * Note that this call will block until the block record is
   * flushed to disk. Thus, call sparingly.
   */
  public long getNextCounter()
  {
    synchronized(this)
    {
      boolean newBlock = false;
      // After WRAP the value goes back to INITIAL, and that always counts as a new block.
      if(m_last >= WRAP)
      {
        m_last = INITIAL;
        m_currentBlock = m_last/BLOCK;
        newBlock = true;
      }
      else
      {
        m_last++;
        if(m_currentBlock != m_last/BLOCK)
        {
          newBlock = true;
          m_currentBlock = m_last/BLOCK;
        }
      }

      if(newBlock)
      {
        CounterEvt evt = new CounterEvt(CATEGORY, m_last);
        // The value is returned only after its block record is flushed. If interrupted, it returns
        // without waiting and keeps the interrupt flag set.
        m_reg.getLogManager().addEvent(evt, true);
        try {
          m_reg.getLogManager().waitForFlush(evt);
        } catch (java.lang.InterruptedException ie) {
          Thread.currentThread().interrupt();  //restore the interrupted status
        }
      }

      return m_last;
    }
  }
}
