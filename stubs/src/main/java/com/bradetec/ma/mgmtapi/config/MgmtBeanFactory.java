// Stand-in for the management console's MgmtBeanFactory (outside code we do not have).
package com.bradetec.ma.mgmtapi.config;

public class MgmtBeanFactory 
{
}
