// Stand-in for the management console's JURLFieldConverter (outside code we do not have).
package com.bradetec.ma.gui.util;

public class JURLFieldConverter implements modelobjects.framework.ViewValueConverter
{
}
