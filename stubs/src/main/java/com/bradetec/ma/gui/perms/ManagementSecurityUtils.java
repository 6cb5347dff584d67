// Stand-in for the management console's ManagementSecurityUtils (outside code we do not have).
package com.bradetec.ma.gui.perms;

public class ManagementSecurityUtils 
{
}
