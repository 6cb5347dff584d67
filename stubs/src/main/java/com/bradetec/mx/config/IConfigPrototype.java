// Stand-in for the management framework's IConfigPrototype (outside code we do not have).
package com.bradetec.mx.config;

public interface IConfigPrototype
{
}
