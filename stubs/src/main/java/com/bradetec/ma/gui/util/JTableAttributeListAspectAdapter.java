// Stand-in for the management console's JTableAttributeListAspectAdapter (outside code we do not have).
package com.bradetec.ma.gui.util;

public class JTableAttributeListAspectAdapter extends modelobjects.framework.ViewAspectAdapter
{
}
