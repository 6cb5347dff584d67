// Stand-in for the management console's JClassesPanel (outside code we do not have).
package com.bradetec.ma.gui.config;

public class JClassesPanel extends javax.swing.JPanel
{
}
