// Stand-in for the management framework's IAttributeMap (outside code we do not have).
package com.bradetec.mx.config;

public interface IAttributeMap
{
}
