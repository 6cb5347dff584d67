// Stand-in for the management console's AttributeNotFoundException (outside code we do not have).
package com.bradetec.ma.mgmtapi.config;

public class AttributeNotFoundException extends MgmtException
{
}
