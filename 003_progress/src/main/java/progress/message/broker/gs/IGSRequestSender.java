package progress.message.broker.gs;

/**
 * A protocol to send a request from Manager Thread to Broker Queue Thread.
 */
public interface IGSRequestSender 
{
  void start();
  
  void shutdown();
  
  void sendRequest(IGSRemoteRequest request);

  /**
   * Takes the same parameters as GSTransport.sendRequestFailure.
   */
  public void sendRequestFailure(GSRequest gsRequest, String remoteNode, int reason, String reportingBroker);
}
