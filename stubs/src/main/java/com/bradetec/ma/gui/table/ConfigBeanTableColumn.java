// Stand-in for the management console's ConfigBeanTableColumn (outside code we do not have).
package com.bradetec.ma.gui.table;

public class ConfigBeanTableColumn extends RowTableColumn
{
}
