// Stand-in for the management framework's ContainerSetup (outside code we do not have).
package com.bradetec.mf.framework.agent;

public class ContainerSetup
{
}
