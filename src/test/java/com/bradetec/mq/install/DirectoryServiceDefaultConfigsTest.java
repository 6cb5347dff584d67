package com.bradetec.mq.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import progress.message.jclient.QueueConnectionFactory;
import testutil.Mains;
import testutil.TestBroker;

/**
 * Runs DirectoryServiceDefaultConfigs through Mains, always with a directory-service file as the
 * first argument and the temp folder as its home.
 */
class DirectoryServiceDefaultConfigsTest
{
    /**
     * Writes a directory-service file that sets only the domain (Domain1). Its path goes ahead of
     * the options given, so callers pass options only.
     */
    private static Mains.Result run(Path dir, String... args) throws Exception
    {
        Path ds = dir.resolve("ds.conf");
        Files.writeString(ds, "[container]\ndomain = Domain1\n");
        String[] all = new String[args.length + 1];
        all[0] = ds.toString();
        System.arraycopy(args, 0, all, 1, args.length);
        return Mains.run(dir.toFile(), List.of("-Dbradetec.home=" + dir), DirectoryServiceDefaultConfigs.class, all);
    }

    @Test
    void aDomainManagerGetsItsBrokerContainerAndBootFileAndTheBrokerStartsFromIt(@TempDir Path dir) throws Exception
    {
        int port = TestBroker.freePort();
        Mains.Result r = run(dir, "-domainManager", "-broker", "/Brokers/Broker2",
                             "-acceptorUrl", "tcp://localhost:" + port, "-container", "/Containers/Container2",
                             "-connectionURLs", "tcp://localhost:2506", "-controlNumber", "none");
        assertEquals(0, r.exitCode, r.output);
        assertTrue(r.output.contains("Created broker /Brokers/Broker2"), r.output);

        // The boot file is written under Containers/<domain>.<container name>, here Domain1 and
        // Container2.
        Path boot = dir.resolve("Containers/Domain1.Container2/container.conf");
        assertTrue(Files.readString(boot).contains("[/Framework Components/DIRECTORY SERVICE/_Default MF_DIRECTORY_SERVICE"));
        // Starting a broker from the written boot file and connecting to it shows the file is
        // complete, not just present.
        try (TestBroker broker = TestBroker.start(boot.toFile(), "tcp://localhost:" + port)) {
            new QueueConnectionFactory(broker.url, null, "test", "test").createQueueConnection().close();
        }
    }

    @Test
    void aMissingRequiredOptionStopsTheSetup(@TempDir Path dir) throws Exception
    {
        // Only -broker is given, so the run must fail and name -acceptorUrl as missing.
        Mains.Result r = run(dir, "-broker", "/Brokers/Broker2");
        assertTrue(r.exitCode != 0);
        assertTrue(r.output.contains("missing -acceptorUrl"), r.output);
    }
}
