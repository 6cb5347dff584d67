// Stand-in for the management console's IMgmtBase (outside code we do not have).
package com.bradetec.ma.mgmtapi.config;

public interface IMgmtBase 
{
}
