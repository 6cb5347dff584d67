// Stand-in for the management console's IMgmtMapBase (outside code we do not have).
package com.bradetec.ma.mgmtapi.config;

public interface IMgmtMapBase extends IMgmtBase
{
}
