package com.bradetec.sdf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/***
 * IDiagnosticsProvider can be very difficult to implement.
 * This class helps by implementing commoin functionality and 
 * relieves implementors from concerns with the subsystem tagging and controlling.
 * 
 * Use as follows:
 * 1) Register as early as possible (typically in constructor).
 *
 */
public abstract class 	AbstractDiagnosticsProvider implements 
																						IDiagnosticsProvider,
																						IDiagnosticsConstants
		{

		public static final String NON_TRACE_LEVEL = "no_trace";
		public static final String BASIC_TRACE_LEVEL = "basic_trace";
		public static final String VERBOSE_TRACE_LEVEL = "verbose_trace";

		/**
		 * Filled once in the static block from the keys of PARAM_DESCRIPTOR, so the order follows
		 * HashMap iteration and is not fixed.
		 */
		private static String OPERATIONS[];
		private static String TRACE_LEVEL_PARAM_DESCRIPTION;

		/**
		 * Operations that take no parameters keep an empty map, so describeParameters returns an
		 * empty map for them rather than null.
		 */
		private static HashMap 	UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR 				= new HashMap();
		private static HashMap 	DUMP_STATE_PARAM_DESCIPTOR 				= new HashMap();
		private static HashMap 	DESCRIBE_PARAM_DESCIPTOR 				= new HashMap();
		private static HashMap 	LIST_DIAGNOSTICS_INSTANCES_PARAM_DESCIPTOR 				= new HashMap();

		private static HashMap PARAM_DESCRIPTOR;
		
		static
		{
				// allows subsystems to customize tracing capabilities

			StringBuffer traceLevelDescriptions = new StringBuffer();
			traceLevelDescriptions.append("Values: ").append(NON_TRACE_LEVEL).append(" | ")
																			.append(BASIC_TRACE_LEVEL).append(" | ")
																			.append(VERBOSE_TRACE_LEVEL);
			TRACE_LEVEL_PARAM_DESCRIPTION = traceLevelDescriptions.toString();
			UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR.put("stringTraceLevel", TRACE_LEVEL_PARAM_DESCRIPTION);



			// Any operation name not put here returns null from describeParameters and is left out
			// of OPERATIONS.
			PARAM_DESCRIPTOR = new HashMap();
			
			PARAM_DESCRIPTOR.put("dumpState", DUMP_STATE_PARAM_DESCIPTOR );
			PARAM_DESCRIPTOR.put("describe", DESCRIBE_PARAM_DESCIPTOR );
			PARAM_DESCRIPTOR.put("updateTraceLevel", UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR );
			PARAM_DESCRIPTOR.put("listDiagnosticsInstances", LIST_DIAGNOSTICS_INSTANCES_PARAM_DESCIPTOR );
			
			OPERATIONS  =  toOpnameArray(PARAM_DESCRIPTOR );

			}

		protected String m_traceLevel;
		protected String m_stateDescription;
		protected String m_subsystemName;
		protected String m_subsystemID;
		protected IDiagnosticsContext m_diagnosticsContext;
		protected ITracer m_tracer;




		/****
		 * Parameter 'unqualName' is the short base name of the subsystem that this manager
		 * handles.  This name must be unique for a given diangostics subtree.
		 */
	public AbstractDiagnosticsProvider(String unqualName)
		{
		//please note that the super constructor should not register with the diagnostics managers.
		//registration should be done by the implementing class so that the implementing class has access to
		//this object before any callback methods can be invoked.

			m_subsystemName = unqualName;
			// Providers start untraced, and no tracer is opened until updateTraceLevel asks for a
			// level other than no_trace.
			m_traceLevel = NON_TRACE_LEVEL;
			m_diagnosticsContext = null;
			m_tracer = null;
			m_stateDescription = "initialState";
			m_subsystemID = null;
		}

	/**
	 * Without a manager the context is created directly and stored, just as with a manager.
	 */
	public IDiagnosticsContext register()
		{
		//calling this method enables the diagnostics support to find and register for the diagnostics service.

		IDiagnosticsManager diagnosticsMgr = DiagnosticsManagerAccess.getManager();

		if(diagnosticsMgr == null)
			{
			// no manager available - create the context directly and keep it
			m_diagnosticsContext = DiagnosticsManagerAccess.createContext(this);
			}
		else
			{
			//calling register will lookup and/or create the context as necessary.  Only
			//one context will be created for each subsystem of a given name.
			m_diagnosticsContext = diagnosticsMgr.register(this);
			}

		return m_diagnosticsContext;
		}

	public void updateTraceLevel(String optParam, HashMap params, StringBuffer results)
		{
		// change tracing level

		m_traceLevel = (String) params.get("stringTraceLevel");
		// A missing stringTraceLevel leaves the level null and changes nothing else, and later
		// calls to showTraceLevel print "null".
		if(m_traceLevel == null) return;

		// The comparison ignores case; any other value, even an unknown name, opens a tracer.
		if(m_traceLevel.equalsIgnoreCase(NON_TRACE_LEVEL))
		{
			// The tracer is closed and the reference dropped, so a later level change gets a fresh
			// tracer.
			if(m_tracer != null)
				m_tracer.close();
			m_tracer = null;
			return;
		}

		try
			{
			if(m_tracer == null)
				m_tracer = m_diagnosticsContext.getTracer();
			results.append("Tracer file for '").append(m_subsystemName).append("' is '").append(m_tracer.getFilePath()).append("'");

			// Passing true flushes the start line so the trace file shows it straight away.
			m_tracer.trace("Start tracing with tracing level '" + m_traceLevel + "'", true);
			}
		catch (Exception e)
			{
			e.printStackTrace();
			results.append(e.toString());
			}
		}

	public void showTraceLevel(String optParam, HashMap params, StringBuffer results)
		{
		results.append("Trace level is: " + m_traceLevel);
		}

	public void appendStateDump(String optParam, HashMap params, StringBuffer results)
		{
		// dump data or subsystem specific state

		IStateWriter writer = null;
		try
			{
			writer = m_diagnosticsContext.getStateWriter();

			String instruction = WriterUtil.rebuildInstruction(this, "dumpState", params);

			// Write instruction in state dump.
			WriterUtil.writeHeader(writer, instruction, null);
			
			writer.write(m_stateDescription);

			WriterUtil.writeFooter(writer, null);
			}
		catch( Exception e )
			{
			results.append(m_subsystemName).append(" failed to write state dump:");
			results.append(NEWLINE).append(WriterUtil.getExceptionAsString(e));
			return;
			}
		finally
			{
			// The writer is closed here on both paths, so the close after the append runs a second
			// time on success.
			if( writer != null )
				writer.close();
			}

		// This is reached only on success, since the catch returns first.
		results.append("State written to file ").append(writer.getFilePath());
		writer.close();
		}

	public void test(HashMap params, StringBuffer results)
		{
		// execute a test on the subsystem - this is not required to be
		// implemented

		results.append(this.getClass().getName()).append(" does not implement test()");
		}

	// return the short unqualified subsystem name
	public String getSubsystemName()
		{
		return m_subsystemName;
		}

	// return the subsystem id
	public String getSubsystemID()
		{
		return m_subsystemID;
		}

	// provide a description of the subsystem.
	public String describe()
		{
		return "Replace this with a text decription of the subsystem";
		}

	// set of tags to identify components of the subsystem
	public String[] getTags()
		{
		return null;
		}

  public String[] getOperations()
	  {
	  return OPERATIONS;
	  }

  public String[] getDOInstances()
	  {
	  return null;
	  }



	// describe parameters (param names and description) for operation
	public HashMap describeParameters(String operation)
		{
		return (HashMap)PARAM_DESCRIPTOR.get(operation);
		}

	// execute as operation
	public void executeOperation(String optParam, String operation, HashMap params, StringBuffer results)
		{
		results.append(this.getClass().getName()).append(" does not implement '").append(operation).append("'");
		}

	/**
	 * The result order is HashMap key order; an empty map gives an empty array.
	 */
	public static String[] toOpnameArray(HashMap hm)
		{
		ArrayList names = new ArrayList();

		for (Iterator it = hm.keySet().iterator(); it.hasNext();)
			names.add(it.next());

		String[] tmpArr = new String[ names.size() ];
		names.toArray(tmpArr);

		return tmpArr;
		}

	}
