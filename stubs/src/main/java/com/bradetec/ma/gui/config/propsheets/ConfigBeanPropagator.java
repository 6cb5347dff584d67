// Stand-in for the management console's ConfigBeanPropagator (outside code we do not have).
package com.bradetec.ma.gui.config.propsheets;

import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;

import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelPropagationException;
import modelobjects.framework.model.ModelPropagator;

/**
 * Stores an applied configuration model: the element is written to its config server (and
 * committed there when the server is transacted), and the plugin is refreshed.
 */
public class ConfigBeanPropagator implements ModelPropagator
{
    private final IConfigPlugin m_plugin;

    /** A propagator not tied to a plugin. */
    public ConfigBeanPropagator()
    {
        this(null);
    }

    public ConfigBeanPropagator(IConfigPlugin plugin)
    {
        m_plugin = plugin;
    }

    /** The plugin whose model is propagated, or null. */
    public IConfigPlugin getPlugin()
    {
        return m_plugin;
    }

    public void propagateModelCreation(ModelObjectAdapter modelObject) throws ModelPropagationException
    {
        store(modelObject);
    }

    public void propagateModelEdit(ModelObjectAdapter modelObject) throws ModelPropagationException
    {
        store(modelObject);
    }

    /** Removes the element of the model from its config server. */
    public void propagateModelDeletion(ModelObjectAdapter modelObject) throws ModelPropagationException
    {
        performModelDeletion((ConfigBeanModel)modelObject.getModelObject());
    }

    public void performModelDeletion(ConfigBeanModel model) throws ModelPropagationException
    {
        IAttributeMap data = model.getData();
        if (data instanceof IConfigBean)
        {
            IConfigBean bean = (IConfigBean)data;
            try
            {
                bean.getConfigServer().removeConfigElement(bean.getName());
            }
            catch (Exception ex)
            {
                throw new ModelPropagationException(ex);
            }
        }
    }

    private void store(ModelObjectAdapter modelObject) throws ModelPropagationException
    {
        Object model = modelObject.getModelObject();
        if (!(model instanceof ConfigBeanModel))
        {
            return;
        }
        IAttributeMap data = ((ConfigBeanModel)model).getData();
        if (data instanceof IConfigBean)
        {
            IConfigBean bean = (IConfigBean)data;
            try
            {
                bean.getConfigServer().storeConfigElement(bean);
                if (bean.getConfigServer().isTransacted())
                {
                    bean.getConfigServer().commit();
                }
            }
            catch (Exception ex)
            {
                throw new ModelPropagationException(ex);
            }
        }
    }
}
