// Stand-in for the management console's ConfigBeanModelDescriptor (outside code we do not have).
package com.bradetec.ma.gui.config.propsheets;

import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IConfigPath;

import modelobjects.framework.model.ModelAspectAdapter;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelDescriptor;

/**
 * Describes a ConfigBeanModel: each aspect is a config path into the model's data, with the
 * description the model's type gives for it.
 */
public class ConfigBeanModelDescriptor extends ModelDescriptor
{
    private final IAttributeDescription m_type;

    public ConfigBeanModelDescriptor(IAttributeDescription type)
    {
        m_type = type;
    }

    public void addModelAspectAdapter(IConfigPath path, IAttributeDescription description)
    {
        addModelAspectAdapter(new ConfigBeanModelAspectAdapter(path, description));
    }

    protected ModelAspectAdapter createModelAspectAdapter(ModelAspectId id)
    {
        IConfigPath path = ConfigFactory.createConfigPath(id.getName());
        IAttributeDescription description = null;
        if (m_type != null)
        {
            try
            {
                description = m_type.getAttributeDescription(path);
            }
            catch (Exception ex)
            {
                // not described by the type (e.g. the NAME aspect)
            }
        }
        return new ConfigBeanModelAspectAdapter(path, description);
    }
}
