// Stand-in for the management console's JSonicFileChooser (outside code we do not have).
package com.bradetec.ma.gui.file;

public class JSonicFileChooser extends javax.swing.JFileChooser
{
}
