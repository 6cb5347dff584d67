// Stand-in for the management framework's IDirectoryAdminService (outside code we do not have).
package com.bradetec.mf.common;

public interface IDirectoryAdminService
{
}
