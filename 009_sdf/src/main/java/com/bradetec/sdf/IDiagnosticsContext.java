/*
 * Per-subsystem source of tracers and state writers, optionally per component name or with a
 * limit, plus file name bases and history trackers built from a class name and arguments.
 */
package com.bradetec.sdf;

import java.io.IOException;

/****
 * A context handles the requests for a single subsystem.
 */
public interface IDiagnosticsContext
{
public ITracer getTracer(String componentName, long limit) throws IOException;
public ITracer getTracer(String componentName) throws IOException;
public ITracer getTracer(long limit) throws IOException;
public ITracer getTracer() throws IOException;
public IStateWriter getStateWriter(String componentName) throws IOException;
public IStateWriter getStateWriter() throws IOException;
public String generateFileNameBase(boolean addSubsystemName);
public IDiagnosticsHistoryTracker createHistoryTrackerObject(String className, Object[] params);
}
