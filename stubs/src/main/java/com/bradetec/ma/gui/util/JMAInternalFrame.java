// Stand-in for the management console's JMAInternalFrame (outside code we do not have).
package com.bradetec.ma.gui.util;

import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * A window inside the console's desktop. maInitialize() fills it the first time it is shown;
 * maCleanup() runs when it is closed.
 */
public class JMAInternalFrame extends JInternalFrame
{
    private boolean m_initialized;

    public JMAInternalFrame(String title)
    {
        super(title, true, true, true, true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addInternalFrameListener(new InternalFrameAdapter()
        {
            public void internalFrameClosed(InternalFrameEvent e)
            {
                maCleanup();
            }
        });
    }

    protected void maInitialize()
    {
    }

    protected void maCleanup()
    {
    }

    public void setVisible(boolean visible)
    {
        if (visible && !m_initialized)
        {
            m_initialized = true;
            maInitialize();
            pack();
        }
        super.setVisible(visible);
    }
}
