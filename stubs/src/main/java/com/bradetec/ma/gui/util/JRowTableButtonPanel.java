// Stand-in for the management console's JRowTableButtonPanel (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The Add, Edit and Remove buttons under a table. Edit needs exactly one selected row and
 * Remove at least one (when the buttons depend on the selection); a double click on a row runs
 * Edit. Listening to the documents of fields, the buttons' state is worked out again when
 * their text changes.
 */
public class JRowTableButtonPanel extends JButtonPanel implements ListSelectionListener, DocumentListener
{
    private final JRowTable m_table;
    private Action m_addAction;
    private Action m_editAction;
    private Action m_removeAction;
    private boolean m_selectionDependent = true;

    public JRowTableButtonPanel(JRowTable table)
    {
        this(table, true, 5, 0, 0);
    }

    public JRowTableButtonPanel(JRowTable table, boolean horizontal, int gap, int insetAlong, int insetAcross)
    {
        super(horizontal, gap, insetAlong, insetAcross);
        m_table = table;
        table.getSelectionModel().addListSelectionListener(this);
        table.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2 && m_editAction != null && m_editAction.isEnabled())
                {
                    m_editAction.actionPerformed(new java.awt.event.ActionEvent(m_table, 0,
                        (String)m_editAction.getValue(Action.ACTION_COMMAND_KEY)));
                }
            }
        });
    }

    public JRowTable getTable()
    {
        return m_table;
    }

    public Action getAddAction()
    {
        return m_addAction;
    }

    public void setAddAction(Action action)
    {
        m_addAction = action;
        addButton(action);
        updateState(m_table.getSelectionModel());
    }

    public Action getEditAction()
    {
        return m_editAction;
    }

    public void setEditAction(Action action)
    {
        m_editAction = action;
        addButton(action);
        updateState(m_table.getSelectionModel());
    }

    public Action getRemoveAction()
    {
        return m_removeAction;
    }

    public void setRemoveAction(Action action)
    {
        m_removeAction = action;
        addButton(action);
        updateState(m_table.getSelectionModel());
    }

    public void setSelectionDependent(boolean dependent)
    {
        m_selectionDependent = dependent;
        updateState(m_table.getSelectionModel());
    }

    protected int getSelectedRowCount(ListSelectionModel selectionModel)
    {
        if (selectionModel.isSelectionEmpty())
        {
            return 0;
        }
        int count = 0;
        for (int i = selectionModel.getMinSelectionIndex(); i <= selectionModel.getMaxSelectionIndex(); i++)
        {
            if (selectionModel.isSelectedIndex(i))
            {
                count++;
            }
        }
        return count;
    }

    protected void updateState(ListSelectionModel selectionModel)
    {
        int count = selectionModel == null ? 0 : getSelectedRowCount(selectionModel);
        if (m_addAction != null)
        {
            m_addAction.setEnabled(true);
        }
        if (m_editAction != null)
        {
            m_editAction.setEnabled(!m_selectionDependent || count == 1);
        }
        if (m_removeAction != null)
        {
            m_removeAction.setEnabled(!m_selectionDependent || count > 0);
        }
    }

    public void valueChanged(ListSelectionEvent e)
    {
        if (!e.getValueIsAdjusting())
        {
            updateState(m_table.getSelectionModel());
        }
    }

    public void insertUpdate(DocumentEvent e)
    {
        updateState(m_table.getSelectionModel());
    }

    public void removeUpdate(DocumentEvent e)
    {
        updateState(m_table.getSelectionModel());
    }

    public void changedUpdate(DocumentEvent e)
    {
        updateState(m_table.getSelectionModel());
    }
}
