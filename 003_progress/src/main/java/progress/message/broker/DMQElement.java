/*
 * Queue element that carries a reason code alongside the saved message fields. Every accessor and
 * mutator is synchronized on the element, and both the constructor and recycle reset the code to
 * zero.
 */
package progress.message.broker;

public class DMQElement extends SavableQElement
{
  
  public int m_reasonCode;
  
  //Creates a new DMQElement object with the given payload.
  public DMQElement(Object payload, long tracking, int prio, long sz, long tte) 
  {
    super(payload, tracking, prio, sz, tte);
    m_reasonCode = 0;
  }

  //Repopulate this object with another Message.
  public synchronized void repopulate(Object payload, long tracking, int prio, long sz, long tte)
  {
    m_payload = payload;
    m_tracking = tracking;
    m_prio = (byte) prio;
    m_size = sz;
    m_tte = tte;
  }

  public synchronized void setReasonCode(int reasonCode) 
  {
    m_reasonCode = reasonCode;
  }

  public synchronized int getReasonCode(int reasonCode) 
  {
    return m_reasonCode;
  }

  public synchronized void recycle() 
  {
    super.recycle();
    m_reasonCode = 0;
  }
  
  /**
   * The copy takes the reenqueue count, the reason code and the same prev and next links, so it
   * points at the original's neighbours while those neighbours still point at the original.
   */
  public synchronized Object clone() 
  {
    DMQElement clone = new DMQElement(m_payload,m_tracking,m_prio,m_size,m_tte);
    clone.setReenqueueCount(m_reenqueues);
    clone.setReasonCode(m_reasonCode);
    clone.m_prev = m_prev;
    clone.m_next = m_next;
    return clone;
  }

  public String toString()
  {
    return "DMQElement - tracking ID:" + m_tracking 
      + ", priority:" + m_prio
      + ", size:" + m_size
      + ", reenqueues:" + m_reenqueues
      + ", tte:" + m_tte
      + ", reasonCode:" + m_reasonCode;
  }
}
