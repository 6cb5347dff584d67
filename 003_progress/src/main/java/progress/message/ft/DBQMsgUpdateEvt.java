package progress.message.ft;

import java.util.HashMap;
import java.util.Iterator;

import progress.message.broker.NonLoggableEvt;
import progress.message.broker.RecoveryMgr;

/**
 * Non-loggable event that redoes a message status update for one or more trackings
 */
public class DBQMsgUpdateEvt extends NonLoggableEvt
{

  /**
   * the status update on the message
   */
  private short m_status;

  /**
   * tracking id
   */
  private Long m_tracking;

  /**
   * trackings to update, held as the map's keys
   */
  private HashMap m_trackings;

  DBQMsgUpdateEvt( Long tracking, short status )
  {
    m_status = status;
    m_tracking = tracking;
  }
  
  DBQMsgUpdateEvt( HashMap trackings, short status )
  {
    m_status = status;
    m_trackings = trackings;
  }

  protected int memSizeBody()
  {
    // The 8, 4 and 2 account for the fixed fields, plus 16 bytes per map entry. For example, 3
    // trackings give 14 + 48 = 62.
    return Long.SIZE/Byte.SIZE + 4 + 2 + (m_trackings == null ? 0 : m_trackings.size() * (Long.SIZE/Byte.SIZE) * 2);
  }

  public void redo( RecoveryMgr rm )
  {
    // A null map means the single-tracking constructor was used. An empty map redoes nothing. Map
    // values are ignored.
    if ( m_trackings == null )
      rm.redoDBQMsgUpdateEvt( m_tracking, m_status );
    else if ( !m_trackings.isEmpty() )
    {
      Iterator iter = m_trackings.keySet().iterator();
      while( iter.hasNext() )
      {
        rm.redoDBQMsgUpdateEvt( (Long)iter.next(), m_status );
      }
    }
  }
}
