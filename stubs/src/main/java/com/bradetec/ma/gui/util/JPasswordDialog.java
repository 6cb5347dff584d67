// Stand-in for the management console's JPasswordDialog (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.awt.Window;

import javax.swing.JPasswordField;

/**
 * Asks for a password twice; OK only when both match.
 */
public class JPasswordDialog extends JMADialog
{
    private final JPasswordField m_password = new JPasswordField(20);
    private final JPasswordField m_confirm = new JPasswordField(20);

    public JPasswordDialog(Window owner)
    {
        super(owner, "dialog.password");
    }

    protected void maInitialize()
    {
        JPartitionPanel panel = new JPartitionPanel("");
        panel.addRow("Password", m_password);
        panel.addRow("Confirm Password", m_confirm);
        getContentPane().add(panel);
    }

    protected void onOK()
    {
        if (!new String(m_password.getPassword()).equals(new String(m_confirm.getPassword())))
        {
            javax.swing.JOptionPane.showMessageDialog(this, "The passwords do not match", getTitle(),
                                                      javax.swing.JOptionPane.ERROR_MESSAGE);
            return;
        }
        super.onOK();
    }

    public char[] getPasswordChars()
    {
        return m_password.getPassword();
    }

    public String getPassword()
    {
        return new String(m_password.getPassword());
    }
}
