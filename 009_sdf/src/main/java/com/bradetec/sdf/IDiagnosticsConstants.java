package com.bradetec.sdf;

/**
 * Constants shared by the diagnostics framework.
 */
public interface IDiagnosticsConstants
{
   public static final String NEWLINE = System.getProperty("line.separator");
}
