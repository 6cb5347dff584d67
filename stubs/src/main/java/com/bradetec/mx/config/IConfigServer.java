// Stand-in for the management framework's IConfigServer (outside code we do not have).
package com.bradetec.mx.config;

public interface IConfigServer
{
}
