// Stand-in for the directory service's VersionOutofSyncException (outside code we do not have).
package com.bradetec.mf.common.dirconfig;

/**
 * Raised when an update is based on an element version older than the stored one.
 */
public class VersionOutofSyncException extends DirectoryServiceException
{
    public VersionOutofSyncException(String message)
    {
        super(message);
    }
}
