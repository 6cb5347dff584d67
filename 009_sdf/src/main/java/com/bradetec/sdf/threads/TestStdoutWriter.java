package com.bradetec.sdf.threads;

import com.bradetec.sdf.IStateWriter;

import java.io.IOException;

/**
 * 
 * IStateWriter implementation for writing everything to stdout.
 *
 */
class TestStdoutWriter implements IStateWriter {
	
	/**
	 * Every call goes straight to System.out; close and getFilePath have nothing to release or
	 * report.
	 */
	public void write(String text) throws IOException {
		System.out.print(text);
		
	}
	
	public void writeln(String text) throws IOException {
		System.out.println(text);
	}
	
	public void writeln() throws IOException {
		System.out.println();
	}
	
	public String getFilePath() {
		// Callers must handle a null path from this writer.
		return null; // no file location for stdout;
	}
	
	public void close() {
		// no action
	}
}
