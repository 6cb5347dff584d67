// Stand-in for the management console's JClassesPanel (outside code we do not have).
package com.bradetec.ma.gui.config;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.util.JButtonPanel;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IConfigPath;

import modelobjects.framework.EditRule;
import modelobjects.framework.ViewAspectAdapter;

/**
 * The Resources tab of a component's configuration: the entries (jars and folders) of its class
 * path attribute, a text of entries separated by ';', edited as a list.
 */
public class JClassesPanel extends JPanel
{
    /** The attribute edited when none is named. */
    public static final IConfigPath CLASSPATH = ConfigFactory.createConfigPath("CLASSPATH");
    static final String SEPARATOR = ";";

    private final IConfigPath m_path;
    private final DefaultListModel m_entries = new DefaultListModel();
    private final JList m_list = new JList(m_entries);
    private ClassesAdapter m_adapter;

    /** @param path the class path attribute (null: CLASSPATH) */
    public JClassesPanel(IConfigPath path)
    {
        super(new BorderLayout(5, 5));
        m_path = path == null ? CLASSPATH : path;
    }

    /** Builds the list and its buttons. */
    public void initUI(JPropSheetDialog dialog)
    {
        final Component parent = this;
        JButtonPanel buttons = new JButtonPanel(false, 5, 5, 5);
        buttons.addButton(new AbstractAction("Add...")
        {
            public void actionPerformed(ActionEvent e)
            {
                String entry = JOptionPane.showInputDialog(parent, "Jar or folder:");
                if (entry != null && entry.trim().length() > 0)
                {
                    m_entries.addElement(entry.trim());
                    changed();
                }
            }
        });
        buttons.addButton(new AbstractAction("Remove")
        {
            public void actionPerformed(ActionEvent e)
            {
                int[] selected = m_list.getSelectedIndices();
                for (int i = selected.length - 1; i >= 0; i--)
                {
                    m_entries.remove(selected[i]);
                }
                changed();
            }
        });
        add(new JScrollPane(m_list), BorderLayout.CENTER);
        add(buttons, BorderLayout.EAST);
    }

    /** Binds the list to the class path attribute of the dialog's model. */
    public void initForm(JPropSheetDialog dialog)
    {
        m_adapter = new ClassesAdapter(dialog);
    }

    private void changed()
    {
        if (m_adapter != null)
        {
            m_adapter.fireChangeEvent();
        }
    }

    private String joined()
    {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < m_entries.size(); i++)
        {
            text.append(i == 0 ? "" : SEPARATOR).append(m_entries.elementAt(i));
        }
        return text.toString();
    }

    private void split(String text)
    {
        m_entries.clear();
        if (text == null)
        {
            return;
        }
        String[] parts = text.split(SEPARATOR);
        for (int i = 0; i < parts.length; i++)
        {
            if (parts[i].trim().length() > 0)
            {
                m_entries.addElement(parts[i].trim());
            }
        }
    }

    private class ClassesAdapter extends ViewAspectAdapter
    {
        private boolean m_editable = true;

        ClassesAdapter(JPropSheetDialog dialog)
        {
            super(dialog.getModelAspectId(m_path), EditRule.ALWAYS, null, dialog.getMediator());
        }

        public Component getViewComponent()
        {
            return m_list;
        }

        public Object getViewAspectValue()
        {
            return m_entries.isEmpty() ? null : joined();
        }

        protected void setViewAspectValue(Object newValue)
        {
            split(newValue == null ? null : newValue.toString());
        }

        public String getViewAspectStringValue()
        {
            return joined();
        }

        protected void setViewAspectStringValue(String newValue)
        {
            split(newValue);
        }

        public void setEditable(boolean editable)
        {
            m_editable = editable;
            for (int i = 0; i < getComponentCount(); i++)
            {
                getComponent(i).setEnabled(editable);
            }
        }

        public boolean isEditable()
        {
            return m_editable;
        }
    }
}
