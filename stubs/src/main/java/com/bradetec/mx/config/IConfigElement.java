// Stand-in for the management framework's IConfigElement (outside code we do not have).
package com.bradetec.mx.config;

public interface IConfigElement
{
}
