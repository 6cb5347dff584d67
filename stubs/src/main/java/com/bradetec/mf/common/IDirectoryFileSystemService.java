// Stand-in for the management framework's IDirectoryFileSystemService (outside code we do not have).
package com.bradetec.mf.common;

public interface IDirectoryFileSystemService
{
}
