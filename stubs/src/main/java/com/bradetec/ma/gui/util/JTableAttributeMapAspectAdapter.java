// Stand-in for the management console's JTableAttributeMapAspectAdapter (outside code we do not have).
package com.bradetec.ma.gui.util;

public class JTableAttributeMapAspectAdapter extends modelobjects.framework.ViewAspectAdapter
{
}
