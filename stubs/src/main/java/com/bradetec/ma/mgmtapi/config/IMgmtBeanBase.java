// Stand-in for the management console's IMgmtBeanBase (outside code we do not have).
package com.bradetec.ma.mgmtapi.config;

public interface IMgmtBeanBase extends IMgmtBase
{
}
