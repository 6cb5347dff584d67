// Stand-in for the management framework's IContainer (outside code we do not have).
package com.bradetec.mf.framework;

public interface IContainer
{
}
