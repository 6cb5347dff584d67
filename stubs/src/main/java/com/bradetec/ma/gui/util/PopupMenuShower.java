// Stand-in for the management console's PopupMenuShower (outside code we do not have).
package com.bradetec.ma.gui.util;

public class PopupMenuShower extends java.awt.event.MouseAdapter
{
}
