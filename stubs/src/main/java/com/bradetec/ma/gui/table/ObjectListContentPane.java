// Stand-in for the management console's ObjectListContentPane (outside code we do not have).
package com.bradetec.ma.gui.table;

public class ObjectListContentPane extends AbstractTableContentPane
{
}
