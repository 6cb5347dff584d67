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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiagnosticsManagerTest
{
    @Test
    void instructionsDumpTheThreadsOfThisJvm()
    {
        IDiagnosticsManager manager = DiagnosticsManagerAccess.createManager();
        String status = manager.executeDiagnosticsInstructions("jvm.threads dumpState");
        assertTrue(status.contains("Executing dumpState in jvm.threads"), status);
        assertTrue(status.contains(Thread.currentThread().getName()), status);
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
