// Stand-in for the management console's ITableContentPane (outside code we do not have).
package com.bradetec.ma.gui.table;

public interface ITableContentPane extends IContentPane
{
}
