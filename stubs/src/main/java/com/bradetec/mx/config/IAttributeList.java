// Stand-in for the management framework's IAttributeList (outside code we do not have).
package com.bradetec.mx.config;

public interface IAttributeList
{
}
