/*
 * Provides the "jvm.heap" diagnostics whose dumpState operation takes a heap dump through
 * whichever backend this JVM supports. describe and appendStateDump check HotSpot first and then
 * IBM. When neither backend is supported, both write the fixed not-supported text. The static
 * block maps the "dumpState" and "describe" operations each to an empty parameter map, and the
 * operation-name array is built from that map.
 */
package com.bradetec.sdf.impl;

import com.bradetec.sdf.AbstractDiagnosticsProvider;
import com.bradetec.sdf.IDiagnosticsContext;

import java.util.HashMap;

/**
 * JVM Heap Diagnostics Provider.  The provider includes an <code> dumpState </code> operation.
 * See this for a description of its functionality and parameters.
 * 
 */
public class JVMHeapDiagnostics extends AbstractDiagnosticsProvider {
	private static final String SUPPORTED_LIST = "Heap dump generation requires: IBM JVM 1.4.2 (or higher) or HotSpot JVM 1.6 (or higher)";
	private static final String NOT_SUPPORTED_MESSAGE = "Heap dump generation is not supported by this JVM. ";
	/**
	 * These stay empty because neither operation takes parameters.
	 */
	private static HashMap DUMP_STATE_PARAM_DESCIPTOR = new HashMap();
	private static HashMap DESCRIBE_PARAM_DESCIPTOR = new HashMap();
	private static HashMap PARAM_DESCRIPTOR = new HashMap();
	
	private static String[] OPERATIONS;
	
	JVMHeapDiagnostics() {
		super("jvm.heap");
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
		StringBuffer displayCache = new StringBuffer();
		displayCache.append("Generates diagnostics JVM heap dumps. ").append(SUPPORTED_LIST).append(NEWLINE);
		
		if (HotSpotHeapDump.heapDumpSupported()) {
			displayCache.append(HotSpotHeapDump.describe());
		} else if (IBMHeapDump.heapDumpSupported()) {
			displayCache.append(IBMHeapDump.describe());
		} else {
			displayCache.append(NOT_SUPPORTED_MESSAGE);
		}
		
		return displayCache.toString();
	}
	
	/**
	 * Does nothing, since this provider has no trace level.
	 */
	public void updateTraceLevel(String operation, HashMap params, StringBuffer response){
		
	}
	
	public void appendStateDump(String operation, HashMap params, StringBuffer response) {
		if (HotSpotHeapDump.heapDumpSupported()) {
			// The HotSpot path names its file through the context from setContext; any failure,
			// including a missing context, is reported in the response by HotSpotHeapDump.
			HotSpotHeapDump.dumpHeap(response, m_diagnosticsContext);
			return;
		} else if (IBMHeapDump.heapDumpSupported()) {
			// The IBM backend is given only the response and no context.
			IBMHeapDump.dumpHeap(response);
			return;
		}
		
		response.append(NOT_SUPPORTED_MESSAGE).append(SUPPORTED_LIST);
	}
	
	/**
	 * Returns null for an operation name that is not in the map.
	 */
	public HashMap describeParameters(String operation) {
		return (HashMap) PARAM_DESCRIPTOR.get(operation);
	}
	
	public String[] getOperations(){
		return OPERATIONS;
	}
}
