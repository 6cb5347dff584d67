// Stand-in for the management console's AbstractTableContentPane (outside code we do not have).
package com.bradetec.ma.gui.table;

public class AbstractTableContentPane extends javax.swing.JPanel implements ITableContentPane
{
}
