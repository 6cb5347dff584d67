// Stand-in for the management framework's ConfigBeanImpl (outside code we do not have).
package com.bradetec.mx.config.impl;

public class ConfigBeanImpl
{
}
