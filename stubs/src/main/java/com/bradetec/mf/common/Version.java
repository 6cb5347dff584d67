// Stand-in for the management framework's Version (outside code we do not have).
package com.bradetec.mf.common;

/**
 * The management framework's version.
 */
public final class Version
{
    private static final int MAJOR_VERSION = 8;
    private static final int MINOR_VERSION = 0;

    private Version()
    {
    }

    public static int getMajorVersion()
    {
        return MAJOR_VERSION;
    }

    public static int getMinorVersion()
    {
        return MINOR_VERSION;
    }
}
