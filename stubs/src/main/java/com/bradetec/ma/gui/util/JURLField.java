// Stand-in for the management console's JURLField (outside code we do not have).
package com.bradetec.ma.gui.util;

public class JURLField extends javax.swing.JPanel
{
}
