// Stand-in for the management framework's ILauncherDriver (outside code we do not have).
package com.bradetec.mf.framework.agent.ci;

public interface ILauncherDriver
{
}
