// Stand-in for the management console's PluginContentPane (outside code we do not have).
package com.bradetec.ma.gui.table;

public class PluginContentPane extends javax.swing.JPanel implements IContentPane
{
}
