// Stand-in for the management console's ConfigBeanModelAspectAdapter (outside code we do not have).
package com.bradetec.ma.gui.config.propsheets;

import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigPath;

import modelobjects.framework.model.ModelAspectAdapter;
import modelobjects.framework.model.ModelAspectId;

/**
 * Reads and writes one attribute (by config path) of a ConfigBeanModel's data; the NAME aspect
 * is the model's shown name. Setting null removes the attribute.
 */
public class ConfigBeanModelAspectAdapter extends ModelAspectAdapter
{
    private final IConfigPath m_path;
    private final IAttributeDescription m_description;

    public ConfigBeanModelAspectAdapter(IConfigPath path, IAttributeDescription description)
    {
        super(ModelAspectId.forName(path.toString()));
        m_path = path;
        m_description = description;
    }

    public ConfigBeanModelAspectAdapter(String path)
    {
        this(ConfigFactory.createConfigPath(path), null);
    }

    public IConfigPath getConfigPath()
    {
        return m_path;
    }

    public IAttributeDescription getAttributeDescription()
    {
        return m_description;
    }

    private boolean isName()
    {
        return getModelAspectId().getName().equals(ConfigBeanModel.NAME.toString());
    }

    public Object getAspectValue(Object modelObject) throws Exception
    {
        ConfigBeanModel model = (ConfigBeanModel)modelObject;
        if (isName())
        {
            return model.getViewName();
        }
        IAttributeMap data = model.getData();
        return data == null ? null : data.getAttribute(m_path);
    }

    public void setAspectValue(Object modelObject, Object value) throws Exception
    {
        ConfigBeanModel model = (ConfigBeanModel)modelObject;
        if (isName())
        {
            model.setViewName(value == null ? null : value.toString());
            return;
        }
        IAttributeMap data = model.getData();
        if (data == null)
        {
            throw new IllegalStateException("the model has no attributes to set " + m_path + " in");
        }
        if (value == null)
        {
            data.removeAttribute(m_path);
        }
        else
        {
            data.setAttribute(m_path, value);
        }
    }
}
