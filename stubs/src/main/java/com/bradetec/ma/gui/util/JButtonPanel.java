// Stand-in for the management console's JButtonPanel (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A row (or column) of equal buttons made from actions; a button is found again by its action
 * command.
 */
public class JButtonPanel extends JPanel
{
    private final JPanel m_buttons;

    public JButtonPanel()
    {
        this(true, 5, 5, 5);
    }

    /**
     * @param horizontal buttons side by side (else one under the other)
     * @param gap room between buttons
     */
    public JButtonPanel(boolean horizontal, int gap, int insetAlong, int insetAcross)
    {
        super(new FlowLayout(horizontal ? FlowLayout.RIGHT : FlowLayout.CENTER, 0, 0));
        m_buttons = new JPanel(horizontal ? new GridLayout(1, 0, gap, gap) : new GridLayout(0, 1, gap, gap));
        setBorder(BorderFactory.createEmptyBorder(insetAcross, insetAlong, insetAcross, insetAlong));
        add(m_buttons);
    }

    public JButton addButton(Action action)
    {
        JButton button = new JButton(action);
        m_buttons.add(button);
        return button;
    }

    public void addButton(AbstractButton button)
    {
        m_buttons.add(button);
    }

    /** The button whose action command is the given one, or null. */
    public JButton getButton(String actionCommand)
    {
        for (int i = 0; i < m_buttons.getComponentCount(); i++)
        {
            if (m_buttons.getComponent(i) instanceof JButton)
            {
                JButton button = (JButton)m_buttons.getComponent(i);
                if (actionCommand != null && actionCommand.equals(button.getActionCommand()))
                {
                    return button;
                }
            }
        }
        return null;
    }
}
