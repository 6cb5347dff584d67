/*
 * Flow-control event exchanged between brokers. The sender writes the registrar id, the broker
 * name and ids taken from the sending-side client context, then the event data. The reader
 * restores these into the inherited fields in the same order.
 */
package progress.message.interbroker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.IClientContext;
import progress.message.broker.fc.FCEvent;

public class IBFCEvent extends FCEvent
{
  /**
   * Must be set before writeCommonData runs, since that method reads the uid and appid from it.
   */
  IClientContext m_sendingSideCC;
    
  
  public IBFCEvent(boolean resumed, short version)
  {
    super(resumed, version);
  }
  
  public IBFCEvent(boolean resumed)
  {
    super(resumed);
  }
  
  
  public void setSendingSideCC(IClientContext blockedCC)
  {
    m_sendingSideCC = blockedCC;
  }
  
  
  /**
   * The layout is a long followed by four UTF strings, and readCommonData reads back the same
   * layout.
   */
  public void writeCommonData(DataOutput out) throws IOException
  {
      out.writeLong(AgentRegistrar.getAgentRegistrar().getId());
      out.writeUTF(Config.BROKER_NAME);              
      
      out.writeUTF(m_sendingSideCC.getUid());
      out.writeUTF(m_sendingSideCC.getAppid());
      out.writeUTF(m_sendingSideCC.getUid());
  }
  
  
  public void readCommonData(DataInput in) throws IOException
  {
    m_receiverSideCid     = in.readLong();
    blockedBroker         = in.readUTF();
    blockedUser           = in.readUTF();
    blockedConnectId      = in.readUTF();
    
    receivingBroker       = in.readUTF();
  }
  
  public void writeEventData(DataOutput out) throws IOException
  {
    super.writeEventData(out);
    
    // Only blocked events carry the pending queue name. A null name is written as an empty string,
    // so the reader always finds a UTF entry.
    if (!isResumedEvt)
    {
      if (blockedPendingQueue != null)
        out.writeUTF(blockedPendingQueue);
      else
        out.writeUTF("");
    }
  }
  
  public void readEventData(DataInput in) throws IOException
  {
    super.readEventData(in);
    
    if (!isResumedEvt)
    {
      // the pending queue name is only present from protocol version 1 on
      if (m_version >= 1)
        blockedPendingQueue = in.readUTF();
      else
        blockedPendingQueue = "";
    }
  }
  
  
  
}
