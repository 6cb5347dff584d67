/*
 * Static console logger: createWriter must be called first to set the shared buffered writer, then
 * each logMessage appends the platform line separator, writes and flushes at once, ignoring write
 * errors.
 */
package com.bradetec.mq.install;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class Logger {
	private static Writer m_writer;
	private static String LINE_SEPARATOR = System.getProperty("line.separator");

	public static void logMessage(String message) 
	{
		try {
			message = message + LINE_SEPARATOR;
			m_writer.write(message);
			m_writer.flush();
		}
		catch (IOException ex) {
			// write failures are ignored
		}				
	}

	public static void createWriter(OutputStream outs)
	{
		Writer writer = new OutputStreamWriter(outs);
		m_writer = new BufferedWriter(writer); 
	}
	
}
