// Stand-in for the management console's ConfigPluginTableColumn (outside code we do not have).
package com.bradetec.ma.gui.table;

public class ConfigPluginTableColumn extends RowTableColumn
{
}
