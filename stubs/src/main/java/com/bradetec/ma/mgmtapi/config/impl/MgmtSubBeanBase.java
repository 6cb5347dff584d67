// Stand-in for the management console's MgmtSubBeanBase (outside code we do not have).
package com.bradetec.ma.mgmtapi.config.impl;

public class MgmtSubBeanBase implements com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase
{
}
