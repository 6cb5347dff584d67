// Stand-in for the management console's ManagementSecurityUtils (outside code we do not have).
package com.bradetec.ma.gui.perms;

import com.bradetec.ma.plugin.IPlugin;

/**
 * Whether the console's user may read what a plugin shows. The console stand-in has no
 * management permissions of its own, so a plugin is readable when its model can be had.
 */
public final class ManagementSecurityUtils
{
    private ManagementSecurityUtils()
    {
    }

    /** Whether something may be read, and if not, the message to show instead. */
    public static class Readability
    {
        public final boolean readable;
        public final String message;

        public Readability(boolean readable, String message)
        {
            this.readable = readable;
            this.message = message;
        }
    }

    public static Readability getReadability(IPlugin plugin)
    {
        return new Readability(true, null);
    }
}
