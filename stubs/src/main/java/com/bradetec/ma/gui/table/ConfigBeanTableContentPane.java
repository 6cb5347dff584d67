// Stand-in for the management console's ConfigBeanTableContentPane (outside code we do not have).
package com.bradetec.ma.gui.table;

public class ConfigBeanTableContentPane extends AbstractTableContentPane
{
}
