// Stand-in for the management console's JWaitCursor (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.awt.Component;
import java.awt.Cursor;

/**
 * Shows the wait cursor over a window from construction until release().
 */
public class JWaitCursor
{
    private final Component m_component;
    private final Cursor m_previous;

    public JWaitCursor(Component component)
    {
        m_component = component;
        m_previous = component == null ? null : component.getCursor();
        if (component != null)
        {
            component.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
    }

    public void release()
    {
        if (m_component != null)
        {
            m_component.setCursor(m_previous);
        }
    }
}
