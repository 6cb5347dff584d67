// Stand-in for the management console's JMetricsPanel (outside code we do not have).
package com.bradetec.ma.gui.runtime;

public class JMetricsPanel extends javax.swing.JPanel
{
}
