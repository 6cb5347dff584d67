package com.bradetec.sdf;

import java.io.IOException;

/****
 * The state writer is provided to the subsystem to write 
 * significant control point information, summmaries, or status into
 * a file.  The writer cannot be flushed; once the it is closed,
 * it is no longer available.
 */
public interface IStateWriter
{
public void write(String str) throws IOException;
public void writeln(String str) throws IOException;
public void writeln() throws IOException;
public String getFilePath();
/**
 * After close the writer cannot be used again.
 */
public void close();
}
