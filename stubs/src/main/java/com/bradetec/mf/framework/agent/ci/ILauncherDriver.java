// Stand-in for the management framework's ILauncherDriver (outside code we do not have).
package com.bradetec.mf.framework.agent.ci;

import java.io.IOException;

/**
 * Installs the container launcher bundle into an installation.
 */
public interface ILauncherDriver
{
    /** Unpacks the container archive (a zip) into the installation's launcher folder. */
    void install(String containerArchive) throws IOException;

    /** The version of the installed launcher. */
    String getLauncherVersion();
}
