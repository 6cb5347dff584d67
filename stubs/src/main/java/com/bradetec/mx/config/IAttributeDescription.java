// Stand-in for the management framework's IAttributeDescription (outside code we do not have).
package com.bradetec.mx.config;

public interface IAttributeDescription
{
}
