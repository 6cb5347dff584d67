// Stand-in for the management console's CommonPopupMenuShower (outside code we do not have).
package com.bradetec.ma.gui.util;

public class CommonPopupMenuShower extends PopupMenuShower
{
}
