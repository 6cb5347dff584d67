// Stand-in for the management console's MessageContentPane (outside code we do not have).
package com.bradetec.ma.gui.table;

public class MessageContentPane extends javax.swing.JPanel implements IContentPane
{
}
