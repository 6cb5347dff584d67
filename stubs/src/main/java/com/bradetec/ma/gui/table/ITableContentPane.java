// Stand-in for the management console's ITableContentPane (outside code we do not have).
package com.bradetec.ma.gui.table;

/**
 * A content pane that shows rows, some of which may be selected.
 */
public interface ITableContentPane extends IContentPane
{
    Object[] getSelectedItems();

    Object getSelectedItem();
}
