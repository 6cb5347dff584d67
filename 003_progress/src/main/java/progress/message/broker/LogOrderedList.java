package progress.message.broker;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * LogOrderedList keeps a list of longs in increasing order.
 * The number of elements that can
 * be specified in the list is specified in the constructor.
 * Only the last number of entries added to the list are maintained
 * in a cyclical manner.  
 * The index 0 contains the numerically smallest stored number.
 * The index length-1 contains the numerically largest stored number.
 */
public class LogOrderedList  extends DebugObject
{

  long m_orderedArray[];
  long m_entryArray[];
  int  m_length, m_current;

  public LogOrderedList(int length) 
  {
    super(DebugState.GLOBAL_DEBUG_ON? "LogOrderedList":null);
    m_length = length;
    m_orderedArray = new long[length];
    m_entryArray = new long[length];
    m_current = 0;
  }

  /**
   * Drops the value added m_length calls ago (0 while the list is filling), then inserts the new
   * value from the top. With length 3, adding 5, 2, 8 gives [2,5,8]; adding 1 then evicts 5 and
   * gives [1,2,8].
   */
  public void add(long value)
  { 
     long temp, num;
     num = value;

     delete(m_entryArray[m_current]);

     m_entryArray[m_current] = num;
     m_current++;

     if (m_current >= m_length) m_current = 0;

     for (int i=m_length-1; i>=0; i--)
     {
       temp = m_orderedArray[i];
       if (num >= temp)
       {
         m_orderedArray[i] = num;
         num = temp;
       }
    }
  }

  /**
   * Shifts the entries below the match up one slot and sets slot 0 to 0, so ordering holds for
   * non-negative values.
   */
  private void delete(long num)
  {
    boolean found = false;

    for (int i=m_length-1; i>0; i--)
    {
      if (num == m_orderedArray[i]) found = true;
      if (found) m_orderedArray[i] = m_orderedArray[i-1];
    }
    m_orderedArray[0] = 0;
  }

//
// counts the positions where adjacent ordered entries differ
//
  public int diff()
  {
    // [2,5,8] gives 2; [0,0,5] gives 1.
    int count = 0;
    for (int i=0; i< m_length-1; i++)
    {
      if (m_orderedArray[i] != m_orderedArray[i+1])
        count +=1;
    }
    return count;
  }

}
