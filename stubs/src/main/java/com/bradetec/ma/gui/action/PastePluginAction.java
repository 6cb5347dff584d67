// Stand-in for the management console's PastePluginAction (outside code we do not have).
package com.bradetec.ma.gui.action;

import java.text.MessageFormat;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mx.config.IConfigServer;

/**
 * Helpers for pasting copies of configurations: the name a copy gets, unused in its folder.
 */
public final class PastePluginAction
{
    private PastePluginAction()
    {
    }

    /**
     * The pattern of a copy's name: "{0}" for a copy made from a template, "Copy of {0}" else;
     * {1} numbers further copies.
     */
    public static String getNameFormat(boolean fromTemplate, IPlugin plugin)
    {
        return fromTemplate ? "{0}{1}" : "Copy of {0}{1}";
    }

    /** The first path in the folder, made from the name by the format, that does not exist yet. */
    public static String getValidPath(IConfigServer server, String folder, String name, String format) throws Exception
    {
        for (int i = 0; ; i++)
        {
            String candidate = MessageFormat.format(format, new Object[] { name, i == 0 ? "" : " (" + (i + 1) + ")" });
            String path = folder + "/" + candidate;
            if (!server.pathExists(path))
            {
                return path;
            }
        }
    }
}
