// Stand-in for the management framework's IFSElementChange (outside code we do not have).
package com.bradetec.mf.common.config;

/**
 * A change to a file in the directory service's file system that a component registered interest in.
 */
public interface IFSElementChange
{
    String getLogicalPath();
}
