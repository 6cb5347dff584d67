// Stand-in for the directory service's DirectoryServiceException (outside code we do not have).
package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.MFException;

/**
 * Raised by directory service operations.
 */
public class DirectoryServiceException extends MFException
{
    public DirectoryServiceException(String message)
    {
        super(message);
    }

    public DirectoryServiceException(String message, Exception linked)
    {
        super(message);
        setLinkedException(linked);
    }
}
