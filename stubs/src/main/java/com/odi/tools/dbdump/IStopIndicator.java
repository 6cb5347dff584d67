// Stand-in for the object-store engine's dbdump IStopIndicator (outside code we do not have).
package com.odi.tools.dbdump;

/**
 * Asked by a running database copy whether it should stop early.
 */
public interface IStopIndicator
{
    boolean shouldStop();
}
