// Stand-in for the management console's AbstractRuntimePlugin (outside code we do not have).
package com.bradetec.ma.gui.runtime;

import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import com.bradetec.ma.gui.runtime.propsheets.RuntimeBean;
import com.bradetec.ma.plugin.AbstractGUIPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IRuntimePlugin;

/**
 * Base of the plugins that show a running component, reached as an MBean named by its runtime
 * id (attribute RUNTIME_ID, else the parent's). invokeAction runs an operation of that MBean.
 */
public abstract class AbstractRuntimePlugin extends AbstractGUIPlugin implements IRuntimePlugin
{
    public static final String RUNTIME_ID = "RUNTIME_ID";

    private RuntimeBean m_model;

    protected AbstractRuntimePlugin(IPluginContext pluginContext, String pluginName, Map attributes)
    {
        super(pluginContext, pluginName, attributes);
    }

    public String getRuntimeID()
    {
        Object id = getAttributes().get(RUNTIME_ID);
        if (id == null && getParent() instanceof IRuntimePlugin)
        {
            return ((IRuntimePlugin)getParent()).getRuntimeID();
        }
        return (String)id;
    }

    public String getRuntimeName()
    {
        String id = getRuntimeID();
        int at = id == null ? -1 : id.indexOf("ID=");
        return at < 0 ? getPluginName() : id.substring(at + 3);
    }

    protected MBeanServerConnection getMBeanServer()
    {
        return getPluginContext().getRuntimeContext().getMBeanServerConnection();
    }

    /** The component's attributes. */
    public Object getModel()
    {
        if (m_model == null)
        {
            m_model = new RuntimeBean(getMBeanServer(), getRuntimeName(), getRuntimeID());
        }
        return m_model;
    }

    /** Whether the component is running (its MBean is registered). */
    public boolean isComponentAvailable()
    {
        try
        {
            return getMBeanServer().isRegistered(new ObjectName(getRuntimeID()));
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    public Object invokeAction(String operation, Object[] args, String[] signature)
    {
        return invokeAction(operation, args, signature, 0);
    }

    /**
     * Runs an operation of the component; a failure comes as an IllegalArgumentException whose
     * cause is the failure. The timeout (seconds, 0 for none) bounds the wait for the answer.
     */
    public Object invokeAction(String operation, Object[] args, String[] signature, int timeout)
    {
        try
        {
            return getMBeanServer().invoke(new ObjectName(getRuntimeID()), operation, args, signature);
        }
        catch (javax.management.MBeanException ex)
        {
            throw new IllegalArgumentException(operation + " failed: " + ex.getTargetException(), ex.getTargetException());
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException(operation + " failed: " + ex, ex);
        }
    }

    public void refresh()
    {
        m_model = null;
        super.refresh();
    }
}
