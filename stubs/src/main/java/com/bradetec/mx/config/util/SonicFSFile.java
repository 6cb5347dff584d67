// Stand-in for the management framework's SonicFSFile (outside code we do not have).
package com.bradetec.mx.config.util;

public class SonicFSFile
{
}
