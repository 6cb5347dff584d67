/*
 * Unchecked exception that carries only a message string.
 */
package com.bradetec.sdf;

public class DiagnosticsException
	extends RuntimeException
	{

	public DiagnosticsException(String name)
		{	super(name); }
	};
