// Stand-in for the management console's ConfigBeanModel (outside code we do not have).
package com.bradetec.ma.plugin;

public class ConfigBeanModel 
{
}
