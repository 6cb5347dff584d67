// Stand-in for the management console's ConfigBeanTableCellRenderer (outside code we do not have).
package com.bradetec.ma.gui.table;

public class ConfigBeanTableCellRenderer extends javax.swing.table.DefaultTableCellRenderer
{
}
