/*
 * Fixed version answer for SP 2005 collections: isSP2005 is true and isSP2002 is false.
 */
package com.bradetec.ws.security.action;

public abstract class SP2005 
implements SPVersion
{
    public boolean isSP2002() 
    {
        return false;
    }

    public boolean isSP2005() 
    {
        return true;
    }
}
