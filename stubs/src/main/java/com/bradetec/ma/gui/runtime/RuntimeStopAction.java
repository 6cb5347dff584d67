// Stand-in for the management console's RuntimeStopAction (outside code we do not have).
package com.bradetec.ma.gui.runtime;

public class RuntimeStopAction extends RuntimeAction
{
}
