// Stand-in for the management framework's config API ConfigFactory (outside code we do not have).
package com.bradetec.mx.config;

import java.util.UUID;

import com.bradetec.mx.config.impl.ConfigPath;

/**
 * Makes config paths and unique ids.
 */
public final class ConfigFactory
{
    private ConfigFactory()
    {
    }

    public static IConfigPath createConfigPath()
    {
        return new ConfigPath();
    }

    /** From a '.'-separated path, e.g. "BROKER_SECURITY_PARAMETERS.ENABLE_SECURITY". */
    public static IConfigPath createConfigPath(String path)
    {
        return new ConfigPath(path);
    }

    /** A copy of the path. */
    public static IConfigPath createConfigPath(IConfigPath path)
    {
        return (IConfigPath)path.clone();
    }

    /** A new globally unique id. */
    public static String createGUID()
    {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
