// Stand-in for the management console's JMADialog (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * The console's modal dialog. The first time it is shown, maInitialize() lets the subclass fill
 * the content pane, and a row of buttons made from getButtonActions() goes at the bottom. OK
 * closes it with close command 0, Cancel (or closing the window) with 1; maCleanup() runs when
 * it closes.
 */
public class JMADialog extends JDialog
{
    public static final int CLOSE_OK = 0;
    public static final int CLOSE_CANCEL = 1;

    private final String m_resourceKey;
    private int m_closeCommand = CLOSE_CANCEL;
    private boolean m_initialized;
    private JButtonPanel m_buttonPanel;
    private final BasicAction m_okAction;
    private final BasicAction m_cancelAction;

    public JMADialog(Window owner, String resourceKey)
    {
        super(owner, ResourceManager.getString(JMADialog.class, resourceKey), ModalityType.APPLICATION_MODAL);
        m_resourceKey = resourceKey;
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        m_okAction = new BasicGuiAction("dialog.ok")
        {
            public void actionPerformed(ActionEvent e)
            {
                onOK();
            }
        };
        m_cancelAction = new BasicGuiAction("dialog.cancel")
        {
            public void actionPerformed(ActionEvent e)
            {
                onCancel();
            }
        };
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                onCancel();
            }
        });
        getRootPane().registerKeyboardAction(m_cancelAction, KeyStroke.getKeyStroke("ESCAPE"),
                                             JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    public String getResourceKey()
    {
        return m_resourceKey;
    }

    /** 0 when the dialog was closed with OK. */
    public int getCloseCommand()
    {
        return m_closeCommand;
    }

    protected void setCloseCommand(int closeCommand)
    {
        m_closeCommand = closeCommand;
    }

    public BasicAction getDefaultOKAction()
    {
        return m_okAction;
    }

    public BasicAction getDefaultCancelAction()
    {
        return m_cancelAction;
    }

    /** The actions of the buttons at the bottom: OK and Cancel. */
    public Action[] getButtonActions()
    {
        return new Action[] { getDefaultOKAction(), getDefaultCancelAction() };
    }

    public JPanel getButtonPanel()
    {
        if (m_buttonPanel == null)
        {
            m_buttonPanel = new JButtonPanel(true, 5, 5, 5);
            Action[] actions = getButtonActions();
            for (int i = 0; actions != null && i < actions.length; i++)
            {
                m_buttonPanel.addButton(actions[i]);
            }
        }
        return m_buttonPanel;
    }

    /** Fills the dialog; runs once, before it is first shown. */
    protected void maInitialize()
    {
    }

    /** Runs when the dialog closes. */
    protected void maCleanup()
    {
    }

    /** Closes with close command 0. */
    protected void onOK()
    {
        close(CLOSE_OK);
    }

    protected void onCancel()
    {
        close(CLOSE_CANCEL);
    }

    protected void close(int closeCommand)
    {
        m_closeCommand = closeCommand;
        setVisible(false);
        maCleanup();
        dispose();
    }

    public void setVisible(boolean visible)
    {
        if (visible)
        {
            if (!m_initialized)
            {
                m_initialized = true;
                m_closeCommand = CLOSE_CANCEL;
                getContentPane().setLayout(new BorderLayout());
                maInitialize();
                getContentPane().add(getButtonPanel(), BorderLayout.SOUTH);
                pack();
                setLocationRelativeTo(getOwner());
            }
            else
            {
                m_closeCommand = CLOSE_CANCEL;
            }
        }
        super.setVisible(visible);
    }
}
