// Stand-in for the directory service's DirectoryDoesNotExistException (outside code we do not have).
package com.bradetec.mf.common.dirconfig;

/**
 * Raised when a directory or element named in a directory service call does not exist.
 */
public class DirectoryDoesNotExistException extends DirectoryServiceException
{
    public DirectoryDoesNotExistException(String message)
    {
        super(message);
    }
}
