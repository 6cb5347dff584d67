package com.bradetec.mq.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryServiceDefaultConfigsTest
{
    /** Runs the installer's main in its own JVM, since it ends with System.exit. */
    private static Process run(File home, String... args) throws Exception
    {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[] cmd = new String[5 + args.length];
        cmd[0] = java;
        cmd[1] = "-Dbradetec.home=" + home;
        cmd[2] = "-cp";
        cmd[3] = System.getProperty("java.class.path") + File.pathSeparator + "target/classes";
        cmd[4] = DirectoryServiceDefaultConfigs.class.getName();
        System.arraycopy(args, 0, cmd, 5, args.length);
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    @Test
    void aDomainManagerGetsItsBrokerContainerAndBootFile(@TempDir Path dir) throws Exception
    {
        Path ds = dir.resolve("ds.conf");
        Files.writeString(ds, "[container]\ndomain = Domain1\n");
        Process p = run(dir.toFile(), ds.toString(), "-domainManager", "-broker", "/Brokers/Broker2",
                        "-acceptorUrl", "tcp://localhost:2507", "-container", "/Containers/Container2",
                        "-connectionURLs", "tcp://localhost:2506", "-controlNumber", "none");
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        assertTrue(out.contains("Created broker /Brokers/Broker2"), out);

        String boot = Files.readString(dir.resolve("Containers/Domain1.Container2/container.conf"));
        assertTrue(boot.contains("component = Broker2"), boot);
        assertTrue(boot.contains("[/Framework Components/DIRECTORY SERVICE/_Default MF_DIRECTORY_SERVICE"), boot);
    }

    @Test
    void aMissingRequiredOptionStopsTheSetup(@TempDir Path dir) throws Exception
    {
        Path ds = dir.resolve("ds.conf");
        Files.writeString(ds, "[container]\ndomain = Domain1\n");
        Process p = run(dir.toFile(), ds.toString(), "-broker", "/Brokers/Broker2");
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor() != 0);
        assertTrue(out.contains("missing -acceptorUrl"), out);
    }
}
