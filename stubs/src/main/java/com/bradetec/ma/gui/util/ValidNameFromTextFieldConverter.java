// Stand-in for the management console's ValidNameFromTextFieldConverter (outside code we do not have).
package com.bradetec.ma.gui.util;

public class ValidNameFromTextFieldConverter implements modelobjects.framework.ViewValueConverter
{
}
