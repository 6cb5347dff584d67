// Stand-in for the management console's MessageContentPane (outside code we do not have).
package com.bradetec.ma.gui.table;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import com.bradetec.ma.plugin.IPlugin;

/**
 * A content pane that shows only a message (why there is nothing else to show).
 */
public class MessageContentPane extends JPanel implements IContentPane
{
    private final IPlugin m_plugin;

    public MessageContentPane(IPlugin plugin, String message)
    {
        super(new BorderLayout());
        m_plugin = plugin;
        add(new JLabel(message, SwingConstants.CENTER), BorderLayout.CENTER);
    }

    public IPlugin getPlugin()
    {
        return m_plugin;
    }

    public void refresh()
    {
    }

    public JComponent[] getMenuItems(int menuType)
    {
        return null;
    }
}
