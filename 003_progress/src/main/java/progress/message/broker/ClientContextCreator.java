package progress.message.broker;

import progress.message.interbroker.NeighborClientContext;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.SessionConfig;

public class ClientContextCreator extends DebugObject
{
  private ClientContextCreator()
  {
     debugName("ClientContextCreator");       
  }

  /**
   * Builds the client context chain: the XOnce wrapper for fault-tolerant or replicated clients,
   * then durable, group-subscription or neighbor wrappers over it.
   */
  public static IClientContext createCC(long clientId, ClientSecurityContext csc, 
    AgentConnection connection, boolean replicated)
  {
    IClientContext result = null;
    if (connection != null && connection.getFaultTolerant())
    {
      // fault tolerant connection
      csc.setFaultTolerant(true);
      csc.setFaultTolerantReconnectTimeout(
        connection.getClientConnectParms().getFaultTolerantReconnectTimeout());
      csc.setClientIPAddress(connection.getHostIpAddrStr());
      IClientContext bcc = 
        new BaseClientContext(clientId, csc, connection, null);
      IClientContextWrapper wrapper = 
        new XOnceClientContextWrapper(bcc, null);
      result = wrapper;
    }
    else if (csc.isFaultTolerant())
    {
      // replicated client
      IClientContext bcc = 
        new BaseClientContext(clientId, csc, connection, null);    
      IClientContextWrapper wrapper = 
        new XOnceClientContextWrapper(bcc, null);
      result = wrapper;
    }
    
    // The durable, group and neighbor wrappers exclude each other; the first matching test wins.
    if (csc.getAppid().startsWith("$DURABLE$"))
    {
      result = initResult(clientId, connection, csc, result);
      IClientContextWrapper wrapper = new DurableClientContext(result, null);
      result = wrapper;
    }
    else if (SessionConfig.isGroupSubscriptionAppid(csc.getAppid()))
    {
      result = initResult(clientId, connection, csc, result);
      IClientContextWrapper wrapper = new GroupSubscriptionClientContext(result, null);
      result = wrapper;
    }
    else if (clientId != SessionConfig.stringToClientId(
            Config.BROKER_UID, "Broker") && 
            InterbrokerHook.isSet() && InterbrokerHook.isNeighbor(clientId))      
    {
      result = initResult(clientId, connection, csc, result);
      IClientContextWrapper wrapper = new NeighborClientContext(result, null);
      result = wrapper;
    }
    
    if (result != null) return result;
    
    // A client with no special wrapping gets a plain base context.
    return new BaseClientContext(clientId, csc, connection, null);
  }
  
  /**
   * Wrappers must enclose an existing context, so a base context is made when none has been built
   * yet.
   */
  private static IClientContext initResult(long clientId, AgentConnection connection, 
      ClientSecurityContext csc, IClientContext result)
  {
    if (result == null) 
    {
      result = new BaseClientContext(clientId, csc, connection, null);          
    }
    
    return result;
  }

  /**
   * Drops any existing XOnce wrapper and adds a new one directly over the base context when the
   * security context is fault tolerant.
   */
  public static IClientContext refreshWrappers(IClientContext cc,
    ClientSecurityContext csc)
  {
    boolean isXOnce = csc.isFaultTolerant();
    IClientContext newTopLevelCC = cc;
    if (cc.getXOnceHandle() != null)
    {
      // remove xonce wrapper if contained in cc
      newTopLevelCC = ClientContextCreator.removeXOnceWrapper(cc);
    }
    
    if (isXOnce)
    {
      IClientContextWrapper root = null;
      if (newTopLevelCC instanceof IClientContextWrapper)
      {
        // cc is wrapper chain.
        root = (IClientContextWrapper)cc;
      }
     
      // find the basecc
      IClientContext baseCC = cc;
      // Walks the delegate chain down to the base context; a chain ending without one is an
      // internal error.
      while (!(baseCC instanceof BaseClientContext))
      {
        if (!(baseCC instanceof IClientContextWrapper))
        {
          throw new EAssertFailure("Error in cc delegation tree: no BaseClientContext: "
            + cc);
        }
        baseCC = ((IClientContextWrapper)baseCC).getDelegate();        
      }
      
      if (root == null)
      {
        // just add the xonce wrapper as the root
        IClientContextWrapper wrapper = 
          new XOnceClientContextWrapper(baseCC, null);       
        
        newTopLevelCC  = wrapper;
        baseCC.setDelegator(wrapper);
        root = wrapper;
      }
      else
      {
        // get the wrapper which delegates to baseCC and replace it
        // with xonce wrapper
        IClientContextWrapper parent = root.getParentDelegator(baseCC);
        // The new XOnce wrapper takes the place of the base context under its immediate parent, so
        // outer wrappers stay as they are.
        parent.setDelegate(new XOnceClientContextWrapper(baseCC, root));
      }
    }
    return newTopLevelCC;
  }

  /**
   * @return the new top level cc, removed of xonce wrapper
   */
  static IClientContext removeXOnceWrapper(IClientContext cc)
  {
    IClientContext wrapper = cc;
    XOnceClientContextWrapper xoWrapper  = null;
    while  ((wrapper instanceof IClientContextWrapper))
    {
      
      if (wrapper instanceof XOnceClientContextWrapper)
      {
        xoWrapper = (XOnceClientContextWrapper)wrapper;
        break;
      }
      wrapper = ((IClientContextWrapper)wrapper).getDelegate();
    }
    if (xoWrapper != null)
    {
      wrapper =  xoWrapper.removeFromDelegationTree(wrapper.getDelegator());
    }
    return wrapper;
  }
}
