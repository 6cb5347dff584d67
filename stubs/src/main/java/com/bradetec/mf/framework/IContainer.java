// Stand-in for the management framework's IContainer (outside code we do not have).
package com.bradetec.mf.framework;

/**
 * A management framework container.
 */
public interface IContainer
{
    /** The version of the container launcher this framework ships with. */
    String CURRENT_LAUNCHER_VERSION = "8.0";
}
