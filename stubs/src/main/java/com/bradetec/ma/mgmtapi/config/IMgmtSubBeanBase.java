// Stand-in for the management console's IMgmtSubBeanBase (outside code we do not have).
package com.bradetec.ma.mgmtapi.config;

public interface IMgmtSubBeanBase extends IMgmtBase
{
}
