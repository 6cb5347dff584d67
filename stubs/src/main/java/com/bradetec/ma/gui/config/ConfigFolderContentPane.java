// Stand-in for the management console's ConfigFolderContentPane (outside code we do not have).
package com.bradetec.ma.gui.config;

public class ConfigFolderContentPane extends com.bradetec.ma.gui.table.AbstractTableContentPane
{
}
