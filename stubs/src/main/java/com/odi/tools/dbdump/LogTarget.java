// Stand-in for the object-store engine's dbdump LogTarget (outside code we do not have).
package com.odi.tools.dbdump;

/**
 * Receives the progress and result lines of a database copy.
 */
public interface LogTarget
{
    void log(String type, String message);
}
