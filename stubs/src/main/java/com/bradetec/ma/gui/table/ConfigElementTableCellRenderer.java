// Stand-in for the management console's ConfigElementTableCellRenderer (outside code we do not have).
package com.bradetec.ma.gui.table;

public class ConfigElementTableCellRenderer extends javax.swing.table.DefaultTableCellRenderer
{
}
