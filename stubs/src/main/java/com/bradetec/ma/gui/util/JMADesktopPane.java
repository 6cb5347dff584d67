// Stand-in for the management console's desktop pane, where its tools and browsers open (outside code we do not have).
package com.bradetec.ma.gui.util;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

/**
 * The console's desktop: the internal frames of its tools and browsers.
 */
public class JMADesktopPane extends JDesktopPane
{
    /** The open frame with the given title, or null. */
    public JInternalFrame getFrameWithTitle(String title)
    {
        JInternalFrame[] frames = getAllFrames();
        for (int i = 0; i < frames.length; i++)
        {
            if (title != null && title.equals(frames[i].getTitle()))
            {
                return frames[i];
            }
        }
        return null;
    }
}
