// Stand-in for the management console's JConfigTabbedDialog (outside code we do not have).
package com.bradetec.ma.gui.config.propsheets;

public class JConfigTabbedDialog extends JConfigDialog
{
}
