// Stand-in for the management framework's ConfigHelper (outside code we do not have).
package com.bradetec.mx.config.util;

public class ConfigHelper
{
}
