// Stand-in for the management console's JConfigTabbedDialog (outside code we do not have).
package com.bradetec.ma.gui.config.propsheets;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;

import javax.swing.JTabbedPane;

/**
 * A configuration property sheet whose fields are on tabs; initUI adds the tabs.
 */
public class JConfigTabbedDialog extends JConfigDialog
{
    private JTabbedPane m_tabbedPane;

    public JConfigTabbedDialog(Window owner, String resourceKey, Object modelMetaData)
    {
        super(owner, resourceKey, modelMetaData);
    }

    public JTabbedPane getTabbedPane()
    {
        if (m_tabbedPane == null)
        {
            m_tabbedPane = new JTabbedPane();
        }
        return m_tabbedPane;
    }

    public void addTabPanel(String title, Component panel)
    {
        getTabbedPane().addTab(title, panel);
    }

    /** Puts a tab at the given position. */
    public void insertTabPanel(String title, Component panel, int index)
    {
        getTabbedPane().insertTab(title, null, panel, null, index);
    }

    public void removeTabPanel(String title)
    {
        int index = getTabbedPane().indexOfTab(title);
        if (index >= 0)
        {
            getTabbedPane().removeTabAt(index);
        }
    }

    protected void maInitialize()
    {
        getContentPane().add(getTabbedPane(), BorderLayout.CENTER);
        super.maInitialize();
    }
}
