// Stand-in for the management framework's ContainerSetup (outside code we do not have).
package com.bradetec.mf.framework.agent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.dirconfig.InMemoryDirectory;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;

/**
 * Sets up a container's working directory: HOME/Containers/DOMAIN.CONTAINER with a container.conf
 * (the [container] settings and the directory's elements, in the ConfigFile format, see
 * writeBootConfiguration) from which {@link Container} starts, and a container.properties with the
 * given properties.
 */
public final class ContainerSetup
{
    private ContainerSetup()
    {
    }

    /**
     * @return the container's working directory
     */
    public static File setupContainer(IDirectoryAdminService directoryService, String containerPath, String dsViewPath,
                                      String launcherVersion, String home, Properties properties, String bootFilePassword)
        throws IOException
    {
        InMemoryDirectory directory = DirectoryServiceProxy.directoryOf(directoryService);
        String containerName = containerPath.substring(containerPath.lastIndexOf('/') + 1);
        File dir = new File(new File(home, "Containers"), directory.getDomainName() + "." + containerName);
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            throw new IOException("Cannot create " + dir);
        }
        try (OutputStream os = new FileOutputStream(new File(dir, "container.properties")))
        {
            Properties p = new Properties();
            p.putAll(properties);
            p.setProperty("LAUNCHER_VERSION", launcherVersion);
            if (dsViewPath != null)
            {
                p.setProperty("DS_VIEW_PATH", dsViewPath);
            }
            p.store(os, "container " + containerPath);
        }
        try (PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, "container.conf")), StandardCharsets.UTF_8)))
        {
            writeBootConfiguration(w, directory, directory.getDomainName(), containerPath);
        }
        return dir;
    }

    /**
     * Writes a container file (see {@link ConfigFile}): the [container] section with the domain,
     * the container's name and, from the container's configuration (MF_CONTAINER, at
     * containerPath), the first component it hosts that is not a framework component (its
     * COMPONENTS entry's name and CONFIG_REF); then the directory's empty folders and every element.
     */
    public static void writeBootConfiguration(PrintWriter w, InMemoryDirectory directory, String domain, String containerPath)
    {
        w.println("[container]");
        w.println("domain = " + domain);
        w.println("name = " + containerPath.substring(containerPath.lastIndexOf('/') + 1));
        Element container = directory.getElement(containerPath, false);
        Object components = container == null ? null : container.getAttributes().getAttribute("COMPONENTS");
        if (components instanceof com.bradetec.mf.common.config.IAttributeSet)
        {
            Map<?, ?> entries = ((com.bradetec.mf.common.config.IAttributeSet)components).getAttributes();
            for (Map.Entry<?, ?> e : entries.entrySet())
            {
                Object entry = e.getValue();
                Object ref = entry instanceof com.bradetec.mf.common.config.IAttributeSet
                    ? ((com.bradetec.mf.common.config.IAttributeSet)entry).getAttribute("CONFIG_REF") : null;
                if (!(ref instanceof com.bradetec.mf.common.config.Reference))
                {
                    continue;
                }
                String configID = ((com.bradetec.mf.common.config.Reference)ref).getElementName();
                Element config = directory.getElement(configID, false);
                if (config != null && !config.getIdentity().getType().startsWith("MF_"))
                {
                    w.println("component = " + e.getKey());
                    w.println("config = " + configID);
                    break;
                }
            }
        }
        w.println();
        writeEmptyDirectories(w, directory, "/");
        for (Element e : directory.getElements(new com.bradetec.mf.common.config.query.Query(), false))
        {
            w.println("[" + e.getIdentity().getName() + " " + e.getIdentity().getType() + " " + e.getIdentity().getReleaseVersion() + "]");
            write(w, "", e.getAttributes().getAttributes());
            w.println();
        }
    }

    /** "[directory NAME]" for each folder holding nothing (other folders come with their elements). */
    private static void writeEmptyDirectories(PrintWriter w, InMemoryDirectory directory, String folder)
    {
        try
        {
            com.bradetec.mf.common.dirconfig.IDirIdentity[] subs = directory.listDirectories(folder);
            if (subs.length == 0 && directory.listElements(folder).length == 0 && !"/".equals(folder))
            {
                w.println("[directory " + folder + "]");
            }
            for (int i = 0; i < subs.length; i++)
            {
                writeEmptyDirectories(w, directory, subs[i].getName());
            }
        }
        catch (com.bradetec.mf.common.dirconfig.DirectoryServiceException e)
        {
            // gone meanwhile
        }
    }

    private static String key(String prefix, String name)
    {
        String n = name.indexOf('.') >= 0 || name.indexOf('[') >= 0 ? "\"" + name + "\"" : name;
        return prefix.length() == 0 ? n : prefix + "." + n;
    }

    private static void write(PrintWriter w, String prefix, Map<?, ?> attributes)
    {
        for (Map.Entry<?, ?> e : attributes.entrySet())
        {
            writeValue(w, key(prefix, (String)e.getKey()), e.getValue());
        }
    }

    private static void writeValue(PrintWriter w, String key, Object v)
    {
        if (v instanceof com.bradetec.mf.common.config.IAttributeSet)
        {
            Map<?, ?> m = ((com.bradetec.mf.common.config.IAttributeSet)v).getAttributes();
            if (m.isEmpty())
            {
                w.println(key + " = {}");
            }
            write(w, key, m);
        }
        else if (v instanceof com.bradetec.mf.common.config.IAttributeList)
        {
            w.println(key + " = []");
            int i = 0;
            for (Object item : ((com.bradetec.mf.common.config.IAttributeList)v).getItems())
            {
                writeValue(w, key + "[" + (i++) + "]", item);
            }
        }
        else if (v instanceof com.bradetec.mf.common.config.Reference)
        {
            w.println(key + " = ref:" + ((com.bradetec.mf.common.config.Reference)v).getElementName());
        }
        else if (v instanceof Integer)
        {
            w.println(key + " = int:" + v);
        }
        else if (v instanceof Long)
        {
            w.println(key + " = long:" + v);
        }
        else if (v instanceof Boolean)
        {
            w.println(key + " = bool:" + v);
        }
        else if (v instanceof java.math.BigDecimal)
        {
            w.println(key + " = decimal:" + v);
        }
        else if (v instanceof byte[])
        {
            w.println(key + " = bytes:" + java.util.Base64.getEncoder().encodeToString((byte[])v));
        }
        else
        {
            w.println(key + " = string:" + v);
        }
    }
}
