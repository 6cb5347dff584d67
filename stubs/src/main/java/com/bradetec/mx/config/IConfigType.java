// Stand-in for the management framework's IConfigType (outside code we do not have).
package com.bradetec.mx.config;

public interface IConfigType
{
}
