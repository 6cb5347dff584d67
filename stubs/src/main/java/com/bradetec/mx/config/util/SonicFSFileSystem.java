// Stand-in for the management framework's SonicFSFileSystem (outside code we do not have).
package com.bradetec.mx.config.util;

public class SonicFSFileSystem
{
}
