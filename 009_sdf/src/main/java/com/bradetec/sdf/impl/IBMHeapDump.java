package com.bradetec.sdf.impl;

import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.WriterUtil;

import java.lang.reflect.Method;

/**
 * generates an IBM JVM heap dump (written by the JVM itself to its dump
 * directory) and returns a description (if it is an IBM JVM).
 */
public class IBMHeapDump implements IDiagnosticsConstants {

	private static Method heapDump_METHOD;

	static  {
		try {
			// Loaded by reflection so this class still loads on other vendors' JVMs.
			heapDump_METHOD = Class.forName("com.ibm.jvm.Dump").getMethod("HeapDump", new Class[0]);
		} catch (Throwable t) {
			heapDump_METHOD = null;
		}
	}

	static String describe() {
		return "This IBM JVM generates heap dumps in its own dump directory; they can be browsed with IBM's heap analysis tools";
	}

	static boolean heapDumpSupported() {
		return heapDump_METHOD != null;
	}

	static void dumpHeap(StringBuffer response) {
		try {
			heapDump_METHOD.invoke(null, new Object[0]);
			response.append("Heap dump was written to the JVM's dump directory");
		} catch (Throwable t) {
			response.append("jvm.heap").append(" failed to generate a heap dump for an IBM JVM:");
			response.append(NEWLINE).append(WriterUtil.getExceptionAsString(t));
		}
	}
}
