package progress.message.broker;

import progress.message.zclient.ClientSecurityContext;

/**
 * Returns a new display info for each call. All parsing happens in its constructor.
 */
public class BrokerSecurityContextDisplayInfoFactory implements ClientSecurityContext.ISecurityContextDisplayInfoFactory {

  /**
   * @return an instance of BSCDI which has type & name in appropriate form
   * @see progress.message.zclient.ClientSecurityContext.ISecurityContextDisplayInfoFactory#createSecurityContextDisplayInfo(progress.message.zclient.ClientSecurityContext)
   */
  @Override
  public ClientSecurityContext.ISecurityContextDisplayInfo createSecurityContextDisplayInfo(ClientSecurityContext csc) {
    return new BrokerSecurityContextDisplayInfo(csc);
  }

}
