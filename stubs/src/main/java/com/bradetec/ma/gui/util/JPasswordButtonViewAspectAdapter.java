// Stand-in for the management console's JPasswordButtonViewAspectAdapter (outside code we do not have).
package com.bradetec.ma.gui.util;

public class JPasswordButtonViewAspectAdapter extends modelobjects.framework.ViewAspectAdapter
{
}
