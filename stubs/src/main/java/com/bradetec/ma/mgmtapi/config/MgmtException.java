// Stand-in for the management console's MgmtException (outside code we do not have).
package com.bradetec.ma.mgmtapi.config;

public class MgmtException extends Exception
{
}
