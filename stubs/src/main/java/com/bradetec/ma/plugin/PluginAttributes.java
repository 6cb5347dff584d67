// Stand-in for the management console's PluginAttributes (outside code we do not have).
package com.bradetec.ma.plugin;

import java.util.HashMap;
import java.util.Map;

import com.bradetec.mf.common.runtime.IState;

/**
 * The attributes of a plugin or plugin factory: its type, display type, versions and flags,
 * plus, for runtime plugins, the last known state of the component.
 */
public class PluginAttributes extends HashMap
{
    public static final String TYPE = "TYPE";
    public static final String DISPLAY_TYPE = "DISPLAY_TYPE";
    public static final String CONFIG_VERSION = "CONFIG_VERSION";
    public static final String PRODUCT_VERSION = "PRODUCT_VERSION";
    public static final String PRODUCT_VERSIONS = "PRODUCT_VERSIONS";
    public static final String STATE = "STATE";

    public PluginAttributes()
    {
    }

    public PluginAttributes(Map attributes)
    {
        if (attributes != null)
        {
            putAll(attributes);
        }
    }

    /** Puts each {key, value} pair of the table. */
    public void put(Object[][] table)
    {
        for (int i = 0; i < table.length; i++)
        {
            put(table[i][0], table[i][1]);
        }
    }

    public String getType()
    {
        return (String)get(TYPE);
    }

    public String getDisplayType()
    {
        Object displayType = get(DISPLAY_TYPE);
        return displayType == null ? getType() : (String)displayType;
    }

    public String getConfigVersion()
    {
        return (String)get(CONFIG_VERSION);
    }

    /**
     * The product version the plugin was made for; a factory that lists several product versions
     * answers the first one.
     */
    public String getProductVersion()
    {
        Object version = get(PRODUCT_VERSION);
        if (version == null)
        {
            Object versions = get(PRODUCT_VERSIONS);
            if (versions instanceof String[])
            {
                String[] list = (String[])versions;
                return list.length == 0 ? null : list[0];
            }
            if (versions instanceof String)
            {
                String list = ((String)versions).trim();
                int comma = list.indexOf(',');
                return comma < 0 ? list : list.substring(0, comma).trim();
            }
        }
        return (String)version;
    }

    /** Sets a flag attribute (such as CHILD_BEARING). */
    public void set(String key, Boolean value)
    {
        put(key, value);
    }

    public boolean isTrue(String key)
    {
        return Boolean.TRUE.equals(get(key));
    }

    public IState getState()
    {
        return (IState)get(STATE);
    }

    public void setState(IState state)
    {
        put(STATE, state);
    }
}
