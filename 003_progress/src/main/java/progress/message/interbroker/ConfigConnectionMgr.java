/*
 * Owns the interbroker config connection and the beans created on the agent registrar's admin
 * connection, with a security bean only when security is enabled. Its run loop is a keep-alive.
 * Every 30 seconds, or sooner when stopConfigServer notifies the shared monitor, it publishes a
 * no-op message on the config connection's default session. It then cleans up every connection
 * queued in m_oldConnections, ending after a pass that sees Broker.exiting.
 */
package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.broker.EStartupFailure;
import progress.message.client.EGeneralException;
import progress.message.client.ENotConnected;
import progress.message.client.EUnusableConnection;
import progress.message.security.SecurityBean;
import progress.message.zclient.Connection;
import progress.message.zclient.Message;

public final
class ConfigConnectionMgr implements Runnable
{



  ConfigConnectionMgr(Interbroker ib) throws EStartupFailure
  {
    m_ib = ib;

    //create the config bean
    AgentRegistrar reg = ib.getAgentRegistrar();
    m_configBean = IBConfigBean.createLocalBean(reg.getAdminConnection());

    // create the security bean if security is enabled
    if (Config.ENABLE_SECURITY)
       m_securityBean = SecurityBean.createLocalBean(
                             reg.getAdminConnection());
  }

  void startEventDelivery() throws EStartupFailure
  {
    m_deliveryStarted = true;

    // Delivery is started only when a config server name is configured and a connection exists;
    // not-connected and unusable-connection errors are ignored, while any other failure is logged
    // and aborts startup.
    if (!InterbrokerConfig.CONFIG_SERVER.equals("") && m_configConnection != null)
    {
      try
      {
        //start delivery on the config connection
        m_configConnection.startDelivery();
      }
      catch (ENotConnected ne)
      {
      }
      catch (EUnusableConnection ee)
      {
      }
      catch (EGeneralException e)
      {
	BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
	throw new EStartupFailure("Could not start delivery of interbroker config events: " + e);
      }
    }
  }

  public IBConfigBean getConfigBean()
  {
    return m_configBean;
  }

  SecurityBean getSecurityBean()
  {
     return m_securityBean;
  }

  Connection getConnection()
  {
    return m_configConnection;
  }

  /**
   * Wakes the keep-alive loop first, then cleans up the connection, then waits up to five seconds
   * for the keep-alive thread before interrupting it.
   */
  public void stopConfigServer()
  {
    synchronized (x)
    {
      x.notifyAll();
    }

    if (m_configConnection != null)
    {
      m_configConnection.cleanUp();
    }

    if ((m_keepAliveThread != null) && m_keepAliveThread .isAlive())
    {
      try 
      {
        m_keepAliveThread.join(5000);
      }
      catch (Exception e)
      {}

      if (m_keepAliveThread.isAlive())
        m_keepAliveThread.interrupt();
    }
  }

  public void run()
  {
    Message m = new Message("$ISYS.null");
    
    while (true)
    {
      try
      {
        synchronized(x)
        {
          x.wait(30000);
        }
      }
      catch (InterruptedException e)
      {
      }

      //Send a no-op message to keep the connection alive
      try
      {
	// Publish failures are ignored so the loop keeps running.
	m_configConnection.getDefaultSession().publish(m, 0, false);
      }
      catch (EGeneralException e)
      {
      }

      synchronized (m_oldConnections)
        {
        if (!m_oldConnections.isEmpty())
          {
          for (int i = m_oldConnections.size(); i-- >0;)
            {
            ((Connection)m_oldConnections.elementAt(i)).cleanUp();
            }
          }
        }

      // The exit flag is checked only at the end of a pass, so a started pass always finishes its
      // publish and cleanup first.
      if (Broker.exiting)
        break;
    }

  }
  private Interbroker m_ib;
  private volatile Connection m_configConnection;
  private Thread m_keepAliveThread;
  private Vector m_oldConnections = new Vector();
  private volatile boolean m_deliveryStarted;
  private IBConfigBean m_configBean;
  private SecurityBean m_securityBean;
  private Object x = new Object();
}
