// Stand-in for the management console's ConfigBeanValidator (outside code we do not have).
package com.bradetec.ma.gui.config.propsheets;

public class ConfigBeanValidator 
{
}
