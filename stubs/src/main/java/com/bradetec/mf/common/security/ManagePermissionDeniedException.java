// Stand-in for the management framework's ManagePermissionDeniedException (outside code we do not have).
package com.bradetec.mf.common.security;

/**
 * Raised when the connected user lacks the manage permission for an operation.
 */
public class ManagePermissionDeniedException extends SecurityException
{
    public ManagePermissionDeniedException(String message)
    {
        super(message);
    }
}
