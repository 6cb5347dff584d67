// Stand-in for the management framework's MFMgmtBeanFactory (outside code we do not have).
package com.bradetec.mf.mgmtapi.config;

public class MFMgmtBeanFactory
{
}
