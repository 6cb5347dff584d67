// Stand-in for the management console's ComponentPropSheet (outside code we do not have).
package com.bradetec.ma.gui.runtime;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.util.JPartitionPanel;

/**
 * The property sheet of a running component: a General tab (name and id) and further tabs,
 * over the component's RuntimeBean. Nothing is stored on OK.
 */
public class ComponentPropSheet extends JPropSheetDialog
{
    private JTabbedPane m_tabbedPane;
    private JPartitionPanel m_generalPanel;

    public ComponentPropSheet(Window owner, String resourceKey)
    {
        super(owner, resourceKey);
    }

    public JPanel getGeneralPanel()
    {
        return m_generalPanel;
    }

    public JTabbedPane getTabbedPane()
    {
        return m_tabbedPane;
    }

    public void addTabPanel(String title, java.awt.Component panel)
    {
        m_tabbedPane.addTab(title, panel);
    }

    /** Builds the tab area with the General tab. */
    protected void initUI() throws Exception
    {
        m_tabbedPane = new JTabbedPane();
        m_generalPanel = new JPartitionPanel(true, "p,p,p,p", null);
        m_tabbedPane.addTab("General", JPartitionPanel.wrap(m_generalPanel));
        getContentPane().add(m_tabbedPane, BorderLayout.CENTER);
    }
}
