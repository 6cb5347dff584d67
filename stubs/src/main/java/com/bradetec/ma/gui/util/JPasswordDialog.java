// Stand-in for the management console's JPasswordDialog (outside code we do not have).
package com.bradetec.ma.gui.util;

public class JPasswordDialog extends JMADialog
{
}
