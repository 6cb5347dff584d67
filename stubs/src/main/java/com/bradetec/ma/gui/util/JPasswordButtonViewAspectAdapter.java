// Stand-in for the management console's JPasswordButtonViewAspectAdapter (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectId;

/**
 * A button that sets a password aspect: it asks for the password in a JPasswordDialog. With
 * hashing on, the model keeps the password's hash (PasswordHash.doSHA).
 */
public class JPasswordButtonViewAspectAdapter extends ViewAspectAdapter implements ActionListener
{
    private final JButton m_button;
    private final boolean m_hash;
    private Object m_value;

    public JPasswordButtonViewAspectAdapter(ModelAspectId id, JButton button, EditRule editRule,
                                            ViewValueConverter converter, ModelEditMediator mediator, boolean hash)
    {
        super(id, editRule, converter, mediator);
        m_button = button;
        m_hash = hash;
        button.addActionListener(this);
    }

    public JPasswordButtonViewAspectAdapter(ModelAspectId id, JButton button, EditRule editRule,
                                            ViewValueConverter converter, ModelEditMediator mediator)
    {
        this(id, button, editRule, converter, mediator, false);
    }

    public void actionPerformed(ActionEvent e)
    {
        Window owner = SwingUtilities.getWindowAncestor(m_button);
        JPasswordDialog dialog = new JPasswordDialog(owner);
        dialog.setVisible(true);
        if (dialog.getCloseCommand() == 0)
        {
            String password = dialog.getPassword();
            m_value = m_hash ? PasswordHash.doSHA(password) : password;
            fireChangeEvent();
        }
    }

    public Component getViewComponent()
    {
        return m_button;
    }

    public Object getViewAspectValue()
    {
        return m_value;
    }

    protected void setViewAspectValue(Object newValue) throws IllegalArgumentException
    {
        m_value = newValue;
    }

    public String getViewAspectStringValue()
    {
        return m_value == null ? null : m_value.toString();
    }

    protected void setViewAspectStringValue(String newValue) throws IllegalArgumentException
    {
        m_value = newValue;
    }

    public void setEditable(boolean editable)
    {
        m_button.setEnabled(editable);
    }

    public boolean isEditable()
    {
        return m_button.isEnabled();
    }
}
