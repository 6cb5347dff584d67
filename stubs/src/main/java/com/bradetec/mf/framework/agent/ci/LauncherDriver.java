// Stand-in for the management framework's LauncherDriver (outside code we do not have).
package com.bradetec.mf.framework.agent.ci;

public class LauncherDriver
{
}
