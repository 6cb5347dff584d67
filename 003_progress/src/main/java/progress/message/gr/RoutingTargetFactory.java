/*
 * Forms a chain of factories that turn routing connection info into an IRemoteBroker.
 * createRoutingTarget asks the subclass's create first and passes the request to the successor
 * only when create returns null. The result is therefore null when no factory in the chain
 * answers. Each factory keeps the router manager, the registrar and a Properties set, which is
 * either taken from the caller or loaded from a file.
 */
package progress.message.gr;

import com.bradetec.mq.components.BrokerComponent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.resources.prMessageFormat;
import progress.message.broker.Config;

public abstract class RoutingTargetFactory 
{
	protected RouterManager m_routerManager;
	protected AgentRegistrar m_agentRegistrar;
	protected RoutingTargetFactory m_successor;
	protected Properties m_properties;
        /**
         * SimpleDateFormat instances are not thread-safe, so each thread gets its own; the
         * pattern's kk gives hours 1 to 24 for the time stamped into warnings.
         */
        private static final ThreadLocal<SimpleDateFormat> DATE_PARSER_THREAD_LOCAL = new ThreadLocal<SimpleDateFormat>()
        {
            protected SimpleDateFormat initialValue()
            {
                return new SimpleDateFormat("yy/MM/dd kk:mm:ss");
            }
        };
	
	public RoutingTargetFactory(RouterManager rmg, AgentRegistrar reg, Properties props, RoutingTargetFactory rtf)
	{
		m_routerManager = rmg;    	
		m_agentRegistrar = reg;
		m_successor = rtf;
		// Without passed properties, the set starts empty.
		m_properties = (props != null) ? props : new Properties();
	}

	public RoutingTargetFactory(RouterManager rmg, AgentRegistrar reg, String propfile, RoutingTargetFactory rtf)
	{
		m_routerManager = rmg;    	
		m_agentRegistrar = reg;
		m_successor = rtf;
		// A null file name leaves m_properties null. A missing or unreadable file logs a warning,
		// with the file name as argument {0} and the current time as {1}, and also sets it to
		// null.
		if (propfile != null)
		{
			m_properties = new Properties();
			try
			{
				m_properties.load(new FileInputStream(propfile));
			}
			catch(FileNotFoundException fnfe)
			{
				Object[] args = new Object[2];
				args[0] = propfile;
				args[1] = DATE_PARSER_THREAD_LOCAL.get().format(new Date(System.currentTimeMillis()));
				String msg = prAccessor.getString("RTFACT_PROPFILE_NOT_FOUND");           
				BrokerComponent.getComponentContext().logMessage(prMessageFormat.format(msg, args), Config.WARNING);              
				m_properties = null;
			}
			catch(IOException ioe)
			{
				Object[] args = new Object[2];
				args[0] = propfile;
				args[1] = DATE_PARSER_THREAD_LOCAL.get().format(new Date(System.currentTimeMillis()));
				String msg = prAccessor.getString("RTFACT_PROPFILE_READ_ERROR");           
				BrokerComponent.getComponentContext().logMessage(prMessageFormat.format(msg, args), Config.WARNING);
				m_properties = null;
			}
		}
	}

	public IRemoteBroker createRoutingTarget(RoutingConnectionInfo rci, String pending_ticket_qname)
	{
		IRemoteBroker rv = null;

		if ( (rv = create(rci, pending_ticket_qname)) == null)
		{
			if (m_successor != null)
			{
				rv = m_successor.createRoutingTarget(rci, pending_ticket_qname);
			}
		}
			
		return rv;
	}


	protected abstract IRemoteBroker create(RoutingConnectionInfo rci, String pending_ticket_qname);
}
