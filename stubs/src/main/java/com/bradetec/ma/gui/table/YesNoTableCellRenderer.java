// Stand-in for the management console's YesNoTableCellRenderer (outside code we do not have).
package com.bradetec.ma.gui.table;

public class YesNoTableCellRenderer extends javax.swing.table.DefaultTableCellRenderer
{
}
