// Stand-in for the management console's AbstractConfigPlugin (outside code we do not have).
package com.bradetec.ma.gui.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
import com.bradetec.mf.common.config.query.FromFolder;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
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
     * The path of the plugin. A child plugin of another configuration (a broker's "Queues") has
     * its parent's path and its own name; when nothing is stored there, the element in the
     * parent's folder with that name written another way (the configuration file's "queues",
     * "globalSubscriptions": other case, no spaces) is the plugin's.
     */
    public String getPluginPath()
    {
        String path = super.getPluginPath();
        if (getAttributes().get(PLUGIN_PATH) != null || !(getParent() instanceof AbstractConfigPlugin))
        {
            return path;
        }
        try
        {
            IConfigServer server = getConfigServer();
            if (server.loadConfigElement(path) == null && !server.pathExists(path))
            {
                String folder = path.substring(0, path.lastIndexOf('/'));
                String wanted = getPluginName().replace(" ", "");
                for (Iterator it = server.listConfigElements(new Query().setFrom(new FromFolder(folder))).iterator(); it.hasNext();)
                {
                    String name = (String)it.next();
                    if (name.substring(name.lastIndexOf('/') + 1).equalsIgnoreCase(wanted))
                    {
                        return name;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // the path as built
        }
        return path;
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

    /**
     * Says where the copies of the elements under one folder go when a configuration is cloned:
     * an element under fromPath (of the given type, when one is given) is copied to the same
     * place under toPath. With cloneReferences, the references of the copy are mapped too;
     * otherwise the copy refers to what the element referred to.
     */
    public static class CloneMapper
    {
        private final AbstractConfigPlugin m_plugin;
        private final String m_fromPath;
        private final String m_toPath;
        private final String m_type;
        private final boolean m_cloneReferences;

        public CloneMapper(AbstractConfigPlugin plugin, String fromPath, String toPath)
        {
            this(plugin, fromPath, toPath, null, true);
        }

        public CloneMapper(AbstractConfigPlugin plugin, String fromPath, String toPath, String type, boolean cloneReferences)
        {
            m_plugin = plugin;
            m_fromPath = fromPath.endsWith("/") ? fromPath.substring(0, fromPath.length() - 1) : fromPath;
            m_toPath = toPath.endsWith("/") ? toPath.substring(0, toPath.length() - 1) : toPath;
            m_type = type;
            m_cloneReferences = cloneReferences;
        }

        public AbstractConfigPlugin getPlugin()
        {
            return m_plugin;
        }

        /** Whether the element is one this mapper copies. */
        boolean maps(IConfigBean bean)
        {
            String name = bean.getName();
            return (name.equals(m_fromPath) || name.startsWith(m_fromPath + "/"))
                && (m_type == null || m_type.equals(bean.getConfigType().getName()));
        }

        /** Where the copy of the element goes. */
        String mappedName(String name)
        {
            return m_toPath + name.substring(m_fromPath.length());
        }
    }

    private static CloneMapper mapperFor(CloneMapper[] mappers, IConfigBean bean)
    {
        for (int i = 0; mappers != null && i < mappers.length; i++)
        {
            if (mappers[i].maps(bean))
            {
                return mappers[i];
            }
        }
        return null;
    }

    /**
     * A new element (not yet stored) where the mappers put the copy of the source; with
     * asInstance, an instance of the source when the source is a template.
     */
    protected IConfigBean createCloneElement(boolean asInstance, CloneMapper[] mappers, IConfigBean source)
        throws ConfigServiceException
    {
        CloneMapper mapper = mapperFor(mappers, source);
        if (mapper == null)
        {
            throw new ConfigServiceException("No clone mapping for " + source.getName());
        }
        String name = mapper.mappedName(source.getName());
        if (asInstance && source instanceof IConfigPrototype)
        {
            return ConfigHelper.createInstanceBean((IConfigPrototype)source, name);
        }
        IConfigType type = source.getConfigType();
        IConfigBean clone = source.getConfigServer().createConfigBean(name, type.getName(), type.getVersion(), false);
        IAttributeMap meta = source.getMetaAttributes();
        if (meta != null)
        {
            for (Iterator it = meta.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry e = (Map.Entry)it.next();
                if (!"TEMPLATE_TYPE".equals(e.getKey()) && !"INSTANCE_OF".equals(e.getKey()))
                {
                    clone.getMetaAttributes().setAttribute((String)e.getKey(), e.getValue());
                }
            }
        }
        return clone;
    }

    /**
     * Copies the attributes of the source into the destination and stores it. A reference to an
     * element a mapper covers is replaced by a reference to that element's copy, made (and
     * stored) as well; other references are kept.
     */
    protected void cloneBean(boolean asInstance, CloneMapper[] mappers, IConfigBean source, IConfigBean destination)
        throws ConfigServiceException
    {
        cloneInto(asInstance, mappers, source, destination, new HashMap());
    }

    private void cloneInto(boolean asInstance, CloneMapper[] mappers, IConfigBean source, IConfigBean destination, Map clones)
        throws ConfigServiceException
    {
        clones.put(source.getName(), destination);
        for (Iterator it = new ArrayList(source.getAttributeNames()).iterator(); it.hasNext();)
        {
            String name = (String)it.next();
            destination.setAttribute(name, cloneValue(asInstance, mappers, source.getAttribute(name), clones, true));
        }
        destination.getConfigServer().storeConfigElement(destination);
    }

    private Object cloneValue(boolean asInstance, CloneMapper[] mappers, Object value, Map clones, boolean follow)
        throws ConfigServiceException
    {
        if (value instanceof IConfigBean)
        {
            IConfigBean ref = (IConfigBean)value;
            CloneMapper mapper = follow ? mapperFor(mappers, ref) : null;
            if (mapper == null)
            {
                return ref;
            }
            IConfigBean clone = (IConfigBean)clones.get(ref.getName());
            if (clone == null)
            {
                clone = createCloneElement(asInstance, mappers, ref);
                if (mapper.m_cloneReferences)
                {
                    cloneInto(asInstance, mappers, ref, clone, clones);
                }
                else
                {
                    clones.put(ref.getName(), clone);
                    for (Iterator it = new ArrayList(ref.getAttributeNames()).iterator(); it.hasNext();)
                    {
                        String name = (String)it.next();
                        clone.setAttribute(name, cloneValue(asInstance, mappers, ref.getAttribute(name), clones, false));
                    }
                    clone.getConfigServer().storeConfigElement(clone);
                }
            }
            return clone;
        }
        if (value instanceof IAttributeMap)
        {
            IAttributeMap copy = (IAttributeMap)((IAttributeMap)value).clone();
            for (Iterator it = new ArrayList(copy.getAttributeNames()).iterator(); it.hasNext();)
            {
                String name = (String)it.next();
                copy.setAttribute(name, cloneValue(asInstance, mappers, ((IAttributeMap)value).getAttribute(name), clones, follow));
            }
            return copy;
        }
        if (value instanceof IAttributeList)
        {
            IAttributeList original = (IAttributeList)value;
            IAttributeList copy = (IAttributeList)original.clone();
            for (int i = 0; i < original.size(); i++)
            {
                copy.set(i, cloneValue(asInstance, mappers, original.get(i), clones, follow));
            }
            return copy;
        }
        return value;
    }
}
