// Stand-in for the management console's ConfigBeanModel (outside code we do not have).
package com.bradetec.ma.plugin;

import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;

/**
 * The model a property sheet edits: a config element or an attribute map (or list) inside one,
 * with the description of its attributes and the name it is shown under. The NAME aspect is
 * that shown name.
 */
public class ConfigBeanModel
{
    /** The aspect standing for the name the model is shown under. */
    public static final IConfigPath NAME = ConfigFactory.createConfigPath("_NAME");

    private final Object m_data;
    private final IAttributeDescription m_type;
    private String m_viewName;

    public ConfigBeanModel(IConfigBean bean)
    {
        this(bean, lastPart(bean.getName()));
    }

    public ConfigBeanModel(IConfigBean bean, String viewName)
    {
        m_data = bean;
        m_type = (IAttributeDescription)bean.getConfigType();
        m_viewName = viewName;
    }

    public ConfigBeanModel(IAttributeMap data, IAttributeDescription type, String viewName)
    {
        m_data = data;
        m_type = type;
        m_viewName = viewName;
    }

    public ConfigBeanModel(IAttributeList data, IAttributeDescription type, String viewName)
    {
        m_data = data;
        m_type = type;
        m_viewName = viewName;
    }

    private static String lastPart(String name)
    {
        return name == null ? null : name.substring(name.lastIndexOf('/') + 1);
    }

    /** The element or attribute map edited (null when the model is over a list). */
    public IAttributeMap getData()
    {
        return m_data instanceof IAttributeMap ? (IAttributeMap)m_data : null;
    }

    /** The attribute list edited, when the model is over a list. */
    public IAttributeList getList()
    {
        return m_data instanceof IAttributeList ? (IAttributeList)m_data : null;
    }

    public IAttributeDescription getType()
    {
        return m_type;
    }

    public String getViewName()
    {
        return m_viewName;
    }

    public void setViewName(String viewName)
    {
        m_viewName = viewName;
    }

    public String toString()
    {
        return m_viewName;
    }
}
