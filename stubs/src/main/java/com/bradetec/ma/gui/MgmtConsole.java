// Stand-in for the management console's MgmtConsole (outside code we do not have).
package com.bradetec.ma.gui;

public class MgmtConsole extends com.bradetec.ma.gui.util.JMAFrame
{
}
