// Stand-in for the management framework's IConfigPath (outside code we do not have).
package com.bradetec.mx.config;

public interface IConfigPath
{
}
