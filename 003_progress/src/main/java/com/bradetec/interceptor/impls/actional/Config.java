package com.bradetec.interceptor.impls.actional;

import com.bradetec.interceptor.SimpleContext;
import com.bradetec.mq.components.BrokerComponent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import progress.message.zclient.SessionConfig;

/**
 * The Configuration class for the Actional Interceptor
 *
 */
public class Config
    implements IConstants
{
    // Cached values
    public static volatile String NGSO_GROUP = null;
    /**
     * The three NGSO values start null and are passed as defaults by loadConfig, so a key missing
     * from a later load keeps the previous value instead of clearing it.
     */
    public static volatile String NGSO_SERVICE = null;
    public static volatile String NGSO_OPERATION = null;

    /**
     * Read from the properties on every load with a null default, so these are cleared when the
     * key is absent; the broker name is printed in the events file banner.
     */
    public static volatile String BROKER_NAME = null;
    public static volatile String BROKER_ROUTING_NODE_NAME = null;

    /**
     * Compared case-insensitively against the PAYLOAD_CAPTURE_ATTR_* names; any other string
     * matches none of them, so no capture happens and no enablement message is logged.
     */
    public static volatile String LG_INCLUDE_PAYLOAD = PAYLOAD_CAPTURE_ATTR_NONE;
    public static boolean LG_INTERCEPTOR_DEBUG = false;
    public static final String LG_INTERCEPTOR_FILTERS = null;
    public static String LG_MESSAGE_FIELDS = null; 

    public static volatile String LG_EVENTS_LOG_FILE = null;

    // Create these only once so we don't have to recreate them for every
    // new Actional call...
    
    public static final String LOG_LG_ENABLED_PAYLOAD_NONE = "Actional instrumentation is enabled with payload capture disabled";
    public static final String LOG_LG_ENABLED_PAYLOAD_HEADER = "Actional instrumentation is enabled with payload capture enabled for message header";
    public static final String LOG_LG_ENABLED_PAYLOAD_BODY = "Actional instrumentation is enabled with payload capture enabled for message body";
    public static final String LOG_LG_ENABLED_PAYLOAD_ALL = "Actional instrumentation is enabled with payload capture enabled for message header & body";
    public static final String LOG_LG_DISABLED = "Actional instrumentation is disabled";
    public static final String LOG_LG_AGENT_CONNECTED = "Successfully connected to Actional agent";
    public static final String LOG_LG_AGENT_NOT_CONNECTED = "Unable to reach Actional agent";
    

    // Config parameters datastore
    private static volatile Properties s_properties = null;
    
    // the file where interaction events can be written
    public static volatile PrintWriter m_logWriter = null;

    /**
     * Zero means the broker trace mask has never been read, which forces a read on the next debug
     * check.
     */
    private static long s_lastDebugTraceCheck = 0;
    private static boolean s_lastDebugTraceValue = false;
    /**
     * Milliseconds between reads of the broker trace mask, so tracing switched on at the broker
     * takes up to ten seconds to show here.
     */
    private static long CHECK_INTERVAL = 10000;  // 10 secs
    
    /**
     * Load the configurations from the Properties that were passed as context
     * into the init method of the Actional Interceptor
     * @param props properties object containing configuration values
     */
    public static void loadConfig(Properties props)
    {
        // Must be set before the getProperty calls below, which dereference it; every getter
        // throws NullPointerException until loadConfig has run.
        s_properties = props;
        
        // Load the cached prop values
        NGSO_GROUP = getProperty(NGSO_GROUP_ATTR, NGSO_GROUP);
        NGSO_SERVICE = getProperty(NGSO_SERVICE_ATTR, NGSO_SERVICE);
        NGSO_OPERATION = getProperty(NGSO_OPERATION_ATTR, NGSO_OPERATION);

        BROKER_NAME = getProperty(BROKER_NAME_ATTR, null);
        BROKER_ROUTING_NODE_NAME = getProperty(ROUTING_NODE_NAME_ATTR, null);

        // overrides from JVM system properties
        String value = null;
        // JVM system properties win over the interceptor properties, because they are applied
        // after them.
        value = System.getProperties().getProperty(JVM_NGSO_GROUP);
        if(value != null) {
            NGSO_GROUP = value;
        }

        value = System.getProperties().getProperty(JVM_NGSO_SERVICE);
        if(value != null) {
            NGSO_SERVICE = value;
        }

        value = System.getProperties().getProperty(JVM_NGSO_OPERATION);
        if(value != null) {
            NGSO_OPERATION = value;
        }
    }
   
    /**
     * Dynamic configuration manager
     * @param property name of the value to set
     * @param newvalue the value to set
     */
    public static void setDynamicProperty(String property, Object newvalue)
    {
        // The checks are separate ifs rather than an else chain, but the property names differ, so
        // at most one branch runs for a given name.
        if (property.equalsIgnoreCase(INTERCEPTOR_DEBUG_ATTR))
        {
            // A non-Boolean value, such as the string "true", turns debugging off rather than
            // being parsed.
            if (newvalue != null && newvalue instanceof Boolean)
                LG_INTERCEPTOR_DEBUG = ((Boolean)newvalue).booleanValue();
            else
                LG_INTERCEPTOR_DEBUG = false;
        }
        // The old writer is closed before the new one opens; if the open fails, m_logWriter is
        // left null and logging falls back to the broker log, while LG_EVENTS_LOG_FILE still holds
        // the previous name.
        if (property.equalsIgnoreCase(EVENTS_LOG_FILE_ATTR))
        {
            try
            {
                // close any open files
                Config.closeInteractionLogFile(Config.getInterceptorEventsLogFileName());
                // open the new file
                Config.initInteractionLogFile((String)newvalue);
            }
            catch (Exception e)
            {
                Config.logMessage(e);
            }
        }
        if (property.equalsIgnoreCase(PAYLOAD_CAPTURE_ATTR)) 
        {
            // With a null or non-String value the setting resets to NONE and is always treated as
            // changed, so the NONE message is logged even if NONE was already set.
            boolean changed = true;
            
            if (newvalue != null && newvalue instanceof String) 
            {
            	String oldValue = LG_INCLUDE_PAYLOAD;
            	LG_INCLUDE_PAYLOAD = (String)newvalue;
            	
            	// Only a real change is logged, so repeated pushes of the same value do not fill
            	// the broker log.
            	if (LG_INCLUDE_PAYLOAD.equalsIgnoreCase(oldValue)) 
            	{
            		changed = false;
            	}
            }
            else 
            {
            	LG_INCLUDE_PAYLOAD = PAYLOAD_CAPTURE_ATTR_NONE;
            }
        	
            if (changed) 
            {
        		logMessages();
            }
        }

        if (property.equalsIgnoreCase(ACTIONAL_INSTRUMENTATION_ATTR)) 
        {
            if (newvalue != null && newvalue instanceof Boolean) 
            {
            	if (((Boolean) newvalue).booleanValue()) 
            	{
        			logMessages();
            	} 
            	else 
            	{
                    // Level 3 is the level used for every instrumentation status message in this
                    // class.
                    BrokerComponent.getComponentContext().logMessage (LOG_LG_DISABLED, progress.message.broker.Config.INFO);
            	}
            }
        }
    }
    
    /**
     * Logs one message describing the current payload capture level; an unrecognized level logs
     * nothing.
     */
    private static void logMessages()
    {
		if (LG_INCLUDE_PAYLOAD.equalsIgnoreCase(PAYLOAD_CAPTURE_ATTR_NONE)) 
		{
	        BrokerComponent.getComponentContext().logMessage(LOG_LG_ENABLED_PAYLOAD_NONE, progress.message.broker.Config.INFO);
		} 
		else if (LG_INCLUDE_PAYLOAD.equalsIgnoreCase(PAYLOAD_CAPTURE_ATTR_HEADER))
		{
	        BrokerComponent.getComponentContext().logMessage(LOG_LG_ENABLED_PAYLOAD_HEADER, progress.message.broker.Config.INFO);
		} 
		else if (LG_INCLUDE_PAYLOAD.equalsIgnoreCase(PAYLOAD_CAPTURE_ATTR_BODY))
		{
	        BrokerComponent.getComponentContext().logMessage(LOG_LG_ENABLED_PAYLOAD_BODY, progress.message.broker.Config.INFO);
		}
		else if (LG_INCLUDE_PAYLOAD.equalsIgnoreCase(PAYLOAD_CAPTURE_ATTR_ALL))
		{
	        BrokerComponent.getComponentContext().logMessage(LOG_LG_ENABLED_PAYLOAD_ALL, progress.message.broker.Config.INFO);
		}
    }
    
    /**
     * dynamic configuration accessor
     * @param property 
     * @return
     */
    public static String getDynamicProperty(String property)
    {
        if (property.equalsIgnoreCase(INTERCEPTOR_DEBUG_ATTR))
        {
            return Boolean.toString(LG_INTERCEPTOR_DEBUG);
        }
        else if (property.equalsIgnoreCase(EVENTS_LOG_FILE_ATTR))
        {
            return LG_EVENTS_LOG_FILE;
        }
        else if (property.equalsIgnoreCase(PAYLOAD_CAPTURE_ATTR))
        {
        	return LG_INCLUDE_PAYLOAD;
        }
        
        return null;
    }
    
    /**
     * Retrieve the property with the associated name
     * @param name
     * @param defaultValue the value to return if the property is not set
     * @return the value associated with the property, or the default value
     */
    public static final String getProperty(String name, String defaultValue)
    {
        // Throws NullPointerException if loadConfig has not run yet.
        String value = s_properties.getProperty(name);
        return (value == null) ? defaultValue : value;
    }

    /**
     * Retrieve the property with the associated name and cast it to a boolean
     * @param name
     * @param defaultValue the value to return if the property is not set
     * @return the boolean value associated with the property, or the default value
     */
    public static final boolean getBooleanProperty(String name, boolean defaultValue)
    {
        String value = s_properties.getProperty(name);
        return (value == null) ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
    }

    /**
     * Retrieve the property with the associated name and cast it to an int
     * @param name
     * @param defaultValue the value to return if the property is not set
     * @return the int value associated with the property, or the default value
     */
    public static final int getIntProperty(String name, int defaultValue)
    {
        String value = s_properties.getProperty(name);
        // A non-numeric value throws NumberFormatException rather than falling back to the
        // default.
        return (value == null) ? defaultValue : Integer.valueOf(value.trim()).intValue();
    }

    
    //
    // Helper methods
    //

    /**
     * Check the debug flag and the broker trace mask
     * @return true if debug logging is enabled
     */
    public static boolean isInterceptorDebugEnabled() {

    	// Three possibilites here that can trigger enablement of debugging in the interceptor
    	//
    	// 1) The LG_INTERCEPTOR_DEBUG dynamic property is set
    	// 2) The broker trace flag at 0x100 is on
    	// 3) The broker trace flag is off, but the cached value has not been refreshed yet

    	// If the LG_INTERCEPTOR_DEBUG value is set, then short circuit the
    	// trace mask check by checking that first.
    	if (LG_INTERCEPTOR_DEBUG)
    		return true;

    	// make sure to only check every so often
    	if (s_lastDebugTraceCheck != 0 &&
    		System.currentTimeMillis() - s_lastDebugTraceCheck < CHECK_INTERVAL)
    		return s_lastDebugTraceValue;

    	// Check the broker level debug trace value
    	BrokerComponent comp = BrokerComponent.getBrokerComponent();
    	// Bit 0x100 of the broker trace mask enables interceptor debugging; both branches below
    	// compute the same value.
    	int bitmap = comp.getTraceMask();
    	// Is this redundant checking ?
    	if (s_lastDebugTraceValue) {
    		// keep checking until the 0x100 trace flag is off
    		s_lastDebugTraceValue = (bitmap & 0x0100) > 0;
    	} else {
    		// OK, let 0x100 tell the system to enable it
    		s_lastDebugTraceValue = (bitmap & 0x0100) > 0;
    	}
    	// The check time and value are plain statics with no locking, so concurrent callers may
    	// each read the mask; the worst result is an extra read.
    	s_lastDebugTraceCheck = System.currentTimeMillis();

    	return s_lastDebugTraceValue;
    }

    /**
     * Get the interaction event file logging location
     * @return
     */
    public static String getInterceptorEventsLogFileName() {
    	return LG_EVENTS_LOG_FILE;
    }

    /**
     * Initialize the interaction event log file
     * @param logFileName
     */
    public static void initInteractionLogFile(String logFileName) {
		try {
	    	if (logFileName != null) {
	    		// FileOutputStream truncates an existing file, so each open starts the events file
	    		// over with a fresh header.
	    		FileOutputStream out = new FileOutputStream(new File(logFileName));
	    		m_logWriter = new PrintWriter(out);
	    		writeHeader();
	    		m_logWriter.flush();
	    		// cache it
	    		LG_EVENTS_LOG_FILE = logFileName;
	    	} else {
	    	   // A null name switches logging back to the broker log but leaves LG_EVENTS_LOG_FILE
	    	   // unchanged.
	    	   m_logWriter = null;
	    	}
	    }
	    catch(Exception e) {
	    	m_logWriter = null;
	    	 Config.logMessage(e);
	    }
	}

    /**
     * Close the interaction event log file
     * @param logFileName
     */
    public static void closeInteractionLogFile(String logFileName) {
    	try {
    		if (m_logWriter != null) {
    		  	m_logWriter.flush();
    		  	m_logWriter.close();
    		}
    	}
    	catch (Exception e) {
    		Config.logMessage(e);
    	}
    }

    /** Util to write the header of the events file */
    private static void writeHeader() {
	    // Built per call because DateFormat is not thread-safe; the pattern, when it applies,
	    // gives for example 24/03/05 14:07:09, where kk runs from 1 to 24.
	    DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance (DateFormat.SHORT, DateFormat.SHORT);
	    if (DATE_FORMAT instanceof SimpleDateFormat) {
	        ((SimpleDateFormat)DATE_FORMAT).applyPattern("yy/MM/dd kk:mm:ss");
	    }
		long now = System.currentTimeMillis();

	    // Print start of file
		String banner = 
			"SonicMQ Actional LG Events Output File - created on " 
					+ DATE_FORMAT.format(new Date(now)) 
					+ "\nBy broker \"" 
					+ BROKER_NAME
					+ "\"";
	    m_logWriter.println(banner);
	}

    /**
     * Utility to log a message to either the zclient logMessage function (the broker's log)
     *  if the LG_EVENTS_LOG_FILE setting has not been enabled, or a local file otherwise
     * @param err
     * 
     */
    public static void logMessage(String err) {

    	// Output goes to the events file when one is open, otherwise to the broker log at TRACE
    	// level.
    	if (m_logWriter == null) {
    		// send it to the broker log via zclient tracing
    		// log as TRACE level
    		SessionConfig.logMessage(err, SessionConfig.TRACE);
    	} else {
    		// Flushed on every message so the file stays current if the broker stops without
    		// closing it.
    		m_logWriter.println(err);
    		m_logWriter.flush();
    	}
    }

    public static void logMessage(Exception err) {
    	if (m_logWriter == null) {
    		// send it to the broker log via zclient tracing
    		// log as TRACE level
    		SessionConfig.logMessage(err, SessionConfig.TRACE);
    	} else {
    		err.printStackTrace(m_logWriter);
    		m_logWriter.flush();
    	}
    }

    /**
     * Utility to log a debug message to either the zclient logMessage function (the broker's log)
     *  if the LG_EVENTS_LOG_FILE setting has not been enabled, or a local file otherwise
     * @param err
     * 
     */
    public static void logDebugMessage(String err) {
    	// The added newline separates entries in the events file.
    	if (Config.isInterceptorDebugEnabled())
    		logMessage(err + "\n");
    }

    public static void logDebugMessage(Exception err) {
    	if (Config.isInterceptorDebugEnabled())
    		logMessage(err);
    }

    /**
     * Utility method to log the properties contained in the simple context
     * @param opName
     * @param context
     */
    public static void traceContextProperties(String opName, SimpleContext context) {

    	if (isInterceptorDebugEnabled()) {

    		// Assumes the context returns a non-null map with String keys; any other key type
    		// fails the cast.
    		HashMap props = context.getProperties();

    		Iterator iter = props.keySet().iterator();

    		StringBuffer msgBuffer = new StringBuffer();
    		msgBuffer.append(opName + ": tracing Context properties ==>");
    		String  key = null;
    		while (iter.hasNext()) {
    			key = (String)iter.next();
    			Object val = props.get(key);
    			if (val == null)
    				val = "(null)";
    			msgBuffer.append("\n   param=" + key + "=" + (val.toString()));
    		}
    		msgBuffer.append("\n");
    		Config.logDebugMessage(msgBuffer.toString());
    	}
	}
}
