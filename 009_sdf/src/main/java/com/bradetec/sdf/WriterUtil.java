/*
 * Formats diagnostic state dumps written through an IStateWriter. writeHeader writes a separator,
 * the instruction that caused the dump, environment properties with any caller extras, and a start
 * time. The caller then writes its own state and ends with writeFooter, which adds an end time and
 * its extras. rebuildInstruction recreates command text from a provider's name, an operation and
 * its parameters, and getExceptionAsString turns a stack trace into text for a results buffer.
 */
package com.bradetec.sdf;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class that helps to write out info to an IStateWriter object.
 */
public class WriterUtil
{
	private static final String	TEXT_DUMP_SEPARATOR		= "========================================================================";
	private static final String	TEXT_SECTION_SEPARATOR	= "------------------------------------------------------------------------";

	/**
	 * Fetched once when the class loads and shared by every dump.
	 */
	private static final RuntimeMXBean			s_runtimeMXBean = ManagementFactory.getRuntimeMXBean();
	private static final OperatingSystemMXBean	s_opsysMXBean = ManagementFactory.getOperatingSystemMXBean();

	/**
	 * At least one integer digit and exactly two decimals, so 0.5 prints as "0.50".
	 */
	private static DecimalFormat				s_doubleFormat = new DecimalFormat( "###0.00" );	// used for the "load" percent value
	
	private static Method getSystemLoadAverage_METHOD = null; // Method to get the average system load over the last minute

	// The system load is only reported if the runtime offers getSystemLoadAverage.

	static
	{
		try
		{
			// Looked up by reflection so the class still loads where this method is absent; the
			// field then stays null and the load entry is left out.
			getSystemLoadAverage_METHOD = OperatingSystemMXBean.class.getMethod( "getSystemLoadAverage" );
		}
		catch( Throwable t )
		{
			// Ignore - method not available
		}
	}

	public static void writeHeader(IStateWriter writer, String instruction, Map<String,String> extraProperties) throws IOException
	{
		// The separator already ends in NEWLINE, so writeln leaves a blank line after it.
		writer.writeln(TEXT_DUMP_SEPARATOR + IDiagnosticsConstants.NEWLINE);

		writeProperty(writer, "Instruction", instruction);
		Map<String,String> properties = getEnvironmentProperties();

		if (extraProperties != null)
		{
			// An extra key equal to an environment key replaces that value but keeps its place,
			// since re-putting into a LinkedHashMap does not change order.
			properties.putAll(extraProperties);
		}

		for (Map.Entry<String,String> entry : properties.entrySet())
		{
			writeProperty(writer, entry.getKey(), entry.getValue());
		}

		writer.writeln();
		writeProperty(writer, "Dump start time", (new Date()).toString());

		writer.writeln(IDiagnosticsConstants.NEWLINE + TEXT_SECTION_SEPARATOR + IDiagnosticsConstants.NEWLINE);
	}

	public static void writeFooter(IStateWriter writer, Map<String,String> extraProperties) throws IOException
	{
		writer.writeln(IDiagnosticsConstants.NEWLINE + TEXT_SECTION_SEPARATOR + IDiagnosticsConstants.NEWLINE);

		writeProperty(writer, "Dump end time", (new Date()).toString());

		if (extraProperties != null)
		{
			for (Map.Entry<String,String> entry : extraProperties.entrySet())
			{
				writeProperty(writer, entry.getKey(), entry.getValue());
			}
		}

		writer.writeln(IDiagnosticsConstants.NEWLINE);
	}

	private static void writeProperty( IStateWriter writer, String name, String value ) throws IOException
	{
		writer.writeln( name + ": " + value );
	}

	/**
	 * For provider "cache", method "dumpState" and params {level=2} this gives "cache dumpState
	 * level=2"; params must be non-null and are appended in their map's iteration order.
	 */
	public static String rebuildInstruction( IDiagnosticsProvider provider, String method, Map<?,?> params )
	{
		final StringBuilder buf = new StringBuilder();
		buf.append(provider.getSubsystemName()).append(' ');
		buf.append(method);
		for (Map.Entry<?,?> param : params.entrySet())
		{
			buf.append(' ');
			buf.append(param.getKey());
			buf.append('=');
			buf.append(param.getValue());
		}

		return buf.toString();
	}

	private static Map<String,String> getEnvironmentProperties()
	{
		// A manager must exist here, meaning createManager has run, because getContainerName is
		// called on the result.
		final IDiagnosticsManager dMan = DiagnosticsManagerAccess.getManager();
		final String container = dMan.getContainerName();

		String	host = "<unknown>";
		String	os = "<unknown>";
		String	java = "<unknown>";
		String	started = "<unknown>";
		String	numProcessors = "<unknown>";
		String	systemLoad = null;
		
		try
		{
			// A failed lookup keeps "<unknown>".
			final InetAddress ia = InetAddress.getLocalHost();
			host = ia.getHostName();
		}
		catch (UnknownHostException e)
		{
			// can't do anything about that; trap and use default ("<unknown>")
		}
		
		// Built as "vm name (vendor, version)"; a missing property prints as "null".
		java = System.getProperty("java.vm.name") + " (" + System.getProperty("java.vendor") + ", " + System.getProperty("java.version") + ")";

		if( s_runtimeMXBean != null )
		{
			final long startTimeMillis = s_runtimeMXBean.getStartTime();
			// A start time that is not positive stays "<unknown>".
			if( startTimeMillis > 0 )
			{
				final Date startTime = new Date( startTimeMillis );
				started = startTime.toString();
			}
		}
		
		if( s_opsysMXBean != null )
		{
			os = s_opsysMXBean.getName() + ", " + s_opsysMXBean.getVersion() + " (" + s_opsysMXBean.getArch() + ")";

			numProcessors = Integer.toString( s_opsysMXBean.getAvailableProcessors() );

			if( getSystemLoadAverage_METHOD != null )
			{
				try
				{
					Object retVal = getSystemLoadAverage_METHOD.invoke(s_opsysMXBean, (Object[])null);

					double load = ((Double)retVal).doubleValue();
					// A negative load means it is unavailable, so no load entry is added.
					if( load >= 0 ) // might be -1 if not available
					{
						final double dblLoad = load;
						// The raw load average is printed with "%" appended and is not scaled, so
						// 1.5 prints as "1.50%".
						String strPercent = s_doubleFormat.format( dblLoad ); 
						systemLoad = strPercent + "%";
					}
				}
				catch( Exception e )
				{
					// Any failure is printed to stderr, and the dump continues without a load
					// entry.
					System.err.println( "Error getting value for system load:" );					
					e.printStackTrace();					
				}
			}
		}

		// Insertion order sets the output order; Container comes first and appears only when a
		// name is set.
		Map<String,String> properties = new LinkedHashMap<String,String>();

		if (container != null)
		{
			properties.put("Container", container);
		}
		properties.put("Host", host);
		properties.put("Operating System", os);
		properties.put("Java VM", java);
		properties.put("Started", started);
		properties.put("Available Processors", numProcessors);
		if( systemLoad != null )
		{
			properties.put("Average load (over last minute)", systemLoad);
		}
		
		return properties;
	}

	public static String getExceptionAsString(Throwable throwable)
	{
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		// Captures the same text printStackTrace would print, including causes.
		throwable.printStackTrace(printWriter);
		return result.toString();
	}
}
