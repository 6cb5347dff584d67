// Stand-in for the management console's PopupMenuShower (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Shows a popup menu over a component when the user asks for one (the platform's popup trigger,
 * usually the right button). The menu's entries are made again each time by fillMenu; it is
 * shown only when it has some.
 */
public class PopupMenuShower extends MouseAdapter
{
    private final Component m_component;
    private final JPopupMenu m_menu;

    public PopupMenuShower(Component component, JPopupMenu menu)
    {
        m_component = component;
        m_menu = menu;
    }

    public Component getComponent()
    {
        return m_component;
    }

    public JPopupMenu getMenu()
    {
        return m_menu;
    }

    public void mousePressed(MouseEvent e)
    {
        maybeShow(e);
    }

    public void mouseReleased(MouseEvent e)
    {
        maybeShow(e);
    }

    private void maybeShow(MouseEvent e)
    {
        if (!e.isPopupTrigger())
        {
            return;
        }
        prepare(e);
        m_menu.removeAll();
        fillMenu(m_menu);
        if (m_menu.getComponentCount() > 0)
        {
            m_menu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /** Runs before the menu is filled, for the click that asked for it. */
    protected void prepare(MouseEvent e)
    {
    }

    /** Puts the entries into the (emptied) menu. */
    protected void fillMenu(JPopupMenu menu)
    {
    }
}
