/*
 * Sends text to standard output through one shared auto-flushing PrintWriter that a holder class
 * builds on first use. The "outputEncoding" system property picks its charset, and the platform
 * default is used when the property is unset or unsupported. println() with no argument writes
 * straight to System.out, so it can appear before text still buffered in that writer.
 */
package progress.message.util.server;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class OStream
{
	/**
	 * Holder to allow lazy initialization of STDOUT PrintWriter.
	 */
	private static class PrintWriterLazyHolder
	{
		/**
		 * Built the first time the holder class is touched, by print, println(String) or flush.
		 */
		private static final PrintWriter OUTPUT_STREAM = getOutputStream();
		
		private static PrintWriter getOutputStream()
		{
			String enc = System.getProperty("outputEncoding");
			if (enc == null)
			{
				return new PrintWriter(new BufferedWriter(new OutputStreamWriter(System.out)), true);
			}
			
			try
			{
				return new PrintWriter(new BufferedWriter(new OutputStreamWriter(System.out, enc)), true);
			}
			catch (UnsupportedEncodingException ex)
			{
				return new PrintWriter(new BufferedWriter(new OutputStreamWriter(System.out)), true);
			}
		}
	}
	
	public static void println(final String str)
	{
		PrintWriterLazyHolder.OUTPUT_STREAM.println(str);
	}

	public static void println()
	{
		System.out.println();
	}

	public static void print(final String str)
	{
		// Auto-flush fires only on println, so call flush() after print for the text to appear.
		PrintWriterLazyHolder.OUTPUT_STREAM.print(str);
	}			

	public static void print(final char[] array)
	{
		PrintWriterLazyHolder.OUTPUT_STREAM.print(array);
	}			

	public static void flush()
	{
		PrintWriterLazyHolder.OUTPUT_STREAM.flush();
	}
}
