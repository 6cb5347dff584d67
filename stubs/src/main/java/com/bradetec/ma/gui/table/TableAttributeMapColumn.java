// Stand-in for the management console's TableAttributeMapColumn (outside code we do not have).
package com.bradetec.ma.gui.table;

public class TableAttributeMapColumn extends RowTableColumn
{
}
