// Stand-in for the directory service's IDirectoryAdminService (outside code we do not have).
package com.bradetec.mf.common;

/**
 * The directory service's administration interface.
 */
public interface IDirectoryAdminService extends IDirectoryFileSystemService
{
}
