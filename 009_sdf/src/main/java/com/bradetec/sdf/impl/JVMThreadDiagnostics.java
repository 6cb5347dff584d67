/*
 * Provides the "jvm.threads" diagnostics, whose dumpState writes a JVM thread dump to a state file
 * and reports that file's path in the response. The context set by setContext supplies the state
 * writer. If the writer cannot be opened, the error text is the only output. Otherwise the dump is
 * framed by a header and footer, and the writer is closed whether or not writing succeeded.
 */
package com.bradetec.sdf.impl;

import com.bradetec.sdf.AbstractDiagnosticsProvider;
import com.bradetec.sdf.IDiagnosticsContext;
import com.bradetec.sdf.IStateWriter;
import com.bradetec.sdf.WriterUtil;
import com.bradetec.sdf.threads.ThreadDumpHandler;

import java.util.HashMap;

/**
 * JVM Thread Diagnostics Provider.  The provider includes an <code> dumpState </code> operation.
 * See this for a description of its functionality and parameters.
 * 
 */
public class JVMThreadDiagnostics extends AbstractDiagnosticsProvider {
	private static HashMap DUMP_STATE_PARAM_DESCIPTOR = new HashMap();
	private static HashMap DESCRIBE_PARAM_DESCIPTOR = new HashMap();
	private static HashMap PARAM_DESCRIPTOR = new HashMap();
	
	private static String[] OPERATIONS;
	
	JVMThreadDiagnostics() {
		super("jvm.threads");
	}
	
	void setContext(IDiagnosticsContext context) {
		m_diagnosticsContext = context;
	}

	static {
		PARAM_DESCRIPTOR.put("dumpState", DUMP_STATE_PARAM_DESCIPTOR);
		PARAM_DESCRIPTOR.put("describe", DESCRIBE_PARAM_DESCIPTOR);
		OPERATIONS = AbstractDiagnosticsProvider.toOpnameArray(PARAM_DESCRIPTOR);
	}
		
	public String describe() {
		String result = "Generates a JVM thread dump.";
		// The extra sentence appears only when ThreadDumpHandler reports that lock information is
		// unavailable.
		if (!ThreadDumpHandler.isLockInfoSupported()) {
			result += "  Use a 1.6 JVM to get full lock information in the thread dump.";
		}
		
		return result;
	}
	
	public void updateTraceLevel(String operation, HashMap params, StringBuffer response){
		
	}
	
	public void appendStateDump(String operation, HashMap params, StringBuffer response) {
		IStateWriter sw = null;
		
		try {
			// Each call opens the default "<container>.<yyyyMMdd>.<name>.state" writer; on failure
			// the method returns before the try/finally, so there is nothing to close.
			sw = m_diagnosticsContext.getStateWriter();
		} catch (Exception e) {
			response.append("jvm.threads").append(" failed to use state file:");
			response.append(NEWLINE).append(WriterUtil.getExceptionAsString(e));
			return;
		}
		
		try {
			
			// The header records the instruction rebuilt as "dumpState" with the given params, so
			// the file shows what produced it.
			WriterUtil.writeHeader(sw, WriterUtil.rebuildInstruction(this, "dumpState", params), null);
				
			ThreadDumpHandler.writeThreadDump(sw);
			
			
			WriterUtil.writeFooter(sw, null);
			// The path is reported only after the footer has been written without error.
			response.append("The thread dump is written to file ").append(sw.getFilePath());
			
		} catch (Throwable t) {
			response.append("jvm.threads").append(" failed to generate a thread dump:");
			response.append(NEWLINE).append(WriterUtil.getExceptionAsString(t));
			return;
		} finally {
			// Here sw is always non-null, because a failed open returned earlier; closing runs on
			// both the success and the failure path.
			if (sw != null) sw.close();
		}
	}
	
	public HashMap describeParameters(String operation) {
		return (HashMap) PARAM_DESCRIPTOR.get(operation);
	}
	
	public String[] getOperations(){
		return OPERATIONS;
	}
}
