// Stand-in for the management console's ReferenceToStringConverter (outside code we do not have).
package com.bradetec.ma.gui.util;

public class ReferenceToStringConverter implements modelobjects.framework.ViewValueConverter
{
}
