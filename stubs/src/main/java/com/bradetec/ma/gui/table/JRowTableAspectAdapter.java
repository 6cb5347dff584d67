// Stand-in for the management console's JRowTableAspectAdapter (outside code we do not have).
package com.bradetec.ma.gui.table;

public class JRowTableAspectAdapter extends modelobjects.framework.ViewAspectAdapter
{
}
