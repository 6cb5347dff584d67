// Stand-in for the management framework's JMSConnectorClient, the JMX-over-JMS client (outside code we do not have).
package com.bradetec.mf.jmx.client;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import com.bradetec.mf.common.AbstractApplicationComponent;

/**
 * Calls the management operations and attributes of the components of the domain. A container
 * registers its component here under its canonical name ("Domain1.Container1:ID=Broker1"), as an
 * MBean whose operations and attributes are the component's public methods (attribute X is
 * getX/isX/setX), and may serve this JVM's components to other JVMs at an "rmi://host:port" URL
 * with the JDK's JMX RMI connector (see serve). A client connected with such a URL reaches the
 * components of the container serving there; with any other URL, those of this JVM.
 */
public class JMSConnectorClient implements IRemoteMBeanServer
{
    private static final MBeanServer s_local = MBeanServerFactory.newMBeanServer();

    private volatile MBeanServerConnection m_connection;
    private JMXConnector m_connector;

    public JMSConnectorClient()
    {
    }

    /** Makes a component reachable under its canonical name (called by the container). */
    public static void registerComponent(String canonicalName, Object component)
    {
        try
        {
            ObjectName name = new ObjectName(canonicalName);
            if (s_local.isRegistered(name))
            {
                s_local.unregisterMBean(name);
            }
            s_local.registerMBean(new ComponentMBean(component), name);
        }
        catch (JMException e)
        {
            throw new IllegalArgumentException("Cannot register " + canonicalName + ": " + e, e);
        }
    }

    public static void unregisterComponent(String canonicalName)
    {
        try
        {
            s_local.unregisterMBean(new ObjectName(canonicalName));
        }
        catch (JMException e)
        {
            // not registered
        }
    }

    /**
     * Serves this JVM's components at url ("rmi://host:port"): an RMI registry on that port holds
     * the JMX connector, which listens on the same port. Closing the result stops both.
     */
    public static Closeable serve(String url) throws IOException, InterruptedException
    {
        Registry created = null;
        for (long end = System.currentTimeMillis() + 5000; created == null;)
        {
            try
            {
                created = LocateRegistry.createRegistry(URI.create(url).getPort());
            }
            catch (ExportException e)
            {
                // the port of a connector closed a moment ago is let go a little later
                if (System.currentTimeMillis() > end)
                {
                    throw e;
                }
                Thread.sleep(10);
            }
        }
        final Registry registry = created;
        final JMXConnectorServer server;
        try
        {
            server = JMXConnectorServerFactory.newJMXConnectorServer(serviceURL(url), null, s_local);
            server.start();
        }
        catch (IOException e)
        {
            UnicastRemoteObject.unexportObject(registry, true);
            throw e;
        }
        return () -> {
            try
            {
                server.stop();
            }
            finally
            {
                UnicastRemoteObject.unexportObject(registry, true);
            }
        };
    }

    /** The JMX address of the connector served at "rmi://host:port". */
    private static JMXServiceURL serviceURL(String url) throws IOException
    {
        String hostPort = url.substring("rmi://".length());
        return new JMXServiceURL("service:jmx:rmi://" + hostPort + "/jndi/rmi://" + hostPort + "/jmxrmi");
    }

    /**
     * Connects to the components served at the address's "rmi://host:port" URL, or to this JVM's
     * for any other URL; an unreachable container is an IllegalStateException.
     */
    public void connect(JMSConnectorAddress address, long timeout)
    {
        String url = address.toString();
        if (!url.startsWith("rmi://"))
        {
            m_connection = s_local;
            return;
        }
        try
        {
            m_connector = JMXConnectorFactory.connect(serviceURL(url));
            m_connection = m_connector.getMBeanServerConnection();
        }
        catch (IOException e)
        {
            throw new IllegalStateException("No container serves " + url + ": " + e.getMessage(), e);
        }
    }

    public void disconnect()
    {
        m_connection = null;
        if (m_connector != null)
        {
            try
            {
                m_connector.close();
            }
            catch (IOException e)
            {
                // the container is gone already
            }
            m_connector = null;
        }
    }

    public boolean isConnected()
    {
        return m_connection != null;
    }

    /** The connection to the components (for callers that need a JMX connection). */
    public MBeanServerConnection getMBeanServerConnection()
    {
        if (m_connection == null)
        {
            throw new IllegalStateException("Not connected");
        }
        return m_connection;
    }

    public Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws Exception
    {
        return getMBeanServerConnection().invoke(name, operation, params, signature);
    }

    public Object getAttribute(ObjectName name, String attribute) throws Exception
    {
        return getMBeanServerConnection().getAttribute(name, attribute);
    }

    public AttributeList getAttributes(ObjectName name, String[] attributes) throws Exception
    {
        return getMBeanServerConnection().getAttributes(name, attributes);
    }

    public AttributeList setAttributes(ObjectName name, AttributeList attributes) throws Exception
    {
        return getMBeanServerConnection().setAttributes(name, attributes);
    }

    /** Notifications of the components are written to their container's log only. */
    public void addNotificationListener(ObjectName name, javax.management.NotificationListener listener,
                                        javax.management.NotificationFilter filter, Object handback) throws Exception
    {
        checkRegistered(name);
    }

    public void removeNotificationListener(ObjectName name, javax.management.NotificationListener listener) throws Exception
    {
        checkRegistered(name);
    }

    private void checkRegistered(ObjectName name) throws Exception
    {
        if (!getMBeanServerConnection().isRegistered(name))
        {
            throw new InstanceNotFoundException(name.toString());
        }
    }

    public void setAttribute(ObjectName name, Attribute attribute) throws Exception
    {
        getMBeanServerConnection().setAttribute(name, attribute);
    }

    /** A component as an MBean: its own attribute and operation infos, its public methods called. */
    private static final class ComponentMBean implements DynamicMBean
    {
        private final Object m_target;

        ComponentMBean(Object target)
        {
            m_target = target;
        }

        public MBeanInfo getMBeanInfo()
        {
            if (m_target instanceof AbstractApplicationComponent)
            {
                AbstractApplicationComponent c = (AbstractApplicationComponent)m_target;
                return new MBeanInfo(m_target.getClass().getName(), null, c.getAttributeInfos(), null, c.getOperationInfos(),
                                     c.getNotificationInfos());
            }
            return new MBeanInfo(m_target.getClass().getName(), null, null, null, null, null);
        }

        public Object invoke(String operation, Object[] params, String[] signature) throws MBeanException, ReflectionException
        {
            Object[] args = params == null ? new Object[0] : params;
            Method m;
            try
            {
                Class<?>[] types = new Class<?>[args.length];
                for (int i = 0; i < types.length; i++)
                {
                    types[i] = classFor(signature[i], m_target.getClass().getClassLoader());
                }
                m = m_target.getClass().getMethod(operation, types);
            }
            catch (ClassNotFoundException | NoSuchMethodException e)
            {
                throw new ReflectionException(e, "No operation " + operation);
            }
            return call(m, args);
        }

        private Object call(Method m, Object... args) throws MBeanException, ReflectionException
        {
            try
            {
                return m.invoke(m_target, args);
            }
            catch (InvocationTargetException e)
            {
                Throwable t = e.getTargetException();
                throw t instanceof Exception ? new MBeanException((Exception)t, t.getMessage()) : new MBeanException(null, String.valueOf(t));
            }
            catch (IllegalAccessException e)
            {
                throw new ReflectionException(e);
            }
        }

        private static Class<?> classFor(String name, ClassLoader loader) throws ClassNotFoundException
        {
            switch (name)
            {
                case "int": return int.class;
                case "long": return long.class;
                case "short": return short.class;
                case "boolean": return boolean.class;
                case "byte": return byte.class;
                case "char": return char.class;
                case "float": return float.class;
                case "double": return double.class;
                default: return Class.forName(name, false, loader == null ? JMSConnectorClient.class.getClassLoader() : loader);
            }
        }

        public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException
        {
            for (String prefix : new String[] { "get", "is" })
            {
                try
                {
                    return call(m_target.getClass().getMethod(prefix + attribute));
                }
                catch (NoSuchMethodException e)
                {
                    // try the next form
                }
            }
            throw new AttributeNotFoundException(attribute);
        }

        public AttributeList getAttributes(String[] attributes)
        {
            AttributeList list = new AttributeList();
            for (String a : attributes)
            {
                try
                {
                    list.add(new Attribute(a, getAttribute(a)));
                }
                catch (JMException e)
                {
                    // attributes the component does not have are left out
                }
            }
            return list;
        }

        public void setAttribute(Attribute attribute) throws AttributeNotFoundException, MBeanException, ReflectionException
        {
            Object v = attribute.getValue();
            for (Method m : m_target.getClass().getMethods())
            {
                if (m.getName().equals("set" + attribute.getName()) && m.getParameterCount() == 1
                    && (v == null || m.getParameterTypes()[0].isInstance(v)))
                {
                    call(m, v);
                    return;
                }
            }
            throw new AttributeNotFoundException(attribute.getName());
        }

        public AttributeList setAttributes(AttributeList attributes)
        {
            AttributeList set = new AttributeList();
            for (Object o : attributes)
            {
                try
                {
                    setAttribute((Attribute)o);
                    set.add(o);
                }
                catch (JMException e)
                {
                    // left out of the attributes set
                }
            }
            return set;
        }
    }
}
