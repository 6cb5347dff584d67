// Stand-in for the management console's ConfigFolderPlugin (outside code we do not have).
package com.bradetec.ma.gui.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IPluginFactory;
import com.bradetec.mf.common.config.query.FromFolder;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;

/**
 * A plugin for a folder of the config server: its children are the elements in the folder
 * (_getPluginPath()), each made by the plugin factory of its config type, in name order unless
 * sorting is off.
 */
public abstract class ConfigFolderPlugin extends AbstractConfigPlugin
{
    private boolean m_sorted = true;
    private boolean m_preloadElements;

    protected ConfigFolderPlugin(IPluginContext pluginContext, String pluginName, Map attributes)
    {
        super(pluginContext, pluginName, attributes);
    }

    public void setSorted(boolean sorted)
    {
        m_sorted = sorted;
    }

    public boolean isSorted()
    {
        return m_sorted;
    }

    /** Whether the elements' models are loaded as soon as the children are made. */
    public void setPreloadElements(boolean preload)
    {
        m_preloadElements = preload;
    }

    /**
     * The meta attributes new elements of the folder are given; subclasses add their type and
     * versions to each map.
     */
    protected Set metaAttributeSet() throws ConfigServiceException
    {
        Set result = new HashSet();
        result.add(new HashMap());
        return result;
    }

    /** The identity an element of the folder is known by: its path and type. */
    public String createElementIdentity(String elementName, String type)
    {
        return _getPluginPath() + "/" + elementName + " (" + type + ")";
    }

    public boolean expand()
    {
        IConfigServer server = getConfigServer();
        try
        {
            Set elements = server.loadConfigElements(new Query().setFrom(new FromFolder(_getPluginPath())));
            List beans = new ArrayList(elements);
            if (m_sorted)
            {
                Collections.sort(beans, new java.util.Comparator()
                {
                    public int compare(Object a, Object b)
                    {
                        return ((IConfigBean)a).getName().compareTo(((IConfigBean)b).getName());
                    }
                });
            }
            for (Iterator it = beans.iterator(); it.hasNext();)
            {
                IConfigBean bean = (IConfigBean)it.next();
                String name = bean.getName().substring(bean.getName().lastIndexOf('/') + 1);
                IPlugin child = createChild(bean, name);
                if (child != null)
                {
                    insert(child);
                    if (m_preloadElements)
                    {
                        child.getModel();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to expand " + _getPluginPath(), ex, false);
        }
        return true;
    }

    protected IPlugin createChild(IConfigBean bean, String name) throws Exception
    {
        String type = bean.getConfigType().getName();
        IPluginFactory factory = getPluginContext().getConfigContext().getPluginFactory(type,
            getAttributes().getConfigVersion(), getAttributes().getProductVersion());
        if (factory == null)
        {
            return null;
        }
        Map attributes = new HashMap();
        attributes.put(PLUGIN_PATH, bean.getName());
        return factory.createPlugin(getPluginContext(), name, getAttributes().getProductVersion(), attributes);
    }

    /**
     * Tells the folder a new element was stored in it; its meta attributes are recorded and the
     * folder's children are made again.
     */
    public void onAdded(String elementName, Map metaAttributes)
    {
        try
        {
            getConfigServer().setMetaAttributes(_getPluginPath() + "/" + elementName, metaAttributes);
        }
        catch (Exception ex)
        {
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to record " + elementName, ex, false);
        }
        refresh();
    }

    public void onRenamed(String newName)
    {
        refresh();
    }
}
