/*
 * Builds the file names and writers a subsystem uses for diagnostic output, and hands out history
 * trackers. generateFileNameBase joins the container name, the current date and m_name, then
 * replaces unsafe characters. The getTracer and getStateWriter variants that take no file name
 * call it in short-date form and add ".trace" or ".state". Variants that take no limit pass -1 as
 * the RolloverLogger rollover limit. m_name is fixed in the constructor, so every name built from
 * one context ends with the same subsystem part.
 */
package com.bradetec.sdf.impl;

import com.bradetec.sdf.DiagnosticsManagerAccess;
import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.IDiagnosticsContext;
import com.bradetec.sdf.IDiagnosticsHistoryTracker;
import com.bradetec.sdf.IDiagnosticsManager;
import com.bradetec.sdf.IStateWriter;
import com.bradetec.sdf.ITracer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DiagnosticsContext implements IDiagnosticsContext, IDiagnosticsConstants {
	
	private static final String     PSEUDO_CONTAINER_NAME = "sonic.diagnostics";
	private static final SimpleDateFormat s_shortDateFormat = new SimpleDateFormat("yyyyMMdd");
	private static final SimpleDateFormat s_longDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
	String m_subsystemName;
	String m_subsystemID;
	String m_name;
	
    public DiagnosticsContext(String subsystemName, String subsystemID) {
    	m_subsystemName = subsystemName;
        m_subsystemID = subsystemID;
        
        // The ID is added only when it is non-null, so "broker" with ID "7" gives "broker.7", and
        // "broker" with a null ID stays "broker".
        m_name = m_subsystemName;
        if (subsystemID != null) m_name += "." + m_subsystemID;
    }
    	
    public ITracer getTracer(String traceFilename, long rolloverLimit)
    	throws IOException {
    		
    	return new RolloverLogger(traceFilename, rolloverLimit);
    }

    public ITracer getTracer(long rolloverLimit) throws IOException {
    	// This yields "<container>.<yyyyMMdd>.<name>.trace", so traces started on the same day by
    	// the same subsystem share one file name.
    	String traceFilename = generateFileNameBase(false)+".trace";    		
    	return new RolloverLogger(traceFilename, rolloverLimit);
    }

    public ITracer getTracer(String traceFilename) throws IOException {
    	return new RolloverLogger(traceFilename, -1);
    }

    public ITracer getTracer() throws IOException {
    	String traceFilename = generateFileNameBase(false)+".trace";
    	return new RolloverLogger(traceFilename, -1);
    }
    
	/**
	 * creates an instance of <code>IDiagnosticsHistoryTracker</code>
	 * @param label the tracker label
	 * @param prototype a prototype of history items kept by this tracker
	 * @return an instance of {@link IDiagnosticsHistoryTracker}
	 */
	public IDiagnosticsHistoryTracker createHistoryTrackerObject(String label, Object[] prototype) {
		return new DiagnosticsHistoryTracker(label, prototype);
	}
    

    public IStateWriter getStateWriter(String stateFilename) throws IOException  {
    	return new RolloverLogger(stateFilename, -1);
    }

    public IStateWriter getStateWriter() throws IOException  {
    	// The state file shares the trace file's base and differs only in suffix, and it always
    	// uses -1 as its limit.
    	String stateFilename=generateFileNameBase(false)+".state";
    	return new RolloverLogger(stateFilename, -1);
    }
    

     /**
      * In short format the name changes once a day, while the long format adds time down to
      * milliseconds so that each call tends to produce a distinct name.
      */
     public String generateFileNameBase(final boolean isLongFormat) {
   		StringBuilder buf = new StringBuilder();
        IDiagnosticsManager manager = DiagnosticsManagerAccess.getManager();
        String containerName = manager == null ? null : manager.getContainerName();
        // This fallback applies both when no manager is registered and when the manager reports a
        // null container name.
        if (containerName == null) containerName = PSEUDO_CONTAINER_NAME;
        
        buf.append(containerName).append('.');
        // SimpleDateFormat is not thread safe, so each shared format is used here under its own
        // lock.
        SimpleDateFormat format = isLongFormat ? s_longDateFormat : s_shortDateFormat;
        synchronized (format) { buf.append(format.format(new Date())).append('.'); }
        buf.append(m_name);
 
    		// The pass covers the whole buffer, including the container name and the date part, so
    		// a subsystem name such as "a b:c" ends up as "a_b_c".
    		for (int i = 0; i < buf.length(); i++) {
    			char ch = buf.charAt(i);
    			if (!Character.isLetterOrDigit(ch) && ch != '-' && ch != '.' && ch != '$') buf.setCharAt(i, '_');
    		}
        return buf.toString();
    }    	
}
