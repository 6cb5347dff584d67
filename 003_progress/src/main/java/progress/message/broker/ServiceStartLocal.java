/*
 * Starts, once per process, the services listed in Config.SERVICE_START_LOCALS, loading each class
 * by name, creating it with its no-argument constructor, setting its config path and registering
 * it on the shared connection. A class that fails is logged and skipped. shutdown runs
 * base_shutdown on each service started.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.Enumeration;

import progress.message.util.LinkedList;
import progress.message.zclient.Connection;

class ServiceStartLocal
{
	private static volatile LinkedList s_services = null;
    private static Object LOCK_OBJ = new Object();

	public static void start(Connection connection)
	{
		// Unlocked check of the volatile field; the second check inside the lock stops two threads
		// from both starting services.
		if (s_services != null)
			return;
        
        synchronized(LOCK_OBJ)
        {
            if (s_services != null)
                return;
            
			// The list is set before the loop, so later callers return at once; it is never reset,
			// so start after shutdown does nothing.
			s_services = new LinkedList();
			for (int i = 0; i < Config.SERVICE_START_LOCAL_NUM; i++)
			{
				try
				{
					Class service_class = Class.forName(Config.SERVICE_START_LOCALS [i]);
					Service service = (Service) service_class.newInstance();
					service.setConfigPath(Config.SERVICE_CONFIG_PATH [i]);
					service.register(connection);
					s_services.append(service);
				}
				catch (Exception e)
				{
					BrokerComponent.getComponentContext().logMessage(e.toString(),Config.WARNING);
                    BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR257")+
									Config.SERVICE_START_LOCALS [i] + "'",Config.WARNING);
				}
			}
		}
	}

	public static void shutdown()
	{
		if (s_services == null)
			return;

		Enumeration services = s_services.elements();
		while (services.hasMoreElements())
		{
			Service service = (Service) services.nextElement();
			try
			{
				service.base_shutdown();
			}
			catch (Exception e)
			{
				BrokerComponent.getComponentContext().logMessage("Unable to shutdown service: '" + service.getClass() + "'",Config.WARNING);
			}
		}
	}
}
