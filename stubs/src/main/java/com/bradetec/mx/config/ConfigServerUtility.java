// Stand-in for the management framework's ConfigServerUtility (outside code we do not have).
package com.bradetec.mx.config;

public class ConfigServerUtility
{
}
