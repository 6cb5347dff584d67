/*
 * Lets a part collection report its policy version; only isSP2002 is declared here.
 */
package com.bradetec.ws.security.action;

public interface SPVersion
{
    public boolean isSP2002();
}
