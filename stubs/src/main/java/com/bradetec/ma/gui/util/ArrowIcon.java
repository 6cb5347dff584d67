// Stand-in for the management console's ArrowIcon (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A small filled triangle pointing one way, for buttons that drop down a menu.
 */
public class ArrowIcon implements Icon
{
    public static final int NORTH = 1;
    public static final int SOUTH = 5;

    public static final ArrowIcon ARROW_SOUTH = new ArrowIcon(SOUTH);

    private final int m_direction;

    public ArrowIcon(int direction)
    {
        m_direction = direction;
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        g.setColor(c == null || c.isEnabled() ? c == null ? java.awt.Color.BLACK : c.getForeground() : java.awt.Color.GRAY);
        int w = getIconWidth();
        int h = getIconHeight();
        int[] xs = { x, x + w, x + w / 2 };
        int[] ys = m_direction == NORTH ? new int[] { y + h, y + h, y } : new int[] { y, y, y + h };
        g.fillPolygon(xs, ys, 3);
    }

    public int getIconWidth()
    {
        return 8;
    }

    public int getIconHeight()
    {
        return 4;
    }
}
