package progress.message.broker.gs;

import java.io.IOException;

import progress.message.msg.IMgram;
import progress.message.util.IndexedList;

/**
 * Defines the interface implemented by GSPingMgramWrapper and GSReconciliationMgramWrapper.
 */
public interface IGSRemoteRequest 
{
  public String getRemoteNodeName();
  
  
  // return the unique key of the request
  public String getUniqueKey();
  
  /**
   * GSTransport.sendRequest queues the result, adding a guaranteed tracking number if the mgram
   * lacks one.
   */
  public IMgram createMgram() throws IOException;
  
  public String opStr();
  
  public boolean preNodeQueueInsertionInterceptor(IndexedList list);

}
