// Stand-in for the management console's ConfigFolderPlugin (outside code we do not have).
package com.bradetec.ma.gui.config;

public class ConfigFolderPlugin extends AbstractConfigPlugin
{
}
