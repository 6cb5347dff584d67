// Stand-in for the management framework's LauncherDriver (outside code we do not have).
package com.bradetec.mf.framework.agent.ci;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.bradetec.mf.framework.IContainer;

/**
 * Installs the container launcher bundle: the archive's entries are unpacked into
 * HOME/Launcher/VERSION.
 */
public class LauncherDriver implements ILauncherDriver
{
    private final File m_home;

    public LauncherDriver(String home)
    {
        m_home = new File(home);
    }

    public void install(String containerArchive) throws IOException
    {
        File target = new File(new File(m_home, "Launcher"), getLauncherVersion());
        try (ZipFile zip = new ZipFile(containerArchive))
        {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
            {
                ZipEntry entry = e.nextElement();
                File out = new File(target, entry.getName());
                if (!out.getCanonicalPath().startsWith(target.getCanonicalPath()))
                {
                    throw new IOException("Entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory())
                {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out))
                {
                    in.transferTo(os);
                }
            }
        }
    }

    public String getLauncherVersion()
    {
        return IContainer.CURRENT_LAUNCHER_VERSION;
    }
}
