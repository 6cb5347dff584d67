// Stand-in for the management console's AbstractConfigPlugin (outside code we do not have).
package com.bradetec.ma.gui.config;

import java.util.HashMap;
import java.util.Map;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.perms.ManagementSecurityUtils;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.table.MessageContentPane;
import com.bradetec.ma.gui.table.PluginContentPane;
import com.bradetec.ma.plugin.AbstractGUIPlugin;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.PluginAttributes;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;
import com.bradetec.mx.config.util.ConfigHelper;

/**
 * Base of the plugins that edit one configuration element. Its model is a ConfigBeanModel over
 * the element at _getPluginPath(), loaded from the config server when first wanted, or made new
 * by createModel.
 */
public abstract class AbstractConfigPlugin extends AbstractGUIPlugin implements IConfigPlugin
{
    protected ConfigBeanModel m_model;

    protected AbstractConfigPlugin(IPluginContext pluginContext, String pluginName, Map attributes)
    {
        super(pluginContext, pluginName, attributes);
    }

    protected IConfigServer getConfigServer()
    {
        return getPluginContext().getConfigContext().getConfigServer();
    }

    /**
     * The model of the element; loaded from the config server the first time. Null when the
     * element cannot be loaded (the failure is reported).
     */
    public Object getModel()
    {
        if (m_model == null)
        {
            try
            {
                IConfigBean bean = (IConfigBean)getConfigServer().loadConfigElement(_getPluginPath());
                if (bean != null)
                {
                    m_model = new ConfigBeanModel(bean, getPluginName());
                }
            }
            catch (Exception ex)
            {
                MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to load " + _getPluginPath(), ex, false);
            }
        }
        return m_model;
    }

    /**
     * Makes a new element of the plugin's type at _getPluginPath() (not stored until its
     * property sheet is applied) and takes it as the model.
     */
    public Object createModel(IConfigServer configServer, boolean readOnly)
    {
        try
        {
            PluginAttributes attributes = getAttributes();
            IConfigBean bean = ConfigHelper.createBean(configServer, _getPluginPath(), attributes.getType(),
                attributes.getConfigVersion(), attributes.getProductVersion(), readOnly);
            m_model = new ConfigBeanModel(bean, getPluginName());
        }
        catch (Exception ex)
        {
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to create model: " + _getPluginPath(), ex, false);
        }
        return m_model;
    }

    /** The config type of the plugin's elements. */
    public IConfigType getModelMetaData()
    {
        try
        {
            return getConfigServer().loadConfigType(getAttributes().getType(), getAttributes().getConfigVersion());
        }
        catch (Exception ex)
        {
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to load the type " + getAttributes().getType(), ex, false);
            return null;
        }
    }

    /**
     * The meta attributes a new element of the plugin is recorded with: its TYPE,
     * CONFIG_VERSION and PRODUCT_VERSION, and TEMPLATE_TYPE "prototype" for a template.
     */
    protected HashMap createModelMetaAttributes(boolean isPrototype, boolean useTemplate)
    {
        HashMap result = new HashMap();
        PluginAttributes attributes = getAttributes();
        result.put("TYPE", attributes.getType());
        result.put("CONFIG_VERSION", attributes.getConfigVersion());
        result.put("PRODUCT_VERSION", attributes.getProductVersion());
        if (isPrototype)
        {
            result.put("TEMPLATE_TYPE", "prototype");
        }
        return result;
    }

    /**
     * Tells the plugin its element has been stored under the name: the given meta attributes
     * (when there are any) are recorded with it, and the plugin is loaded again.
     */
    public void onAdded(String name, Map metaAttributes)
    {
        if (metaAttributes != null && !metaAttributes.isEmpty())
        {
            try
            {
                getConfigServer().setMetaAttributes(_getPluginPath(), metaAttributes);
            }
            catch (Exception ex)
            {
                MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to record " + name, ex, false);
            }
        }
        refresh();
    }

    /** Tells the plugin it has been renamed; it is loaded again. */
    public void onRenamed(String newName)
    {
        refresh();
    }

    /** Whether the element is a template (a prototype other elements are made from). */
    public boolean isTemplatePrototype()
    {
        Object model = getModel();
        return model instanceof ConfigBeanModel && ((ConfigBeanModel)model).getData() instanceof IConfigPrototype;
    }

    public void refresh()
    {
        m_model = null;
        super.refresh();
    }

    public IContentPane createPluginContentPane()
    {
        ManagementSecurityUtils.Readability readability = ManagementSecurityUtils.getReadability(this);
        if (!readability.readable)
        {
            return new MessageContentPane(this, readability.message);
        }
        return createReadablePluginContentPane();
    }

    protected IContentPane createReadablePluginContentPane()
    {
        return new PluginContentPane(this);
    }

    /** Copies the element into the target folder, under the same element name. */
    public void copyPlugin(IConfigServer server, String targetPath, Object options) throws Exception
    {
        IConfigBean bean = (IConfigBean)server.loadConfigElement(_getPluginPath());
        if (bean == null)
        {
            throw new Exception("Nothing to copy at " + _getPluginPath());
        }
        IConfigBean copy = (IConfigBean)bean.clone();
        copy.setName(ConfigHelper.buildPath(targetPath, _getPluginName()));
        server.storeConfigElement(copy);
    }

    public void deletePlugin(IConfigServer server) throws Exception
    {
        server.removeConfigElement(_getPluginPath());
    }

    public void renamePlugin(IConfigServer server, String newPath) throws Exception
    {
        server.rename(getPluginPath(), newPath);
    }

    /**
     * Renames the element's path once the edit in progress has been stored.
     */
    protected void delayedRename(String oldPath, String newPath) throws Exception
    {
        getConfigServer().rename(oldPath, newPath);
        setPluginName(newPath.substring(newPath.lastIndexOf('/') + 1));
    }
}
