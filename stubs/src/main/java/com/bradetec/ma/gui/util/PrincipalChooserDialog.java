// Stand-in for the management console's PrincipalChooserDialog (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import com.bradetec.mx.config.IConfigBean;

/**
 * Chooses one principal of an authentication domain: its users (USER_NAME of each user's
 * configuration) and, unless users only are wanted, its groups (GROUP_NAME). A group is told
 * apart by the "#^_" prefix of getSelectedItemWithPrefix().
 */
public class PrincipalChooserDialog extends JMADialog
{
    /** The prefix a group's name is given by getSelectedItemWithPrefix(). */
    public static final String GROUP_PREFIX = "#^_";

    private final DefaultListModel m_principals = new DefaultListModel();
    private final JList m_list = new JList(m_principals);
    private String m_selected;

    /**
     * @param users the configurations of the users
     * @param groups the configurations of the groups
     * @param usersOnly offer the users only
     */
    public PrincipalChooserDialog(Window owner, Object[] users, Object[] groups, boolean usersOnly)
    {
        super(owner, "principal.chooser");
        add(users, "USER_NAME", "");
        if (!usersOnly)
        {
            add(groups, "GROUP_NAME", GROUP_PREFIX);
        }
    }

    private void add(Object[] principals, String nameAttribute, String prefix)
    {
        for (int i = 0; principals != null && i < principals.length; i++)
        {
            String name = null;
            if (principals[i] instanceof IConfigBean)
            {
                IConfigBean bean = (IConfigBean)principals[i];
                Object value = bean.getAttribute(nameAttribute);
                name = value != null ? value.toString() : bean.getName().substring(bean.getName().lastIndexOf('/') + 1);
            }
            else if (principals[i] != null)
            {
                name = principals[i].toString();
            }
            if (name != null)
            {
                m_principals.addElement(new Principal(prefix + name));
            }
        }
    }

    protected void maInitialize()
    {
        m_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_list.setVisibleRowCount(12);
        m_list.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2 && m_list.getSelectedValue() != null)
                {
                    onOK();
                }
            }
        });
        JScrollPane scroller = new JScrollPane(m_list);
        scroller.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10), scroller.getBorder()));
        getContentPane().add(scroller, BorderLayout.CENTER);
    }

    /** OK needs a principal chosen. */
    protected void onOK()
    {
        Principal principal = (Principal)m_list.getSelectedValue();
        if (principal == null)
        {
            return;
        }
        m_selected = principal.m_name;
        super.onOK();
    }

    /** The chosen principal's name. */
    public String getSelectedItem()
    {
        return m_selected == null ? null : m_selected.startsWith(GROUP_PREFIX) ? m_selected.substring(GROUP_PREFIX.length()) : m_selected;
    }

    /** The chosen principal's name, a group's with the "#^_" prefix. */
    public String getSelectedItemWithPrefix()
    {
        return m_selected;
    }

    /** An entry of the list: a group is shown with "(group)" after its name. */
    private static final class Principal
    {
        final String m_name;

        Principal(String name)
        {
            m_name = name;
        }

        public String toString()
        {
            return m_name.startsWith(GROUP_PREFIX) ? m_name.substring(GROUP_PREFIX.length()) + " (group)" : m_name;
        }
    }
}
