// Stand-in for the management framework's JMSConnectorClient, the JMX-over-JMS client (outside code we do not have).
package com.bradetec.mf.jmx.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * Calls the management operations and attributes of the components of the domain. The
 * components of this process's containers register here under their canonical names
 * ("Domain1.Container1:ID=Broker1"); operations and attributes are their public methods
 * (attribute X is getX/isX/setX).
 */
public class JMSConnectorClient implements IRemoteMBeanServer
{
    private static final ConcurrentHashMap<String, Object> s_components = new ConcurrentHashMap<String, Object>();

    private volatile JMSConnectorAddress m_address;

    public JMSConnectorClient()
    {
    }

    /** Makes a component reachable under its canonical name (called by the container). */
    public static void registerComponent(String canonicalName, Object component)
    {
        s_components.put(canonicalName, component);
    }

    public static void unregisterComponent(String canonicalName)
    {
        s_components.remove(canonicalName);
    }

    public void connect(JMSConnectorAddress address, long timeout)
    {
        m_address = address;
    }

    public void disconnect()
    {
        m_address = null;
    }

    public boolean isConnected()
    {
        return m_address != null;
    }

    private Object target(ObjectName name) throws InstanceNotFoundException
    {
        if (m_address == null)
        {
            throw new IllegalStateException("Not connected");
        }
        Object c = s_components.get(name.getCanonicalName());
        if (c == null)
        {
            c = s_components.get(name.toString());
        }
        if (c == null)
        {
            throw new InstanceNotFoundException(name.toString());
        }
        return c;
    }

    public Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws Exception
    {
        Object target = target(name);
        Object[] args = params == null ? new Object[0] : params;
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < types.length; i++)
        {
            types[i] = classFor(signature[i], target.getClass().getClassLoader());
        }
        Method m;
        try
        {
            m = target.getClass().getMethod(operation, types);
        }
        catch (NoSuchMethodException e)
        {
            throw new ReflectionException(e, "No operation " + operation + " on " + name);
        }
        try
        {
            return m.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            Throwable t = e.getTargetException();
            throw t instanceof Exception ? new MBeanException((Exception)t, t.getMessage()) : new MBeanException(null, String.valueOf(t));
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

    public Object getAttribute(ObjectName name, String attribute) throws Exception
    {
        Object target = target(name);
        for (String prefix : new String[] { "get", "is" })
        {
            try
            {
                return target.getClass().getMethod(prefix + attribute).invoke(target);
            }
            catch (NoSuchMethodException e)
            {
                // try the next form
            }
            catch (InvocationTargetException e)
            {
                Throwable t = e.getTargetException();
                throw t instanceof Exception ? new MBeanException((Exception)t, t.getMessage()) : new MBeanException(null, String.valueOf(t));
            }
        }
        throw new AttributeNotFoundException(attribute);
    }

    public AttributeList getAttributes(ObjectName name, String[] attributes) throws Exception
    {
        AttributeList list = new AttributeList();
        for (String a : attributes)
        {
            try
            {
                list.add(new Attribute(a, getAttribute(name, a)));
            }
            catch (AttributeNotFoundException e)
            {
                // attributes the component does not have are left out
            }
        }
        return list;
    }

    public AttributeList setAttributes(ObjectName name, AttributeList attributes) throws Exception
    {
        AttributeList set = new AttributeList();
        for (Object o : attributes)
        {
            setAttribute(name, (Attribute)o);
            set.add(o);
        }
        return set;
    }

    /** Notifications of in-process components are written to their container's log only. */
    public void addNotificationListener(ObjectName name, javax.management.NotificationListener listener,
                                        javax.management.NotificationFilter filter, Object handback) throws Exception
    {
        target(name);
    }

    public void removeNotificationListener(ObjectName name, javax.management.NotificationListener listener) throws Exception
    {
        target(name);
    }

    public void setAttribute(ObjectName name, Attribute attribute) throws Exception
    {
        Object target = target(name);
        Object v = attribute.getValue();
        for (Method m : target.getClass().getMethods())
        {
            if (m.getName().equals("set" + attribute.getName()) && m.getParameterCount() == 1
                && (v == null || m.getParameterTypes()[0].isInstance(v)))
            {
                m.invoke(target, v);
                return;
            }
        }
        throw new AttributeNotFoundException(attribute.getName());
    }
}
