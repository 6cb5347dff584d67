// Stand-in for the management console's PluginContentPane (outside code we do not have).
package com.bradetec.ma.gui.table;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.plugin.IPlugin;

/**
 * The content of a plugin that has no table of its own: its name, type and path, its children,
 * and a button that opens its property sheet.
 */
public class PluginContentPane extends JPanel implements IContentPane
{
    private final IPlugin m_plugin;
    private final JPartitionPanel m_form = new JPartitionPanel("");

    public PluginContentPane(IPlugin plugin)
    {
        super(new BorderLayout());
        m_plugin = plugin;
        JPanel buttons = new JPanel();
        buttons.add(new JButton(new AbstractAction("Properties...")
        {
            public void actionPerformed(ActionEvent e)
            {
                MgmtConsole.getMgmtConsole().openProperties(m_plugin);
            }
        }));
        add(JPartitionPanel.wrap(m_form), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        refresh();
    }

    public IPlugin getPlugin()
    {
        return m_plugin;
    }

    public void refresh()
    {
        m_form.removeAll();
        m_form.addRow("Name", field(m_plugin.getPluginName()));
        m_form.addRow("Type", field(m_plugin.getAttributes().getDisplayType()));
        m_form.addRow("Path", field(m_plugin.getPluginPath()));
        StringBuffer children = new StringBuffer();
        for (Enumeration e = m_plugin.children(); e.hasMoreElements();)
        {
            children.append(children.length() == 0 ? "" : ", ").append(((IPlugin)e.nextElement()).getPluginName());
        }
        if (children.length() > 0)
        {
            m_form.addRow("Contains", field(children.toString()));
        }
        m_form.revalidate();
    }

    private static JTextField field(String text)
    {
        JTextField field = new JTextField(text == null ? "" : text);
        field.setEditable(false);
        return field;
    }

    public JComponent[] getMenuItems(int menuType)
    {
        return null;
    }
}
