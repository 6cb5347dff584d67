// Stand-in for the management console's AbstractConfigFolderElementPlugin (outside code we do not have).
package com.bradetec.ma.gui.config;

public class AbstractConfigFolderElementPlugin extends AbstractConfigPlugin
{
}
