// Stand-in for the management console's BasicAction (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * An action known by a resource key: the key is its action command and gives its name. It may
 * stand for a target action, which it then runs and, if asked, follows in being enabled.
 */
public class BasicAction extends AbstractAction
{
    private Action m_targetAction;
    private boolean m_checkTargetValue;
    private final PropertyChangeListener m_targetListener = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            if (m_checkTargetValue && "enabled".equals(evt.getPropertyName()))
            {
                setEnabled(m_targetAction.isEnabled());
            }
        }
    };

    /** An action with no key (its name is set by whoever makes it). */
    public BasicAction()
    {
        this(null, null);
    }

    public BasicAction(String key)
    {
        this(key, null);
    }

    public BasicAction(String key, Action targetAction)
    {
        if (key == null && targetAction != null)
        {
            key = (String)targetAction.getValue(Action.ACTION_COMMAND_KEY);
        }
        if (key != null)
        {
            putValue(Action.ACTION_COMMAND_KEY, key);
            putValue(Action.NAME, ResourceManager.getString(getClass(), key));
        }
        else if (targetAction != null)
        {
            putValue(Action.NAME, targetAction.getValue(Action.NAME));
        }
        setTargetAction(targetAction);
    }

    public String getKey()
    {
        return (String)getValue(Action.ACTION_COMMAND_KEY);
    }

    /** The action command of the buttons made from the action (its key). */
    public String getActionCommand()
    {
        return getKey();
    }

    public Action getTargetAction()
    {
        return m_targetAction;
    }

    public void setTargetAction(Action targetAction)
    {
        if (m_targetAction != null)
        {
            m_targetAction.removePropertyChangeListener(m_targetListener);
        }
        m_targetAction = targetAction;
        if (targetAction != null)
        {
            targetAction.addPropertyChangeListener(m_targetListener);
            if (m_checkTargetValue)
            {
                setEnabled(targetAction.isEnabled());
            }
        }
    }

    /** When set, this action is enabled exactly when its target is. */
    public void setCheckTargetValue(boolean check)
    {
        m_checkTargetValue = check;
        if (check && m_targetAction != null)
        {
            setEnabled(m_targetAction.isEnabled());
        }
    }

    /** Runs the target action, if any. */
    public void actionPerformed(ActionEvent e)
    {
        if (m_targetAction != null)
        {
            m_targetAction.actionPerformed(e);
        }
    }
}
