// Stand-in for the management console's JURLFieldViewAspectAdapter (outside code we do not have).
package com.bradetec.ma.gui.util;

public class JURLFieldViewAspectAdapter extends modelobjects.framework.ViewAspectAdapter
{
}
