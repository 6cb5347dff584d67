// Stand-in for the management framework's config API ConfigHelper (outside code we do not have).
package com.bradetec.mx.config.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import com.bradetec.mf.common.config.query.FromFolder;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;

/**
 * Helpers over the configuration API.
 */
public final class ConfigHelper
{
    private ConfigHelper()
    {
    }

    /** "folder" + "/" + "name", without doubling the slash. */
    public static String buildPath(String folder, String name)
    {
        return folder.endsWith("/") ? folder + name : folder + "/" + name;
    }

    /**
     * A new bean; the product version is kept in its meta attributes, and a read-only (template)
     * bean is made a prototype.
     */
    public static IConfigBean createBean(IConfigServer server, String path, String type, String version, String productVersion,
                                         boolean isPrototype) throws ConfigServiceException
    {
        IConfigBean bean = server.createConfigBean(path, type, version, isPrototype);
        if (productVersion != null)
        {
            bean.getMetaAttributes().setAttribute("PRODUCT_VERSION", productVersion);
        }
        return bean;
    }

    /** A new bean made from the prototype (its attributes copied), marked as its instance. */
    public static IConfigBean createInstanceBean(IConfigPrototype prototype, String path) throws ConfigServiceException
    {
        IConfigBean bean = prototype.getConfigServer().createConfigBean(path, prototype.getConfigType().getName(),
                                                                         prototype.getConfigType().getVersion(), false);
        for (Object o : prototype.entrySet())
        {
            Map.Entry e = (Map.Entry)o;
            Object v = e.getValue();
            bean.setAttribute((String)e.getKey(), v instanceof IConfigBean ? v
                : v instanceof IAttributeMap ? ((IAttributeMap)v).clone() : v instanceof IAttributeList ? ((IAttributeList)v).clone() : v);
        }
        bean.getMetaAttributes().setAttribute("TEMPLATE_TYPE", "instance");
        bean.getMetaAttributes().setAttribute("INSTANCE_OF", prototype.getName());
        return bean;
    }

    /**
     * The map at the path under the parent, created (with the maps on the way) if missing. A map
     * the config service refuses to create is raised as an IllegalStateException.
     */
    public static Object createChild(IAttributeMap parent, IConfigPath path)
    {
        IAttributeMap node = parent;
        for (int i = 0; i < path.size(); i++)
        {
            Object next = node.getAttribute(path.getComponent(i));
            if (next == null)
            {
                try
                {
                    next = node.createAttributeMap(path.getComponent(i));
                    node.setAttribute(path.getComponent(i), next);
                }
                catch (ConfigServiceException e)
                {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
            if (!(next instanceof IAttributeMap))
            {
                return next;
            }
            node = (IAttributeMap)next;
        }
        return node;
    }

    public static Object createChild(IConfigBean parent, IConfigPath path)
    {
        return createChild((IAttributeMap)parent, path);
    }

    /** An iterator over the values of a map or the items of a list. */
    public static Iterator getAttributeIterator(Object attribute)
    {
        if (attribute instanceof Map)
        {
            return ((Map)attribute).values().iterator();
        }
        if (attribute instanceof Collection)
        {
            return ((Collection)attribute).iterator();
        }
        return Collections.emptyIterator();
    }

    /** The next value of an iterator from getAttributeIterator. */
    public static Object getNextAttribute(Object attribute, Iterator iterator)
    {
        return iterator.next();
    }

    /** Removes the value (a bean reference) from a map or list. */
    public static void deleteAttribute(Object attribute, IConfigBean value) throws ConfigServiceException
    {
        if (attribute instanceof IAttributeList)
        {
            ((IAttributeList)attribute).removeAttribute(value);
        }
        else if (attribute instanceof IAttributeMap)
        {
            IAttributeMap map = (IAttributeMap)attribute;
            for (Object o : map.entrySet().toArray())
            {
                Map.Entry e = (Map.Entry)o;
                if (e.getValue() == value)
                {
                    map.removeAttribute((String)e.getKey());
                }
            }
        }
    }

    /**
     * False if another bean in the folder (not the one named) has all the attributes with the
     * given values.
     */
    public static boolean isAttrsValuesUniqueWithinFolder(IConfigServer server, String folder, String beanName, String[] attributes,
                                                         String[] values) throws ConfigServiceException
    {
        for (Object o : server.loadConfigElements(new Query().setFrom(new FromFolder(folder))))
        {
            IConfigBean bean = (IConfigBean)o;
            if (bean.getName().equals(beanName))
            {
                continue;
            }
            boolean same = true;
            for (int i = 0; i < attributes.length && same; i++)
            {
                Object v = bean.getAttribute(attributes[i]);
                same = v == null ? values[i] == null : v.toString().equals(values[i]);
            }
            if (same)
            {
                return false;
            }
        }
        return true;
    }
}
