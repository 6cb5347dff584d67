/*
 * Trace sink with a reported file path; each trace call says whether to flush.
 */
package com.bradetec.sdf;

import java.io.IOException;

public interface ITracer
{
public void trace(String str, Throwable thrown, boolean flush) throws IOException;
public void trace(String str, boolean flush) throws IOException;
public String getFilePath();
public void close();
}
