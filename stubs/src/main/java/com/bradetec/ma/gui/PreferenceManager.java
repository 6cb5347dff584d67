// Stand-in for the management console's PreferenceManager (outside code we do not have).
package com.bradetec.ma.gui;

import java.util.prefs.Preferences;

/**
 * The console user's preferences, by node and key, kept with java.util.prefs.
 */
public final class PreferenceManager
{
    private static final PreferenceManager s_instance = new PreferenceManager();

    private final Preferences m_root = Preferences.userRoot().node("com/bradetec/ma/console");

    private PreferenceManager()
    {
    }

    public static PreferenceManager getInstance()
    {
        return s_instance;
    }

    public boolean getBoolean(String node, String key, boolean defaultValue)
    {
        return m_root.node(node).getBoolean(key, defaultValue);
    }

    public String getString(String node, String key, String defaultValue)
    {
        return m_root.node(node).get(key, defaultValue);
    }

    /** Sets a preference; with flush the store is written at once. */
    public void setBoolean(String node, String key, boolean value, boolean flush)
    {
        Preferences prefs = m_root.node(node);
        prefs.putBoolean(key, value);
        if (flush)
        {
            try
            {
                prefs.flush();
            }
            catch (java.util.prefs.BackingStoreException ex)
            {
                // kept in memory; written later
            }
        }
    }
}
