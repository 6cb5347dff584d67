// Stand-in for the management framework's IConfigBeanFile (outside code we do not have).
package com.bradetec.mx.config;

public interface IConfigBeanFile
{
}
