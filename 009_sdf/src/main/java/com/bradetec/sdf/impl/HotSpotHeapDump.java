/*
 * Writes a binary heap dump through the HotSpot diagnostic MXBean, reaching every type by
 * reflection so the class still loads where those types are absent. The first static block
 * resolves the classes and the second resolves the methods. Any failure in either block clears
 * m_heapDumpSupported, which callers check before calling dumpHeap. dumpHeap names the file from
 * the context plus ".hprof" and writes either the path or the exception text into the response
 * instead of throwing.
 */
package com.bradetec.sdf.impl;

import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.IDiagnosticsContext;
import com.bradetec.sdf.WriterUtil;

import java.lang.reflect.Method;

/**
 * generates HotSpot heap dump and returns a description (if
 * it is a HotSpot JVM 1.6).
 */
public class HotSpotHeapDump implements IDiagnosticsConstants {

	private static final String HOTSPOT_HEAP_FILE_POSTFIX = ".hprof";
	private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";
	
	/**
	 * Starts true and only turns false; if any class or method cannot be resolved,
	 * heapDumpSupported reports false.
	 */
	private static boolean m_heapDumpSupported = true;
	private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
	private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
	
	private static Class HotSpotDiagnosticMXBean_CLASS;
	private static Class ManagementFactory_CLASS;
	private static Class MBeanServer_CLASS;
	private static Class MBeanServerConnection_CLASS;
	
	static  {
		try {
			
			HotSpotDiagnosticMXBean_CLASS = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
			ManagementFactory_CLASS = Class.forName("java.lang.management.ManagementFactory");
			MBeanServer_CLASS = Class.forName("javax.management.MBeanServer");
			MBeanServerConnection_CLASS = Class.forName("javax.management.MBeanServerConnection");
			
		} catch (Throwable t) {
		
			m_heapDumpSupported = false;
		}
	}
	/**
	 * Static initializers run in text order, so this array is built after the first block and
	 * holds the resolved connection class, or null if that block failed.
	 */
	static Class[] NEW_PLATFORM_PROXY_SIGNATURE = new Class[] {MBeanServerConnection_CLASS, String.class, Class.class };
	private static Method newPlatformMXBeanProxy_METHOD;
	private static Method getPlatformMBeanServer_METHOD;
	
	static Class[] DUMP_HEAP_SIGNATURE = new Class[] {String.class, boolean.class};
	private static Method dumpHeap_METHOD;
	
	static  {
		
		try {
			
			// If the first block failed, ManagementFactory_CLASS is null, so this call throws and
			// the catch below marks dumps as unsupported.
			newPlatformMXBeanProxy_METHOD = ManagementFactory_CLASS.getMethod("newPlatformMXBeanProxy", NEW_PLATFORM_PROXY_SIGNATURE);
			getPlatformMBeanServer_METHOD = ManagementFactory_CLASS.getMethod("getPlatformMBeanServer", EMPTY_CLASS_ARRAY);			
			
			dumpHeap_METHOD = HotSpotDiagnosticMXBean_CLASS.getMethod("dumpHeap", DUMP_HEAP_SIGNATURE);
			
		} catch (Throwable t) { 

			m_heapDumpSupported = false;
		}
	}	
	
	/**
	 * Gets the platform MBean server, builds a proxy for the HotSpot diagnostic bean, then calls
	 * dumpHeap with live set to true, so only reachable objects are dumped.
	 */
	private static void doDumpHeap(String toFile) throws Exception  {
		Object mbs = getPlatformMBeanServer_METHOD.invoke(null, EMPTY_OBJECT_ARRAY);
		Object hotspotMXBean = newPlatformMXBeanProxy_METHOD.invoke(null, mbs, HOTSPOT_BEAN_NAME, HotSpotDiagnosticMXBean_CLASS);
		dumpHeap_METHOD.invoke(hotspotMXBean, toFile, Boolean.TRUE);	
	}
	
	static String describe() {
		StringBuffer buf = new StringBuffer();
		buf.append("This HotSpot JVM generates binary JVM heap dumps; 'jhat' or other third-party utilities can be used to browse the dump file");
		return buf.toString();
	}
	
	static boolean heapDumpSupported() {
		return m_heapDumpSupported;
	}
	
	static void dumpHeap(StringBuffer response, IDiagnosticsContext context) {
		
		try {
			// The long-format base gives "<container>.<yyyyMMdd-HHmmss-SSS>.<name>.hprof", so
			// dumps taken in different milliseconds get different files.
			String workingFile =context.generateFileNameBase(true) + HOTSPOT_HEAP_FILE_POSTFIX;
			
			doDumpHeap(workingFile);
			response.append("Binary heap dump was written to file ").append(workingFile);
			
		} catch (Throwable t) {
			response.append("jvm.heap").append(" failed to generate a heap dump for a HostSpot JVM:");
			response.append(NEWLINE).append(WriterUtil.getExceptionAsString(t));
		}
	}
}
