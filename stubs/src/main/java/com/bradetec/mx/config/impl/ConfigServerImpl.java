// Stand-in for the management framework's config API server, working over the in-memory directory service (outside code we do not have).
package com.bradetec.mx.config.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.AttributeList;
import com.bradetec.mf.common.config.impl.AttributeSet;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.InMemoryDirectory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigTypeException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;
import com.bradetec.mx.config.IdentityOnlyConfigBean;

/**
 * The configuration API over an {@link InMemoryDirectory}: a bean is the view of the element of
 * the same name (its type and release version are the bean's type and version); nested attribute
 * sets and lists become attribute maps and lists, and References become the referenced beans.
 * The bean's meta attributes are kept in the element's "_MF_META" attribute set.
 */
public class ConfigServerImpl implements IConfigServer
{
    static final String META = "_MF_META";

    private final InMemoryDirectory m_directory;
    private final boolean m_transacted;
    private final HashMap<String, ConfigBeanImpl> m_beans = new HashMap<String, ConfigBeanImpl>();
    private final HashMap<String, ConfigTypeImpl> m_types = new HashMap<String, ConfigTypeImpl>();
    /** Transacted: stored beans (IConfigElement) and removed paths (String), in order. */
    private final ArrayList<Object> m_pending = new ArrayList<Object>();

    public ConfigServerImpl(InMemoryDirectory directory, boolean transacted)
    {
        m_directory = directory;
        m_transacted = transacted;
    }

    public InMemoryDirectory getDirectory()
    {
        return m_directory;
    }

    // ------------------------------------------------------------------ loading

    public synchronized IConfigElement loadConfigElement(String path) throws ConfigServiceException
    {
        ConfigBeanImpl bean = m_beans.get(path);
        if (bean != null)
        {
            return bean;
        }
        Element e = m_directory.getElement(path, false);
        if (e == null)
        {
            return null;
        }
        return toBean(e);
    }

    public synchronized Set loadConfigElements(Query query) throws ConfigServiceException
    {
        LinkedHashSet<Object> result = new LinkedHashSet<Object>();
        for (Element e : m_directory.getElements(query, false))
        {
            result.add(loadConfigElement(e.getIdentity().getName()));
        }
        return result;
    }

    synchronized void reload(ConfigBeanImpl bean) throws ConfigServiceException
    {
        Element e = m_directory.getElement(bean.m_storedName == null ? bean.m_name : bean.m_storedName, false);
        if (e == null)
        {
            throw new ConfigServiceException("Configuration " + bean.m_name + " does not exist");
        }
        bean.clear();
        fill(bean, bean, e.getAttributeSet());
    }

    private ConfigBeanImpl toBean(Element e) throws ConfigServiceException
    {
        String name = e.getIdentity().getName();
        IAttributeSet meta = (IAttributeSet)e.getAttributes().getAttribute(META);
        boolean prototype = meta != null && "prototype".equals(meta.getAttribute("TEMPLATE_TYPE"));
        ConfigBeanImpl bean = prototype ? new ConfigBeanImpl.Prototype(this, name, e.getIdentity().getType(), e.getIdentity().getReleaseVersion())
            : new ConfigBeanImpl(this, name, e.getIdentity().getType(), e.getIdentity().getReleaseVersion());
        bean.m_storedName = name;
        m_beans.put(name, bean);
        fill(bean, bean, e.getAttributeSet());
        getType(bean.m_type, bean.m_version).learn(bean, "");
        return bean;
    }

    private void fill(ConfigBeanImpl bean, AttributeMapImpl map, IAttributeSet set) throws ConfigServiceException
    {
        for (Object o : set.getAttributes().entrySet())
        {
            Map.Entry en = (Map.Entry)o;
            String name = (String)en.getKey();
            if (map == bean && name.equals(META))
            {
                bean.m_meta = new AttributeMapImpl();
                fill(bean, bean.m_meta, (IAttributeSet)en.getValue());
                continue;
            }
            map.put(name, map.adopt(name, toMx(bean, en.getValue())));
        }
    }

    private Object toMx(ConfigBeanImpl bean, Object v) throws ConfigServiceException
    {
        if (v instanceof IAttributeSet)
        {
            AttributeMapImpl m = new AttributeMapImpl();
            fill(bean, m, (IAttributeSet)v);
            return m;
        }
        if (v instanceof IAttributeList)
        {
            AttributeListImpl l = new AttributeListImpl();
            for (Object item : ((IAttributeList)v).getItems())
            {
                l.add(toMx(bean, item));
            }
            return l;
        }
        if (v instanceof Reference)
        {
            String target = ((Reference)v).getElementName();
            IConfigElement ref = loadConfigElement(target);
            return ref != null ? ref : new IdentityOnlyConfigBean(this, target);
        }
        return v;
    }

    // ------------------------------------------------------------------ types

    synchronized ConfigTypeImpl getType(String type, String version)
    {
        String key = type + "/" + version;
        ConfigTypeImpl t = m_types.get(key);
        if (t == null)
        {
            t = new ConfigTypeImpl(this, type, version);
            m_types.put(key, t);
        }
        return t;
    }

    public synchronized IConfigType loadConfigType(String type, String version) throws ConfigServiceException
    {
        ConfigTypeImpl t = getType(type, version);
        boolean known = false;
        for (Element e : m_directory.getElements(new Query(), false))
        {
            if (e.getIdentity().getType().equals(type))
            {
                known = true;
                t.learn(((ConfigBeanImpl)loadConfigElement(e.getIdentity().getName())), "");
            }
        }
        if (!known && t.getAttributePaths().isEmpty())
        {
            throw new ConfigTypeException("Unknown configuration type " + type + " version " + version);
        }
        return t;
    }

    synchronized Set getInstancesOf(String prototypeName)
    {
        LinkedHashSet<Object> result = new LinkedHashSet<Object>();
        for (Element e : m_directory.getElements(new Query(), false))
        {
            IAttributeSet meta = (IAttributeSet)e.getAttributes().getAttribute(META);
            if (meta != null && prototypeName.equals(meta.getAttribute("INSTANCE_OF")))
            {
                try
                {
                    result.add(loadConfigElement(e.getIdentity().getName()));
                }
                catch (ConfigServiceException ex)
                {
                    // not readable; left out
                }
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ changing

    public synchronized IConfigBean createConfigBean(String path, String type, String version, boolean isPrototype)
        throws ConfigServiceException
    {
        ConfigBeanImpl bean = isPrototype ? new ConfigBeanImpl.Prototype(this, path, type, version) : new ConfigBeanImpl(this, path, type, version);
        if (isPrototype)
        {
            bean.m_meta.put("TEMPLATE_TYPE", "prototype");
        }
        m_beans.put(path, bean);
        return bean;
    }

    public synchronized void storeConfigElement(IConfigElement element) throws ConfigServiceException
    {
        if (m_transacted)
        {
            m_pending.add(element);
        }
        else
        {
            write(element);
        }
    }

    public synchronized void storeConfigElements(IConfigElement[] elements, String[] deletePaths) throws ConfigServiceException
    {
        if (elements != null)
        {
            for (IConfigElement e : elements)
            {
                storeConfigElement(e);
            }
        }
        if (deletePaths != null)
        {
            for (String p : deletePaths)
            {
                removeConfigElement(p);
            }
        }
    }

    public synchronized void removeConfigElement(String path) throws ConfigServiceException
    {
        if (m_transacted)
        {
            m_pending.add(path);
        }
        else
        {
            remove(path);
        }
    }

    public synchronized boolean pathExists(String path)
    {
        return m_directory.elementExists(path) || m_directory.directoryExists(path);
    }

    public void createFolder(String path) throws ConfigServiceException
    {
        createFolder(path, null, true);
    }

    public synchronized void createFolder(String path, Map metaAttributes, boolean createParents) throws ConfigServiceException
    {
        String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        int slash = p.lastIndexOf('/');
        if (!createParents && slash > 0 && !m_directory.directoryExists(p.substring(0, slash)))
        {
            throw new ConfigServiceException("Folder " + p.substring(0, slash) + " does not exist");
        }
        m_directory.createDirectory(p);
    }

    public synchronized Set listConfigElements(Query query)
    {
        LinkedHashSet<Object> result = new LinkedHashSet<Object>();
        for (Element e : m_directory.getElements(query, false))
        {
            result.add(e.getIdentity().getName());
        }
        return result;
    }

    public synchronized void rename(String oldPath, String newPath) throws ConfigServiceException
    {
        try
        {
            if (m_directory.elementExists(oldPath))
            {
                moveElement(oldPath, newPath);
                return;
            }
            if (!m_directory.directoryExists(oldPath))
            {
                throw new ConfigServiceException(oldPath + " does not exist");
            }
            String prefix = oldPath.endsWith("/") ? oldPath : oldPath + "/";
            m_directory.createDirectory(newPath);
            for (Element e : m_directory.getElements(new Query(), false))
            {
                String n = e.getIdentity().getName();
                if (n.startsWith(prefix))
                {
                    moveElement(n, newPath + "/" + n.substring(prefix.length()));
                }
            }
            deleteEmptyFolders(oldPath);
        }
        catch (DirectoryServiceException e)
        {
            throw new ConfigServiceException(e.getMessage(), e);
        }
    }

    private void moveElement(String from, String to) throws DirectoryServiceException
    {
        Element e = m_directory.getElement(from, false);
        Element moved = e.copyAs(new com.bradetec.mf.common.config.impl.ElementIdentity(to, e.getIdentity().getType(),
                                                                                        e.getIdentity().getReleaseVersion(), 0));
        m_directory.setElement(new Element(new com.bradetec.mf.common.config.impl.ElementIdentity(to, e.getIdentity().getType(),
                                                                                                  e.getIdentity().getReleaseVersion(), 0),
                                           moved.getAttributeSet(), null), true);
        m_directory.deleteElement(from, true);
        m_beans.remove(from);
    }

    private void deleteEmptyFolders(String folder) throws DirectoryServiceException
    {
        for (com.bradetec.mf.common.dirconfig.IDirIdentity d : m_directory.listDirectories(folder))
        {
            deleteEmptyFolders(d.getName());
        }
        if (m_directory.listElements(folder).length == 0 && m_directory.listDirectories(folder).length == 0)
        {
            m_directory.deleteDirectory(folder);
        }
    }

    public synchronized void deleteFolder(String path) throws ConfigServiceException
    {
        try
        {
            String prefix = path.endsWith("/") ? path : path + "/";
            for (Element e : m_directory.getElements(new Query(), false))
            {
                if (e.getIdentity().getName().startsWith(prefix))
                {
                    remove(e.getIdentity().getName());
                }
            }
            if (m_directory.directoryExists(path))
            {
                deleteEmptyFolders(path);
            }
        }
        catch (DirectoryServiceException e)
        {
            throw new ConfigServiceException(e.getMessage(), e);
        }
    }

    public synchronized void setMetaAttributes(String path, Map metaAttributes) throws ConfigServiceException
    {
        IConfigElement e = loadConfigElement(path);
        if (e instanceof ConfigBeanImpl)
        {
            ConfigBeanImpl bean = (ConfigBeanImpl)e;
            bean.m_meta.clear();
            bean.m_meta.putAll(metaAttributes);
            storeConfigElement(bean);
        }
    }

    public IConfigServer connectTransacted()
    {
        return new ConfigServerImpl(m_directory, true);
    }

    public boolean isTransacted()
    {
        return m_transacted;
    }

    public synchronized void commit() throws ConfigServiceException
    {
        ArrayList<Object> pending = new ArrayList<Object>(m_pending);
        m_pending.clear();
        for (Object o : pending)
        {
            if (o instanceof String)
            {
                remove((String)o);
            }
            else
            {
                write((IConfigElement)o);
            }
        }
    }

    /** Drops what is not committed: new beans are forgotten, the others read back from their elements. */
    public synchronized void rollback()
    {
        m_pending.clear();
        for (Map.Entry<String, ConfigBeanImpl> en : new ArrayList<Map.Entry<String, ConfigBeanImpl>>(m_beans.entrySet()))
        {
            try
            {
                if (en.getValue().m_storedName == null)
                {
                    m_beans.remove(en.getKey());
                }
                else
                {
                    reload(en.getValue());
                }
            }
            catch (ConfigServiceException e)
            {
                m_beans.remove(en.getKey());
            }
        }
    }

    public synchronized void close()
    {
        m_pending.clear();
        m_beans.clear();
    }

    private void remove(String path) throws ConfigServiceException
    {
        try
        {
            if (m_directory.elementExists(path))
            {
                m_directory.deleteElement(path, true);
            }
            else if (m_directory.directoryExists(path))
            {
                m_directory.deleteDirectory(path);
            }
            m_beans.remove(path);
        }
        catch (DirectoryServiceException e)
        {
            throw new ConfigServiceException(e.getMessage(), e);
        }
    }

    /** Writes a bean to its element: the stored element is updated, or a new one made. */
    private void write(IConfigElement element) throws ConfigServiceException
    {
        if (!(element instanceof ConfigBeanImpl))
        {
            throw new ConfigServiceException("Not a bean of this configuration server: " + element);
        }
        ConfigBeanImpl bean = (ConfigBeanImpl)element;
        try
        {
            if (bean.m_storedName != null && !bean.m_storedName.equals(bean.m_name) && m_directory.elementExists(bean.m_storedName))
            {
                m_directory.deleteElement(bean.m_storedName, true);
                m_beans.remove(bean.m_storedName);
                bean.m_storedName = null;
            }
            Element e = m_directory.getElement(bean.m_name, true);
            if (e == null)
            {
                e = new Element(bean.m_name, bean.m_type, bean.m_version);
            }
            AttributeSet set = e.getAttributeSet();
            for (String n : set.getAttributeNames())
            {
                set.deleteAttribute(n);
            }
            toMf(bean, set);
            if (!bean.m_meta.isEmpty())
            {
                AttributeSet meta = new AttributeSet();
                toMf(bean.m_meta, meta);
                set.setAttribute(META, meta);
            }
            m_directory.setElement(e, true);
            bean.m_storedName = bean.m_name;
            m_beans.put(bean.m_name, bean);
            writeNew(bean.values());
        }
        catch (DirectoryServiceException e)
        {
            throw new ConfigServiceException(e.getMessage(), e);
        }
        catch (com.bradetec.mf.common.config.ReadOnlyException e)
        {
            throw new ConfigServiceException(e.getMessage(), e);
        }
    }

    /** Writes the new beans (never stored) that the values refer to, at any depth: they are stored with the bean. */
    private void writeNew(java.util.Collection values) throws ConfigServiceException
    {
        for (Object v : values)
        {
            if (v instanceof ConfigBeanImpl && ((ConfigBeanImpl)v).m_storedName == null)
            {
                write((ConfigBeanImpl)v);
            }
            else if (v instanceof Map && !(v instanceof IConfigElement))
            {
                writeNew(((Map)v).values());
            }
            else if (v instanceof java.util.List)
            {
                writeNew((java.util.List)v);
            }
        }
    }

    private static void toMf(Map map, AttributeSet set)
    {
        for (Object o : map.entrySet())
        {
            Map.Entry en = (Map.Entry)o;
            set.setAttribute((String)en.getKey(), toMf(en.getValue()));
        }
    }

    private static Object toMf(Object v)
    {
        if (v instanceof IConfigElement)
        {
            return new Reference(((IConfigElement)v).getName());
        }
        if (v instanceof Map)
        {
            AttributeSet s = new AttributeSet();
            toMf((Map)v, s);
            return s;
        }
        if (v instanceof java.util.List)
        {
            AttributeList l = new AttributeList();
            for (Object item : (java.util.List)v)
            {
                l.addItem(toMf(item));
            }
            return l;
        }
        return v;
    }
}
