// Stand-in for the management framework's ConfigServerFactory (outside code we do not have).
package com.bradetec.mx.config;

public class ConfigServerFactory
{
}
