package com.bradetec.sdf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradetec.sdf.DiagnosticsManagerAccess;
import com.bradetec.sdf.IDiagnosticsManager;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import testutil.Mains;

class DiagnosticsManagerTest
{
    /** Runs the instructions given and prints the status: the manager writes its state files into the working folder. */
    public static void main(String[] args)
    {
        IDiagnosticsManager manager = DiagnosticsManagerAccess.createManager();
        System.out.print(manager.executeDiagnosticsInstructions(args[0]));
        // Ends the JVM even if threads started by the manager are still running.
        System.exit(0);
    }

    @Test
    void instructionsDumpTheThreadsOfTheJvmIntoTheWorkingFolder(@TempDir Path dir) throws Exception
    {
        // main runs as its own process, so the dump must show DiagnosticsManagerTest.main on a
        // thread's stack.
        Mains.Result r = Mains.run(dir.toFile(), List.of(), DiagnosticsManagerTest.class, "jvm.threads dumpState");
        assertTrue(r.output.contains("Executing dumpState in jvm.threads"), r.output);
        try (Stream<Path> files = Files.list(dir)) {
            // Only the file name's ending is fixed, so the state file is found by suffix.
            Path state = files.filter(f -> f.toString().endsWith(".jvm.threads.state")).findFirst().orElseThrow();
            String dump = Files.readString(state);
            assertTrue(dump.contains(DiagnosticsManagerTest.class.getName() + ".main("), dump);
        }
    }

    @Test
    void aTraceInAFolderWithADotInItsNameRollsOverBesideIt(@TempDir Path dir) throws Exception
    {
        Path folder = Files.createDirectory(dir.resolve("logs.d"));
        // Ten lines of 21 characters, plus line ends, come to about 220 characters, past the limit
        // of 100, so a rollover must happen.
        RolloverLogger trace = new RolloverLogger(folder.resolve("trace").toString(), 100);
        for (int i = 0; i < 10; i++) {
            trace.writeln("a line of some length");
        }
        trace.close();
        // The overflow file is the base name plus _ovrflw in the same folder. The dot in logs.d
        // must not be taken as a file extension.
        assertTrue(Files.exists(folder.resolve("trace_ovrflw")));
    }

    @Test
    void anUnknownSubsystemIsReportedAsNotRegistered()
    {
        String status = DiagnosticsManagerAccess.createManager().executeDiagnosticsInstructions("no.such.subsystem dumpState");
        assertTrue(status.contains("'no.such.subsystem' is not registered"), status);
    }

    @Test
    void theInstructionsFileIsParsedLineByLine(@TempDir Path dir) throws Exception
    {
        File file = dir.resolve("instructions.txt").toFile();
        // Comment and blank lines are skipped, leaving 3 entries. broken is kept but flagged as
        // bad syntax. Parameters split at the first '=', so a=b=c gives b=c, and a bare word gets
        // "".
        Files.writeString(file.toPath(), "# a comment\n\njvm.threads dumpState a=b=c flag\nbroken\nhelp\n");
        ArrayList list = InstructionsFileParser.parse(file);
        assertEquals(3, list.size());

        InstructionsFileParser.Instruction dump = (InstructionsFileParser.Instruction) list.get(0);
        assertEquals("jvm.threads", dump.getSubsystemName());
        assertEquals("dumpState", dump.getInstructionName());
        assertEquals("b=c", dump.getParameters().get("a"));
        assertEquals("", dump.getParameters().get("flag"));

        assertFalse(((InstructionsFileParser.Instruction) list.get(1)).isSyntaxOK());
        assertEquals("help", ((InstructionsFileParser.Instruction) list.get(2)).getInstructionName());
    }
}
