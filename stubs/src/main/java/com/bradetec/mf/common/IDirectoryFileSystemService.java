// Stand-in for the directory service's IDirectoryFileSystemService (outside code we do not have).
package com.bradetec.mf.common;

/**
 * The directory service as a store of configuration elements and files, as management clients
 * use it.
 */
public interface IDirectoryFileSystemService
{
}
