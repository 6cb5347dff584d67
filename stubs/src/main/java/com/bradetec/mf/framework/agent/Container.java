// Stand-in for the management framework's container, which hosts a managed component (outside code we do not have).
package com.bradetec.mf.framework.agent;

import java.io.File;
import java.net.InetAddress;
import java.util.Map;

import com.bradetec.mf.common.AbstractApplicationComponent;
import com.bradetec.mf.common.dirconfig.InMemoryDirectory;

/**
 * Starts a container from a plain configuration file (see {@link ConfigFile}): loads the file's
 * elements into the in-memory directory, registers the directory triggers it names, creates the
 * component, calls init(context) and start(), and on exit (shutdown hook, Ctrl-C) stop() and
 * destroy().
 * <p>
 * Usage: java com.bradetec.mf.framework.agent.Container [config file]  (default conf/broker.conf)
 * <p>
 * [container] settings: domain (default Domain1), name (default Container1), component (the
 * component's name), config (the full name of its configuration element), class (the component
 * class, default com.bradetec.mq.components.BrokerComponent), triggers (comma-separated trigger
 * classes), connector (an rmi://host:port URL at which the component's management operations
 * are served to other JVMs, such as the console's Manage side; none without it) and
 * property.NAME = VALUE (system properties set before the component loads).
 */
public final class Container
{
    private final Map<String, String> m_settings;
    private final InMemoryDirectory m_directory;
    private ComponentContext m_context;
    private AbstractApplicationComponent m_component;
    private java.io.Closeable m_connector;

    public Container(ConfigFile config, InMemoryDirectory directory) throws Exception
    {
        m_settings = config.getContainerSettings();
        m_directory = directory;
        for (Map.Entry<String, String> e : m_settings.entrySet())
        {
            if (e.getKey().startsWith("property."))
            {
                System.setProperty(e.getKey().substring("property.".length()), e.getValue());
            }
        }
        if (System.getProperty("bradetec.mf.privateHost") == null)
        {
            System.setProperty("bradetec.mf.privateHost", InetAddress.getLocalHost().getHostName());
        }
        config.load(directory);
        String triggers = setting("triggers", "");
        for (String t : triggers.split(","))
        {
            if (t.trim().length() > 0)
            {
                directory.addTrigger(t.trim());
            }
        }
    }

    private String setting(String name, String defaultValue)
    {
        String v = m_settings.get(name);
        return v == null || v.length() == 0 ? defaultValue : v;
    }

    /** Creates the component, then calls init(context) and start(). */
    public synchronized void load() throws Exception
    {
        String configID = m_settings.get("config");
        if (configID == null)
        {
            throw new IllegalArgumentException("[container] has no \"config\" (the component's configuration element)");
        }
        String componentName = setting("component", configID.substring(configID.lastIndexOf('/') + 1));
        m_context = new ComponentContext(m_directory, setting("domain", m_directory.getDomainName()), setting("name", "Container1"),
                                         componentName, configID, this, System.out);
        Class<?> c = Class.forName(setting("class", "com.bradetec.mq.components.BrokerComponent"));
        m_component = (AbstractApplicationComponent)c.getConstructor().newInstance();
        m_context.setComponent(m_component);
        com.bradetec.mf.jmx.client.JMSConnectorClient.registerComponent(m_context.getComponentName().getCanonicalName(), m_component);
        if (setting("connector", "").length() > 0)
        {
            m_connector = com.bradetec.mf.jmx.client.JMSConnectorClient.serve(setting("connector", ""));
        }
        m_context.logMessage("Loading component " + c.getName() + " with configuration " + configID, 3);
        m_component.init(m_context);
        m_component.start();
        m_context.logMessage("Component started, state " + m_component.getStateString(), 3);
    }

    /** Calls stop() and destroy() on the component. */
    public synchronized void unload()
    {
        if (m_component == null)
        {
            return;
        }
        AbstractApplicationComponent component = m_component;
        m_component = null;
        try
        {
            if (component.getState().shortValue() != 1)
            {
                component.stop();
            }
        }
        catch (RuntimeException e)
        {
            m_context.logMessage("Failed to stop the component", e, 1);
        }
        finally
        {
            component.destroy();
            com.bradetec.mf.jmx.client.JMSConnectorClient.unregisterComponent(m_context.getComponentName().getCanonicalName());
            if (m_connector != null)
            {
                try
                {
                    m_connector.close();
                }
                catch (java.io.IOException e)
                {
                    m_context.logMessage("Failed to stop the connector", e, 1);
                }
                m_connector = null;
            }
            m_context.close();
        }
    }

    /** Unloads and loads the component again, on a thread of its own. */
    void restart()
    {
        Thread t = new Thread("Container restart")
        {
            public void run()
            {
                unload();
                try
                {
                    load();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    public AbstractApplicationComponent getComponent()
    {
        return m_component;
    }

    public ComponentContext getContext()
    {
        return m_context;
    }

    public static void main(String[] args) throws Exception
    {
        File file = new File(args.length > 0 ? args[0] : "conf/broker.conf");
        final Container container = new Container(new ConfigFile(file), InMemoryDirectory.getDirectory());
        Runtime.getRuntime().addShutdownHook(new Thread("Container shutdown")
        {
            public void run()
            {
                container.unload();
            }
        });
        try
        {
            container.load();
        }
        catch (Exception e)
        {
            System.out.println("Component failed to start: " + e);
            e.printStackTrace(System.out);
            System.exit(1);
        }
    }
}
