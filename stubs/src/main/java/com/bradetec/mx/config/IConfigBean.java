// Stand-in for the management framework's IConfigBean (outside code we do not have).
package com.bradetec.mx.config;

public interface IConfigBean
{
}
