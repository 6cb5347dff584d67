// Stand-in for the management framework's LockFile (outside code we do not have).
package com.bradetec.mf.common.util;

public class LockFile
{
}
