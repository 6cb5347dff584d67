// Stand-in for the management framework container's component context (outside code we do not have).
package com.bradetec.mf.framework.agent;

import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;

import com.bradetec.mf.common.AbstractApplicationComponent;
import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IFSElementChange;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.config.impl.DeltaElement;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.IChangeHandlerRegistry;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirectoryListener;
import com.bradetec.mf.common.dirconfig.InMemoryDirectory;
import com.bradetec.mf.common.metrics.manager.impl.MetricsManager;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.INotification;

/**
 * The context the container gives the component it hosts. Configuration comes from the
 * {@link InMemoryDirectory}; the elements the component asked to watch are kept, changed in place
 * when the directory changes them, and the component is told (handleElementChange) and its
 * attribute change handlers are called (fireAttributeChangeHandlers). Log and notifications go to
 * standard output.
 */
public class ComponentContext implements IComponentContext, IChangeHandlerRegistry, IDirectoryListener
{
    private static final String[] LEVEL_TEXT = { "unknown", "severe", "warning", "info", "config", "fine", "finer", "finest" };

    private final InMemoryDirectory m_directory;
    private final CanonicalName m_name;
    private final String m_configID;
    private final Container m_container;
    private final PrintStream m_out;
    private volatile AbstractApplicationComponent m_component;

    /** Watched elements, by name: the copies handed to the component. */
    private final HashMap<String, Element> m_watched = new HashMap<String, Element>();
    /** Directories whose new elements the component is told of. */
    private final HashSet<String> m_watchedDirectories = new HashSet<String>();
    private final HashSet<String> m_fileInterests = new HashSet<String>();
    private final ArrayList<Registration> m_registrations = new ArrayList<Registration>();
    /** The change being handled: element name and its delta (null when it was deleted). */
    private final ArrayList<Object[]> m_pending = new ArrayList<Object[]>();
    private final ArrayList<String> m_errorConditions = new ArrayList<String>();
    private volatile MetricsManager m_metricsManager;

    public ComponentContext(InMemoryDirectory directory, String domainName, String containerName, String componentName,
                            String configID, Container container, PrintStream out)
    {
        m_directory = directory;
        m_name = new CanonicalName(domainName, containerName, componentName);
        m_configID = configID;
        m_container = container;
        m_out = out;
        directory.addListener(this);
    }

    void setComponent(AbstractApplicationComponent component)
    {
        m_component = component;
    }

    /** Stops telling this context of directory changes. */
    void close()
    {
        m_directory.removeListener(this);
    }

    public List<String> getErrorConditions()
    {
        synchronized (m_errorConditions)
        {
            return new ArrayList<String>(m_errorConditions);
        }
    }

    // ------------------------------------------------------------------ configuration

    public IElement getConfiguration(boolean listenForChanges)
    {
        return getConfiguration(m_configID, listenForChanges);
    }

    public IElement getConfiguration(String configID, boolean listenForChanges)
    {
        synchronized (m_watched)
        {
            Element watched = m_watched.get(configID);
            if (watched != null)
            {
                return watched;
            }
            Element e = m_directory.getElement(configID, false);
            if (e != null && listenForChanges)
            {
                m_watched.put(e.getIdentity().getName(), e);
            }
            return e;
        }
    }

    public IElement[] getConfigurations(String[] configIDs, boolean[] listenForChanges)
    {
        IElement[] result = new IElement[configIDs.length];
        for (int i = 0; i < configIDs.length; i++)
        {
            result[i] = configIDs[i] == null ? null : getConfiguration(configIDs[i], listenForChanges[i]);
        }
        return result;
    }

    public IElement[] getConfigurations(String directory, boolean listenForChanges)
    {
        Element[] elements = m_directory.getElements(directory, false);
        IElement[] result = new IElement[elements.length];
        synchronized (m_watched)
        {
            if (listenForChanges)
            {
                m_watchedDirectories.add(directory);
            }
            for (int i = 0; i < elements.length; i++)
            {
                String name = elements[i].getIdentity().getName();
                Element watched = m_watched.get(name);
                if (watched == null && listenForChanges)
                {
                    m_watched.put(name, elements[i]);
                }
                result[i] = watched != null ? watched : elements[i];
            }
        }
        return result;
    }

    public void setRuntimeConfiguration(IDirElement element)
    {
        try
        {
            String name = element.getIdentity().getName();
            if (m_directory.elementExists(name))
            {
                m_directory.deleteElement(name, true);
            }
            m_directory.setElement(element, true);
        }
        catch (DirectoryServiceException e)
        {
            logMessage("Failed to store runtime configuration " + element.getIdentity().getName(), e, 2);
        }
    }

    public IElement registerFileChangeInterest(String logicalPath)
    {
        synchronized (m_fileInterests)
        {
            m_fileInterests.add(logicalPath);
        }
        if (!m_directory.fileExists(logicalPath))
        {
            return null;
        }
        Element e = new Element(logicalPath, "MF_FILE", "1.0");
        e.getAttributeSet().setAttribute("SIZE", Integer.valueOf(m_directory.getFile(logicalPath).length));
        e.setReadOnly(true);
        return e;
    }

    // ------------------------------------------------------------------ change handling

    public void registerHandler(String elementName, List<Object> path, String attributeName, IAttributeChangeHandler handler)
    {
        if (elementName == null)
        {
            return;
        }
        synchronized (m_registrations)
        {
            m_registrations.add(new Registration(elementName, path, attributeName, handler));
        }
    }

    public void unregisterHandlers(String elementName, List<Object> path)
    {
        synchronized (m_registrations)
        {
            for (Iterator<Registration> i = m_registrations.iterator(); i.hasNext();)
            {
                Registration r = i.next();
                if (r.m_elementName.equals(elementName) && r.m_path.equals(path))
                {
                    i.remove();
                }
            }
        }
    }

    public void elementChanged(short changeType, Element before, Element after, DeltaElement delta)
    {
        AbstractApplicationComponent component = m_component;
        String name = (after != null ? after : before).getIdentity().getName();
        IBasicElement changed = null;
        short type = changeType;
        synchronized (m_watched)
        {
            Element watched = m_watched.get(name);
            if (changeType == 1 && watched != null)
            {
                watched.getAttributeSet().apply(delta.getDeltaAttributes());
                changed = delta;
                setPending(name, delta.getDeltaAttributes());
            }
            else if (changeType == 2 && watched != null)
            {
                m_watched.remove(name);
                changed = before.copy();
                setPending(name, null);
            }
            else if (changeType == 0 && (m_watched.containsKey(name) || m_watchedDirectories.contains(parentOf(name))))
            {
                Element copy = after.copy();
                copy.setReadOnly(true);
                if (m_watched.containsKey(name))
                {
                    type = 3;
                }
                m_watched.put(name, copy);
                changed = copy;
                synchronized (m_pending)
                {
                    m_pending.clear();
                }
            }
        }
        if (changed != null && component != null)
        {
            final short t = type;
            final IBasicElement e = changed;
            component.handleElementChange(new IElementChange()
            {
                public short getChangeType()
                {
                    return t;
                }

                public IBasicElement getElement()
                {
                    return e;
                }
            });
        }
    }

    private static String parentOf(String name)
    {
        int i = name.lastIndexOf('/');
        return i <= 0 ? "/" : name.substring(0, i);
    }

    private void setPending(String name, IDeltaAttributeSet delta)
    {
        synchronized (m_pending)
        {
            m_pending.clear();
            m_pending.add(new Object[] { name, delta });
        }
    }

    public void fileChanged(final String logicalPath)
    {
        boolean interested;
        synchronized (m_fileInterests)
        {
            interested = m_fileInterests.contains(logicalPath);
        }
        AbstractApplicationComponent component = m_component;
        if (interested && component != null)
        {
            component.handleFileChange(new IFSElementChange()
            {
                public String getLogicalPath()
                {
                    return logicalPath;
                }
            });
        }
    }

    public void fireAttributeChangeHandlers()
    {
        ArrayList<Object[]> pending;
        synchronized (m_pending)
        {
            pending = new ArrayList<Object[]>(m_pending);
            m_pending.clear();
        }
        for (Object[] p : pending)
        {
            String name = (String)p[0];
            IDeltaAttributeSet delta = (IDeltaAttributeSet)p[1];
            ArrayList<Registration> regs;
            synchronized (m_registrations)
            {
                regs = new ArrayList<Registration>(m_registrations);
            }
            for (Registration r : regs)
            {
                if (r.m_elementName.equals(name))
                {
                    fire(r, delta);
                }
            }
        }
    }

    /** Calls the handler if the delta reaches the place it watches. */
    private void fire(Registration r, IDeltaAttributeSet rootDelta)
    {
        if (rootDelta == null)
        {
            deleted(r);
            return;
        }
        Object node = rootDelta;
        for (Object key : r.m_path)
        {
            if (node instanceof IDeltaAttributeSet)
            {
                IDeltaAttributeSet d = (IDeltaAttributeSet)node;
                if (contains(d.getDeletedAttributesNames(), key))
                {
                    deleted(r);
                    return;
                }
                if (!(key instanceof String))
                {
                    return;
                }
                try
                {
                    node = d.getNewValue((String)key);
                }
                catch (NotModifiedAttException e)
                {
                    return;
                }
            }
            else if (node instanceof IAttributeSet && key instanceof String)
            {
                node = ((IAttributeSet)node).getAttribute((String)key);
            }
            else if (node instanceof IAttributeList && key instanceof Integer)
            {
                IAttributeList l = (IAttributeList)node;
                int i = ((Integer)key).intValue();
                node = i < l.getCount() ? l.getItem(i) : null;
            }
            else
            {
                node = null;
            }
            if (node == null)
            {
                deleted(r);
                return;
            }
        }
        if (r.m_attributeName == null)
        {
            r.m_handler.itemModified(node);
        }
        else if (node instanceof IDeltaAttributeSet)
        {
            IDeltaAttributeSet d = (IDeltaAttributeSet)node;
            if (contains(d.getDeletedAttributesNames(), r.m_attributeName))
            {
                deleted(r);
            }
            else
            {
                try
                {
                    r.m_handler.itemModified(d.getNewValue(r.m_attributeName));
                }
                catch (NotModifiedAttException e)
                {
                    // not this attribute
                }
            }
        }
        else if (node instanceof IAttributeSet)
        {
            Object v = ((IAttributeSet)node).getAttribute(r.m_attributeName);
            if (v == null)
            {
                deleted(r);
            }
            else
            {
                r.m_handler.itemModified(v);
            }
        }
    }

    private void deleted(Registration r)
    {
        synchronized (m_registrations)
        {
            m_registrations.remove(r);
        }
        r.m_handler.itemDeleted();
    }

    private static boolean contains(String[] names, Object key)
    {
        for (String n : names)
        {
            if (n.equals(key))
            {
                return true;
            }
        }
        return false;
    }

    private static final class Registration
    {
        final String m_elementName;
        final List<Object> m_path;
        final String m_attributeName;
        final IAttributeChangeHandler m_handler;

        Registration(String elementName, List<Object> path, String attributeName, IAttributeChangeHandler handler)
        {
            m_elementName = elementName;
            m_path = path;
            m_attributeName = attributeName;
            m_handler = handler;
        }
    }

    // ------------------------------------------------------------------ naming

    public ICanonicalName getComponentName()
    {
        return m_name;
    }

    /**
     * A JNDI context over the administered objects kept under /_MFContext: each is an element of
     * type ReferenceObject with a "classname", a "factoryclassname" and a "RefAdresses" list of
     * one-entry sets (address type to content); lookup turns it into the object through its
     * factory. Only lookup is offered.
     */
    public Context getInitialContext()
    {
        return (Context)Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
            new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args) throws Exception
                {
                    String m = method.getName();
                    if (m.equals("lookup") && args.length == 1)
                    {
                        return lookup(String.valueOf(args[0]));
                    }
                    if (m.equals("close"))
                    {
                        return null;
                    }
                    if (m.equals("getEnvironment"))
                    {
                        return new Hashtable<Object, Object>();
                    }
                    if (m.equals("getNameInNamespace"))
                    {
                        return "/_MFContext";
                    }
                    if (m.equals("toString"))
                    {
                        return "JNDI context over /_MFContext";
                    }
                    if (m.equals("hashCode"))
                    {
                        return Integer.valueOf(System.identityHashCode(proxy));
                    }
                    if (m.equals("equals"))
                    {
                        return Boolean.valueOf(proxy == args[0]);
                    }
                    throw new OperationNotSupportedException(m);
                }
            });
    }

    private Object lookup(String name) throws Exception
    {
        String n = name.startsWith("/") ? name : "/" + name;
        Element e = m_directory.getElement("/_MFContext" + n, false);
        if (e == null)
        {
            throw new NameNotFoundException(name);
        }
        IAttributeSet attrs = e.getAttributes();
        String className = (String)attrs.getAttribute("classname");
        if (className == null)
        {
            return e;
        }
        javax.naming.Reference ref = new javax.naming.Reference(className, (String)attrs.getAttribute("factoryclassname"), null);
        IAttributeList addresses = (IAttributeList)attrs.getAttribute("RefAdresses");
        if (addresses != null)
        {
            for (Object item : addresses.getItems())
            {
                if (item instanceof IAttributeSet)
                {
                    for (Object o : ((IAttributeSet)item).getAttributes().entrySet())
                    {
                        Map.Entry<?, ?> en = (Map.Entry<?, ?>)o;
                        ref.add(new StringRefAddr(String.valueOf(en.getKey()), String.valueOf(en.getValue())));
                    }
                }
            }
        }
        return NamingManager.getObjectInstance(ref, null, null, null);
    }

    // ------------------------------------------------------------------ log and notifications

    private static String level(int severityLevel)
    {
        return severityLevel >= 0 && severityLevel < LEVEL_TEXT.length ? LEVEL_TEXT[severityLevel] : String.valueOf(severityLevel);
    }

    private synchronized void print(String text, int severityLevel)
    {
        String ts = new SimpleDateFormat("yy/MM/dd HH:mm:ss").format(new Date());
        m_out.println("[" + ts + "] (" + level(severityLevel) + ") " + m_name.getComponentName() + ": " + text);
    }

    public void logMessage(String message, int severityLevel)
    {
        print(message, severityLevel);
    }

    public void logMessage(String message, Throwable exception, int severityLevel)
    {
        print(message, severityLevel);
        if (exception != null)
        {
            synchronized (this)
            {
                exception.printStackTrace(m_out);
            }
        }
    }

    public void logMessage(Throwable exception, int severityLevel)
    {
        logMessage(String.valueOf(exception), exception, severityLevel);
    }

    public INotification createNotification(short category, String subCategory, String eventName, int severityLevel)
    {
        return new Notification(m_name.getCanonicalName(), category, subCategory, eventName, severityLevel);
    }

    public void sendNotification(INotification notification)
    {
        print("notification " + notification, notification.getSeverityLevel());
    }

    public void registerErrorCondition(String errorDescription, int severityLevel)
    {
        synchronized (m_errorConditions)
        {
            m_errorConditions.add(errorDescription);
        }
        print("error condition: " + errorDescription, severityLevel);
    }

    public void setMetricsManager(MetricsManager metricsManager)
    {
        m_metricsManager = metricsManager;
    }

    public MetricsManager getMetricsManager()
    {
        return m_metricsManager;
    }

    public void restartContainer() throws Exception
    {
        if (m_container == null)
        {
            throw new IllegalStateException("No container to restart");
        }
        m_container.restart();
    }

    /** Name of a deployed component. */
    private static final class CanonicalName implements ICanonicalName
    {
        private final String m_domain;
        private final String m_container;
        private final String m_component;

        CanonicalName(String domain, String container, String component)
        {
            m_domain = domain;
            m_container = container;
            m_component = component;
        }

        public String getDomainName()
        {
            return m_domain;
        }

        public String getContainerName()
        {
            return m_container;
        }

        public String getComponentName()
        {
            return m_component;
        }

        public String getCanonicalName()
        {
            return m_domain + "." + m_container + ":ID=" + m_component;
        }

        public String toString()
        {
            return getCanonicalName();
        }
    }
}
