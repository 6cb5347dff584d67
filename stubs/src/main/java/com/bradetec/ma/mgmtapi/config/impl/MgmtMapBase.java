// Stand-in for the management console's MgmtMapBase (outside code we do not have).
package com.bradetec.ma.mgmtapi.config.impl;

public class MgmtMapBase implements com.bradetec.ma.mgmtapi.config.IMgmtMapBase
{
}
