/*
 * Produces increasing clock values by putting a counter value from CounterManager above bit 16 and
 * a local count in the low 16 bits, through one lazily created instance.
 */
package progress.message.broker.gs;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.CounterManager;

/**
 * Assigns virtual clock values from a counter and a 16 bit low part.
 */
class GSVirtualClockAssigner
{
  private CounterManager m_cm;
  private long           m_low        = -1;
  private long           m_high       = -1;
  
  private static final long LOWWRAP = 0xffff;

  private static class GSVirtualClockLazyHolder
  {
    private static final GSVirtualClockAssigner SINGLETON = 
       new GSVirtualClockAssigner(AgentRegistrar.getAgentRegistrar().getCounterManager());
  }
  
  public static GSVirtualClock assignVirtualClock() {
    return GSVirtualClockLazyHolder.SINGLETON.assign();
  }
 
  GSVirtualClockAssigner(CounterManager cm) {
    m_cm = cm;
  }

  // we have 16 bits of precision below
  GSVirtualClock assign()
  {
    // The first call fetches the high part. m_low then rises from -1 to 0, so the first value has
    // a low part of 0.
    if(m_high == -1)
    {
      m_high = m_cm.getNextVirtualClockCounter();
    }
    m_low++;
    // When the low part would pass 0xffff, it resets to 0 and a new counter value is fetched, so
    // each counter value covers 65536 clocks.
    if(m_low > LOWWRAP)
    {
      m_low = 0;
      m_high = m_cm.getNextVirtualClockCounter();
    }
    return new GSVirtualClock((m_high << 16) | m_low);
  }
}
