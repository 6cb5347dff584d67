// Stand-in for the management console's Helper (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

/**
 * Small helpers of the console: logging, menus, layout constraints and date texts.
 */
public final class Helper
{
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private Helper()
    {
    }

    /** Logged only when the console runs with -Dma.debug=true. */
    public static void logDebugMessage(String message)
    {
        if (Boolean.getBoolean("ma.debug"))
        {
            System.out.println("[console] " + message);
        }
    }

    public static void logErrorMessage(String message)
    {
        System.err.println("[console] " + message);
    }

    /** Where a popup menu opens so that it drops down under a button. */
    public static Point getPopupMenuOrigin(JButton button, JPopupMenu menu)
    {
        return new Point(0, button.getHeight());
    }

    public static String getDateTimeString(Long time)
    {
        return getDateTimeString(time, "");
    }

    /** The time as a date and time text, or the given text when there is no time. */
    public static String getDateTimeString(Long time, String noTime)
    {
        if (time == null || time.longValue() <= 0)
        {
            return noTime;
        }
        return new SimpleDateFormat(DATE_TIME_FORMAT).format(new Date(time.longValue()));
    }

    public static void setConstraints(GridBagConstraints gbc, int gridx, int gridy, int gridwidth, int gridheight,
                                      double weightx, double weighty, int anchor, int fill, Insets insets,
                                      int ipadx, int ipady)
    {
        gbc.gridx = gridx;
        gbc.gridy = gridy;
        gbc.gridwidth = gridwidth;
        gbc.gridheight = gridheight;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        gbc.anchor = anchor;
        gbc.fill = fill;
        gbc.insets = insets;
        gbc.ipadx = ipadx;
        gbc.ipady = ipady;
    }

    /**
     * Joins two lists of menu entries, with a separator between them when asked; a null list
     * counts as empty.
     */
    public static JComponent[] combineMenu(JComponent[] first, JComponent[] second, boolean separate)
    {
        List items = new ArrayList();
        if (first != null)
        {
            for (int i = 0; i < first.length; i++)
            {
                items.add(first[i]);
            }
        }
        if (second != null && second.length > 0)
        {
            if (separate && !items.isEmpty())
            {
                items.add(new JSeparator());
            }
            for (int i = 0; i < second.length; i++)
            {
                items.add(second[i]);
            }
        }
        return (JComponent[])items.toArray(new JComponent[items.size()]);
    }

    /** The first button inside the container (at any depth) that runs the given action. */
    public static AbstractButton getDescendentButtonWithAction(Container container, Action action)
    {
        if (container == null)
        {
            return null;
        }
        for (int i = 0; i < container.getComponentCount(); i++)
        {
            Component c = container.getComponent(i);
            if (c instanceof AbstractButton && ((AbstractButton)c).getAction() == action)
            {
                return (AbstractButton)c;
            }
            if (c instanceof Container)
            {
                AbstractButton found = getDescendentButtonWithAction((Container)c, action);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /** Centers a window over another (or over the screen). */
    public static void center(java.awt.Window window, Component over)
    {
        window.setLocationRelativeTo(over);
    }

    static Dimension atLeast(Dimension d, int w, int h)
    {
        return new Dimension(Math.max(d.width, w), Math.max(d.height, h));
    }
}
