package com.bradetec.blackbird;

/**
 * Version of the tunnelling (blackbird) layer: the product version, as
 * advertised in HTTP tunnel handshakes and the server agent string.
 */
public final class Version
{
    private Version()
    {
    }

    /**
     * The full version, "major.minor.point".
     */
    public static String getFullVersion()
    {
        // Built only from the zclient version parts, so it always matches them; nothing else is
        // appended.
        return progress.message.zclient.Version.getMajorVersion() + "."
               + progress.message.zclient.Version.getMinorVersion() + "."
               + progress.message.zclient.Version.getPointVersion();
    }
}
