// Stand-in for the management console's plugin context (outside code we do not have).
package com.bradetec.ma.gui;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;

import com.bradetec.ma.gui.domain.DomainConnectionModel;
import com.bradetec.ma.plugin.IConfigContext;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IPluginFactory;
import com.bradetec.ma.plugin.IRuntimeContext;
import com.bradetec.ma.plugin.PluginLibrary;
import com.bradetec.mx.config.IConfigServer;

/**
 * The context every plugin of one console connection shares: the connection, the config server
 * and the plugin factories, found by walking the child factories of the root factories and
 * indexed by their TYPE attribute (config and runtime factories apart).
 */
public class ConsolePluginContext implements IPluginContext
{
    private final MgmtConsole m_console;
    private final DomainConnectionModel m_connection;
    private final MBeanServerConnection m_mbeanServer;
    private final Map m_configFactories = new HashMap();
    private final Map m_runtimeFactories = new HashMap();
    private final IConfigContext m_configContext = new IConfigContext()
    {
        public IConfigServer getConfigServer()
        {
            return m_connection.getConfigServer();
        }

        public IPluginFactory getPluginFactory(String type, String configVersion, String productVersion)
        {
            return (IPluginFactory)m_configFactories.get(type);
        }
    };
    private final IRuntimeContext m_runtimeContext = new IRuntimeContext()
    {
        public IPluginFactory getPluginFactory(String type, String configVersion, String productVersion)
        {
            return (IPluginFactory)m_runtimeFactories.get(type);
        }

        public MBeanServerConnection getMBeanServerConnection()
        {
            return m_mbeanServer;
        }
    };
    private final PluginLibrary m_library = new PluginLibrary(m_configContext);

    public ConsolePluginContext(MgmtConsole console, DomainConnectionModel connection, MBeanServerConnection mbeanServer,
                                IPluginFactory[] configRoots, IPluginFactory[] runtimeRoots)
    {
        m_console = console;
        m_connection = connection;
        m_mbeanServer = mbeanServer;
        for (int i = 0; i < configRoots.length; i++)
        {
            index(configRoots[i], m_configFactories);
        }
        for (int i = 0; i < runtimeRoots.length; i++)
        {
            index(runtimeRoots[i], m_runtimeFactories);
        }
    }

    private static void index(IPluginFactory factory, Map into)
    {
        String type = factory.getAttributes().getType();
        if (type == null || into.containsKey(type))
        {
            return;
        }
        into.put(type, factory);
        IPluginFactory[] children = factory.getChildFactories();
        for (int i = 0; children != null && i < children.length; i++)
        {
            index(children[i], into);
        }
    }

    /** The config factories by type. */
    public Map getConfigFactories()
    {
        return m_configFactories;
    }

    public Map getRuntimeFactories()
    {
        return m_runtimeFactories;
    }

    public IConfigContext getConfigContext()
    {
        return m_configContext;
    }

    public IRuntimeContext getRuntimeContext()
    {
        return m_runtimeContext;
    }

    public DomainConnectionModel getConnectionInfo()
    {
        return m_connection;
    }

    public MgmtConsole getMgmtConsole()
    {
        return m_console;
    }

    public MgmtConsole getWorkspace()
    {
        return m_console;
    }

    public PluginLibrary getLibrary()
    {
        return m_library;
    }
}
