// Stand-in for the management console's MgmtBeanBase (outside code we do not have).
package com.bradetec.ma.mgmtapi.config.impl;

public class MgmtBeanBase implements com.bradetec.ma.mgmtapi.config.IMgmtBeanBase
{
}
