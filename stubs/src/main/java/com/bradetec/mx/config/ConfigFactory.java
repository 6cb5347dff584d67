// Stand-in for the management framework's ConfigFactory (outside code we do not have).
package com.bradetec.mx.config;

public class ConfigFactory
{
}
