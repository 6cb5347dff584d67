// Stand-in for the management console's QueryConverter (outside code we do not have).
package com.bradetec.ma.gui.util;

public class QueryConverter implements modelobjects.framework.ViewValueConverter
{
}
