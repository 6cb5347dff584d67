/*
 * Builds the context object for a client by stacking wrappers over a BaseClientContext.
 * Fault-tolerant clients get an XOnceClientContextWrapper. Durable, group-subscription or neighbor
 * clients then get one more outer wrapper around whatever was built. Clients with no wrapper are
 * offered to the factories made by loadFactories, in configured order, and fall back to a plain
 * BaseClientContext. refreshWrappers and removeXOnceWrapper walk the delegate chain to drop an
 * XOnce wrapper and, if needed, insert a new one above the base context.
 */
package progress.message.broker;

import java.util.ArrayList;

import progress.message.interbroker.NeighborClientContext;
import progress.message.resources.prMessageFormat;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.SessionConfig;

public class ClientContextCreator extends DebugObject
{
  // asked in turn for the context of a client with no special wrapping
  private static ClientContextFactory[] s_factories = new ClientContextFactory[0];

  /**
   * All members are static; the private constructor keeps the class from being instantiated from
   * outside.
   */
  private ClientContextCreator()
  {
     debugName("ClientContextCreator");       
  }

  public static IClientContext createCC(long clientId, ClientSecurityContext csc, 
    AgentConnection connection, boolean replicated)
  {
    IClientContext result = null;
    // A fault-tolerant connection first marks csc fault tolerant and copies the connection's
    // reconnect timeout and client IP address into it.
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
      // A security context that is already fault tolerant still gets the XOnce wrapper when there
      // is no connection or it is not fault tolerant, and csc is left unchanged.
      IClientContextWrapper wrapper = 
        new XOnceClientContextWrapper(bcc, null);
      result = wrapper;
    }
    
    // At most one of these three wrappers is applied, always outermost; e.g. a fault-tolerant
    // durable client ends as DurableClientContext over XOnceClientContextWrapper over
    // BaseClientContext.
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
      // The neighbor test skips the broker's own client id and runs only when the interbroker hook
      // is set.
      result = initResult(clientId, connection, csc, result);
      IClientContextWrapper wrapper = new NeighborClientContext(result, null);
      result = wrapper;
    }
    
    // A wrapped result never reaches the factories.
    if (result != null) return result;
    
    // A client with no special wrapping gets the context of the first factory that makes one for
    // it (an HTTP direct client its HttpClientContext), else a plain base context.
    for (ClientContextFactory factory : s_factories)
    {
      // A factory returns null to decline; the first non-null context is used.
      IClientContext cc = factory.createContext(clientId, csc, connection);
      if (cc != null) return cc;
    }
    return new BaseClientContext(clientId, csc, connection, null);
  }

  /**
   * Makes the client context factories named by Config.CLIENT_CONTEXT_FACTORY, when HTTP direct
   * is enabled; one that cannot be made is logged and left out.
   */
  static void loadFactories()
  {
    ArrayList<ClientContextFactory> factories = new ArrayList<ClientContextFactory>();
    // With HTTP direct off, no names are tried and s_factories ends up empty.
    String[] names = Config.ENABLE_HTTP_DIRECT ? Config.CLIENT_CONTEXT_FACTORY : new String[0];
    for (String name : names)
    {
      String error;
      try
      {
        // Each class needs a public no-argument constructor and must implement
        // ClientContextFactory; on success, continue skips the logging below.
        factories.add((ClientContextFactory)Class.forName(name).getConstructor().newInstance());
        continue;
      }
      catch (ClassNotFoundException e)
      {
        error = prMessageFormat.format(prAccessor.getString("CTXFAC_CLSNOTFOUND"), new Object[] {name});
      }
      catch (InstantiationException e)
      {
        error = prMessageFormat.format(prAccessor.getString("CTXFAC_ABSTRACT"), new Object[] {name});
      }
      catch (IllegalAccessException | NoSuchMethodException e)
      {
        error = prMessageFormat.format(prAccessor.getString("CTXFAC_ACCESS"), new Object[] {name});
      }
      catch (ClassCastException e)
      {
        error = prMessageFormat.format(prAccessor.getString("CTXFAC_CAST"), new Object[] {name});
      }
      catch (Exception e)
      {
        error = e.toString();
      }
      // Reached only after a failure; the failing name is logged and loading moves on to the next
      // name.
      Config.logMessage(prAccessor.getString("CTXFAC_LOADERROR") + error, Config.WARNING);
    }
    // The array is swapped in only after every name has been tried.
    s_factories = factories.toArray(new ClientContextFactory[factories.size()]);
  }
  
  /**
   * Returns result if it is set, else a new BaseClientContext, so that an outer wrapper always has
   * a delegate.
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
   * Drops any existing XOnce wrapper, then adds a new one only if csc is now fault tolerant. The
   * base context is found by walking delegates from cc, and an assertion failure is thrown if no
   * BaseClientContext is reached. With no wrapper chain, the new XOnce wrapper becomes the
   * returned top level; otherwise it replaces the delegate of the wrapper that points at the base
   * context.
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
        // Points the base context back at its new wrapper so that both links of the chain agree.
        baseCC.setDelegator(wrapper);
        root = wrapper;
      }
      else
      {
        // get the wrapper which delegates to baseCC and replace it
        // with xonce wrapper
        IClientContextWrapper parent = root.getParentDelegator(baseCC);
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
    // Walks the delegate chain down to the first XOnce wrapper, stopping early at a context that
    // is not a wrapper.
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
      // The XOnce wrapper unlinks itself using its delegator, and the context it returns becomes
      // the new top level.
      wrapper =  xoWrapper.removeFromDelegationTree(wrapper.getDelegator());
    }
    return wrapper;
  }
}
