// Stand-in for the management console's NewConfigurationAction (outside code we do not have).
package com.bradetec.ma.gui.config;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.plugin.AbstractGUIPlugin;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginFactory;

/**
 * Makes a new configuration in a folder plugin: asks for its name, makes its plugin with the
 * factory and its model, and opens its property sheet; when applied, the folder is told.
 */
public class NewConfigurationAction extends BasicPluginAction
{
    private final IPluginFactory m_factory;
    private final String m_productVersion;

    public NewConfigurationAction(IPlugin folder, IPluginFactory factory, String productVersion, String key)
    {
        super(folder, key);
        m_factory = factory;
        m_productVersion = productVersion;
    }

    public void actionPerformed(ActionEvent e)
    {
        String name = JOptionPane.showInputDialog(MgmtConsole.getMgmtConsole(), "Name:");
        if (name == null || name.trim().length() == 0)
        {
            return;
        }
        IPlugin folder = getPlugin();
        String folderPath = folder instanceof AbstractGUIPlugin ? ((AbstractGUIPlugin)folder)._getPluginPath() : folder.getPluginPath();
        try
        {
            Map attributes = new HashMap();
            attributes.put(AbstractGUIPlugin.PLUGIN_PATH, folderPath + "/" + name.trim());
            IPlugin plugin = m_factory.createPlugin(folder.getPluginContext(), name.trim(), m_productVersion, attributes);
            Object model = ((IConfigPlugin)plugin).createModel(folder.getPluginContext().getConfigContext().getConfigServer(), false);
            JPropSheetDialog sheet = plugin.getPropSheetDialog();
            if (sheet == null || model == null)
            {
                return;
            }
            sheet.editInstance(plugin, model, true);
            sheet.setVisible(true);
            if (sheet.getCloseCommand() != 0)
            {
                return;
            }
            if (plugin instanceof AbstractConfigPlugin && !(plugin instanceof ConfigFolderPlugin))
            {
                ((AbstractConfigPlugin)plugin).onAdded(name.trim(), new HashMap());
            }
            if (folder instanceof ConfigFolderPlugin)
            {
                ((ConfigFolderPlugin)folder).onAdded(name.trim(), new HashMap());
            }
        }
        catch (Exception ex)
        {
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to create " + name, ex, true);
        }
    }
}
