/*
 * Fixed version answer for SP 2002 collections: isSP2002 is true and isSP2005 is false.
 */
package com.bradetec.ws.security.action;

public abstract class SP2002 
    implements SPVersion
{
    public boolean isSP2002() 
    {
        return true;
    }

    public boolean isSP2005() 
    {
        return false;
    }
}
