/*
 * Runs the per-JVM diagnostics service: a registry of diagnostics providers, a dispatcher that
 * routes named operations to them, and a background poller that executes instruction lines from a
 * file and watches a shutdown file. Providers enter through register, which stores single-instance
 * providers directly and multi-instance ones in a nested map keyed by instance ID, then replays
 * any trace-level updates queued while they were absent. Instructions arrive either from the
 * polled file or as a string through executeDiagnosticsInstructions. Both paths parse them, run
 * those addressed to the framework's own subsystem first, then the rest through executeOperation.
 * Results go to a status file or are returned as text.
 */
package com.bradetec.sdf.impl;

import com.bradetec.sdf.AbstractDiagnosticsProvider;
import com.bradetec.sdf.AbstractMFComponentTracing;
import com.bradetec.sdf.DiagnosticsException;
import com.bradetec.sdf.DiagnosticsManagerAccess;
import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.IDiagnosticsContext;
import com.bradetec.sdf.IDiagnosticsManager;
import com.bradetec.sdf.IDiagnosticsProvider;
import com.bradetec.sdf.IShutdown;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * INTERNAL USE ONLY
 * 
 * The SDF diagnostics framework initialization code must create this object; there is one
 * instance per JVM. Registers the SDF subsystem and provides the actual diagnostic services. 
 * 
 * <p>
 * Examples that show the use of this interface: <br>
 * <code>
 *     DiagnosticsManagerAccess.createManager();
 *     
 *     // Automatically created thread monitors the 
 *     // file 'SonicDiagnostics.txt' and performs operations
 *     // in this file
 * </code>
 * 
 * @see DiagnosticsManagerAccess
 * @see IDiagnosticsManager
 */

public final class DiagnosticsManager implements IDiagnosticsManager, IDiagnosticsConstants {

	
    /**
     * Status text used both in the status output and in the console log when parsing yields no
     * instructions.
     */
    private static final String NO_INSTRUCTIONS_TEXT   = "    There are no instructions to execute";
    
    /**
     * Operation names reported by the framework's own subsystem; filled once in the static block
     * from PARAM_DESCRIPTOR by AbstractDiagnosticsProvider.toOpnameArray.
     */
    private static String[] OPERATIONS;

    /**
     * Per-operation parameter descriptor maps (parameter name to description); only the setup map
     * receives entries, so describe reports every other operation of this subsystem as having no
     * parameters.
     */
    private static HashMap DUMP_STATE_PARAM_DESCIPTOR = new HashMap();
    private static HashMap DESCRIBE_PARAM_DESCIPTOR = new HashMap();
    private static HashMap DESCRIBE_ALL_PARAM_DESCIPTOR = new HashMap();
    private static HashMap SETUP_PARAM_DESCIPTOR = new HashMap();
    private static HashMap LISTALL_PARAM_DESCIPTOR = new HashMap();
    private static HashMap HELP_PARAM_DESCIPTOR = new HashMap();

    /**
     * Operation name to descriptor map; describeParameters looks operations up here, so an
     * operation added to the subsystem needs an entry here or its lookup returns null.
     */
    private static HashMap PARAM_DESCRIPTOR = new HashMap();

    /**
     * Texts assembled once in the static block; HELP_TEXT and DESCRIPTION_TEXT both embed
     * SYS_PROP_DESCRIPTION_TEXT, so that one is built first.
     */
    private static String HELP_TEXT;
    private static String DESCRIPTION_TEXT;
    private static String SYS_PROP_DESCRIPTION_TEXT;

    /**
     * Builds the descriptor tables and texts at class load; the descriptor maps must be filled and
     * placed in PARAM_DESCRIPTOR before OPERATIONS is derived from it.
     */
    static
    {
       
        // Parameter descriptions - the key is the operation name 
        // and each operation name is mapped to a parameter descriptor map. In turn, 
        // The parameter descriptor map includes as the key
        // the parameter name and as the value a description that must inform
        // the reader about the parameter purpose and legal values (if applicable)
        
        SETUP_PARAM_DESCIPTOR.put("processInstructionsFileCount", "The number of times the instructions file should get executed. Default is 1 (ignored in remote diagnostics)");
        SETUP_PARAM_DESCIPTOR.put("statusFilePath", "Status file path. Default is 'SonicDiagnostics.status' (ignored in remote diagnostics)");

        
        // The entire parameter descriptor map contains the parameter descriptor maps of all
        // supported operations    
   
        PARAM_DESCRIPTOR.put("dumpState", DUMP_STATE_PARAM_DESCIPTOR);
        PARAM_DESCRIPTOR.put("describe", DESCRIBE_PARAM_DESCIPTOR);
        PARAM_DESCRIPTOR.put("describeAll", DESCRIBE_ALL_PARAM_DESCIPTOR);
        PARAM_DESCRIPTOR.put("setup", SETUP_PARAM_DESCIPTOR);
        PARAM_DESCRIPTOR.put("listAll", LISTALL_PARAM_DESCIPTOR);
        PARAM_DESCRIPTOR.put("help", HELP_PARAM_DESCIPTOR);
        
        // Runs after all six puts so the map it reads is complete.
        OPERATIONS = AbstractDiagnosticsProvider.toOpnameArray(PARAM_DESCRIPTOR);
        
        // Describe the system properties that control the instructions file processing
        StringBuffer sb = new StringBuffer();
        // The numbers 10 and 3 in this text match the default and the lower clamp that the
        // constructor applies to the polling interval in seconds.
        sb.append("The " + "SonicDiagnosticsFileFrequency" + " system property can be used to change the ");
        sb.append("default of " + 10 + " seconds frequency of processing the instructions file ");
        sb.append("(minimum is " + 3 + " seconds)" + NEWLINE);
        sb.append("The " + "SonicDiagnosticsFile" + " system property can be used to change the ");
        sb.append("'" + "SonicDiagnostics.txt" + "' instructions file name default"); 
        SYS_PROP_DESCRIPTION_TEXT = sb.toString();
        
        // Help text appended by the help operation; it ends with the system-property text built
        // above, framed by the same banner line at top and bottom.
        sb = new StringBuffer();
        sb.append("\t*** Sonic Diagnostics Help ***" + NEWLINE);
        sb.append("Specify multiple lines using the following format:" + NEWLINE);
        sb.append("<subsystem-name> <operation> prop1=val1  prop2=val2 ..."+ NEWLINE + NEWLINE);
        sb.append("The status output is sent, by default, to '" + "SonicDiagnostics.status" + "'"+ NEWLINE);
        sb.append("Example: The following line in the instructions file will print the operations supported by the diagnostics framework subsystem:"+ NEWLINE);
        sb.append("sonic.diagnostics" + " describe"+ NEWLINE + NEWLINE);
        sb.append("Example: The following line in the instructions file changes the status file name to diagnostics.stat and causes the instructions file to be processed twice"+ NEWLINE);
        sb.append("sonic.diagnostics" + "  setup  processInstructionsFileCount=2 outFilePath=diagnostics.out"+ NEWLINE + NEWLINE);
        sb.append("Example: The following line in the instructions file describes the DS replication diagnostics subsystem"+ NEWLINE);
        sb.append("sonic.ds.replication" + " describe"+ NEWLINE + NEWLINE);
        sb.append("Example: The following line in the instructions file dumps the state of the DS replication diagnostics subsystem"+ NEWLINE);
        sb.append("sonic.ds.replication" + " dumpState"+ NEWLINE + NEWLINE);
        sb.append("The '*' wild card can be used as the last component of the subsystem name"+ NEWLINE);
        sb.append("Example: The following line in the instructions file dumps the state of all of the DS diagnostics subsystems"+ NEWLINE);
        sb.append("sonic.ds.*" + " dumpState"+ NEWLINE + NEWLINE);
        sb.append(SYS_PROP_DESCRIPTION_TEXT + NEWLINE);
        sb.append("\t*** Sonic Diagnostics Help ***" + NEWLINE);
  
        HELP_TEXT = sb.toString();
        
        sb = new StringBuffer();
        sb.append("Provides setup and shows the state of the diagnostics system" + NEWLINE);
        sb.append(SYS_PROP_DESCRIPTION_TEXT);
        DESCRIPTION_TEXT = sb.toString();
    }

    /**
     * Registry keyed by subsystem name; each value is either the provider itself (registered
     * without instance ID) or a HashMap from instance ID to provider. register keeps the two
     * shapes from mixing under one name, and every lookup branches on instanceof HashMap.
     */
    private HashMap m_subSystems; 
    /**
     * Polled instructions file; it must be set before DiagnosticsSubsystem is created because that
     * subsystem's init derives the status file location from it.
     */
    private File m_instructionsFile;
    /**
     * Relative name, so it resolves against the working directory; its presence triggers
     * startShutdown on the next poll.
     */
    private File m_shutdownFile;
    /**
     * The framework's own provider; it also holds the current status file and repeat count that
     * the poller reads.
     */
    private DiagnosticsSubsystem m_diagnosticsSys;
    /**
     * Full subsystem name (name plus optional ".instanceID") to ArrayList of DelayedRequest;
     * filled when updateTraceLevel targets an unregistered subsystem and drained by register.
     */
    private HashMap m_delayedTraceRequests;
    /**
     * Read once from a system property in the constructor; gates the test operation in
     * executeInProvider.
     */
    private boolean m_enableTests;
    /**
     * Only consulted by the poller; while it is null a present shutdown file is ignored.
     */
    private IShutdown m_shutdownInterface = null;
 
    private String m_containerName = null;
 
    /**
     * Standalone entry: calls createManager, then keeps the main thread alive for 1,000,000
     * seconds so daemon threads have a running JVM; 1,000,000 × 1000 ms still fits in an int.
     */
    static public void main(String[] args)
    {
        DiagnosticsManagerAccess.createManager();

        doSleep(1000000);
	}
    
    /**
     * Reads configuration, registers the three built-in providers and, when the polling interval
     * is positive, starts the poller; m_instructionsFile and m_subSystems must both exist before
     * the first register call.
     */
    public DiagnosticsManager()
    {
        m_shutdownFile = new File("shutdown_sonic_container");

        m_enableTests = Boolean.getBoolean("SonicDiagnosticsEnableTests");
        
        m_delayedTraceRequests = new HashMap();
        
        // check the file search frequency system property
        int sleepFor = Integer.getInteger(
            "SonicDiagnosticsFileFrequency", 
            Integer.getInteger("DiagnosticsInstructionsFileFrequency", 10).intValue()).intValue();
        // Interval in seconds: the first property wins, otherwise the older property, otherwise
        // 10. Clamp: 1 or 2 become 3, anything above 10 becomes 10, zero or negative values pass
        // through and disable polling below. Examples: 25 → 10, 2 → 3, 0 → no poller thread.
        if (sleepFor > 0 && sleepFor < 3)
        {
            sleepFor = 3;
        }

        if (sleepFor > 10)
        {
            sleepFor = 10;
        }
        
        // Effectively final copy so the anonymous thread can capture it.
        final int waitTimeBetweenFileSearch = sleepFor;

        // check the instructions file name system property
        String fname = System.getProperty("SonicDiagnosticsFile");
        // Only an overridden name is echoed to the console; either name resolves against the
        // working directory when relative.
        boolean overridenFile = false;
        if (fname != null)
        {
            overridenFile = true;
        }
        else
        {
            fname = "SonicDiagnostics.txt";
        }
        m_instructionsFile = new File(fname);
        if (overridenFile)
        {
            UnblockingPrintln("System property '" + "SonicDiagnosticsFile" + "' was set to '" + m_instructionsFile.getAbsolutePath()  + "' ");
        }
        
        
        m_subSystems = new HashMap();

        // create diagnostic system instance and register it
        m_diagnosticsSys = new DiagnosticsSubsystem("sonic.diagnostics");
        // register returns the context, which a provider can only receive after construction,
        // hence register followed by setContext for each built-in provider.
        IDiagnosticsContext context = register(m_diagnosticsSys); 
        m_diagnosticsSys.setContext(context);

        // create JVM thread diagnostics instance and register it
        JVMThreadDiagnostics tf = new JVMThreadDiagnostics();
        context = register(tf);
        tf.setContext(context);

        // create and register JVM heap diagnostic instance
        JVMHeapDiagnostics hf = new JVMHeapDiagnostics();
        context = register(hf);
        hf.setContext(context);
 
        // Poller thread: each tick checks the shutdown file, then the instructions file, then
        // sleeps for the interval.
        if (waitTimeBetweenFileSearch > 0) {
            
            Thread th = new Thread("DiagnosticsManager: Executes diagnostics " +
            "requests submitted through an instructions file"){
        
                @Override
				public void run()
                {
                    // Starts at 0 so the first existing file counts as changed, unless its
                    // lastModified also reports 0.
                    long lastModified = 0;
                    
                    // Remaining repeat count for an unchanged file, refreshed after every
                    // changed-file run.
                    int executionTimes = 0;
                    
                    while (true)
                    {
                        // Checked on every tick whether or not an instructions file exists;
                        // startShutdown decides whether the file is consumed.
                        if (m_shutdownFile.exists())
                        {
                        	if(m_shutdownInterface != null)
                        	{ 
                        		startShutdown(m_shutdownInterface);
                        	}
                        }
                        
                        if (m_instructionsFile.exists())
                        {
                            long newLastModified = m_instructionsFile.lastModified();
                
                            // On a new or changed file, init resets the status file and repeat
                            // count to defaults before processing, so a setup line removed from
                            // the file stops taking effect; a setup line in the file can then
                            // raise the count, which is read back after processing.
                            if (newLastModified != lastModified) 
                            {
                                // process the "create" or "modify" file watch
                                m_diagnosticsSys.init();
                                lastModified = newLastModified;
                                processInstructionsFile(m_instructionsFile);
                                executionTimes = m_diagnosticsSys.getNumExecutions();
                            }
                            else if (executionTimes > 1)
                            {
                                // Repeats for an unchanged file. Example with
                                // processInstructionsFileCount=3: the change tick runs once and
                                // sets executionTimes to 3; the next two ticks run again (3→2,
                                // 2→1); at 1 repetition stops, three runs in total.
                                processInstructionsFile(m_instructionsFile);
                                executionTimes--;
                            }
                        }
                
                        doSleep(waitTimeBetweenFileSearch);
                    }
                }
            };
            // Daemon so the poller never keeps the JVM alive by itself.
            th.setDaemon(true);
            th.start();
		}           
    }

    /**
     * Implementation of the IDiagnosticsManager interface method: Sets the shutdown interface that
     * is called, from a separate thread, when a shutdown file is detected.
     * 
     * @param shutdownInterface shutdown interface implementation
     */
    public void setShutdownInterface(IShutdown shutdownInterface)
    {
    	// Picked up by the poller thread on a later tick.
    	m_shutdownInterface = shutdownInterface;
    }
 
    /**
     * Implementation of the IDiagnosticsManager interface method: Set the current container name.
     * 
     * @param name - the name of the current container.
     */
    public void setContainerName(String name)
    {
        m_containerName = name;
    }

    /** 
     * Implementation of the IDiagnosticsManager interface method: Returns the current container name
     * 
     * @return containerName - the name of the container. null if the current container does not have a name.
     */
    public String getContainerName()
    {
        return m_containerName;
    }
    
    /**
     * Implementation of the IDiagnosticsManager interface method: Registers the provided system. 
     * If the provider uses subsystem instance IDs, then the DOI subsystem-name.subsystem-id 
     * must be unique
     * 
     * @param provider the subsystem to be registered.
     * 
     * @return the context of the registered subsystem */
    public synchronized IDiagnosticsContext register(IDiagnosticsProvider provider)
    throws DiagnosticsException
    {
        // Shape rules per name: the first registration with a null ID stores the provider itself,
        // one with an ID creates the instance map. Later, a null ID is refused if an instance map
        // exists, and a non-null ID is refused if a single provider is stored. A repeated name
        // with null ID, or a repeated instance ID, replaces the previous provider without error.
        String sysName = provider.getSubsystemName();
        String instanceID = provider.getSubsystemID();
        

        // A null name fails before any state changes.
        if (sysName == null)
        {
            throw new DiagnosticsException("Cannot register IDiagnosticsProvider object " + provider +
                                    " its getName() method returns null ");
        }
        
        Object instances = m_subSystems.get(sysName);
        
        // Example: after registering "x" with ID "1", registering "x" with a null ID throws; after
        // registering "x" with a null ID, registering "x" with ID "2" throws.
        if (instances != null && instanceID == null && instances instanceof HashMap)
        {
            throw new DiagnosticsException("Cannot register IDiagnosticsProvider object " + sysName +
                                           " getSubsystemID() is null ");
        }
        
        if (instances != null && instanceID != null && instances instanceof IDiagnosticsProvider)
        {
            throw new DiagnosticsException("Cannot register IDiagnosticsProvider object " + sysName +
                                           " previous getSubsystemID() was null ");
        }
        
        if (instances == null)
        {
            if (instanceID == null)
            {
                m_subSystems.put(sysName, provider);
            }
            else
            {
                HashMap instancesMap = new HashMap();
                instancesMap.put (instanceID, provider);
                m_subSystems.put(sysName, instancesMap);
            }
        }
        else
        {
            if (instanceID == null)
            {
                m_subSystems.put(sysName, provider);
            }
            else
            {
                ((HashMap)instances).put (instanceID, provider);
            }
        }


        // check if there are any outstanding trace level requests
        String requestKey = generateFullName(null, sysName, instanceID);
        // The key has the same shape used when requests were queued in executeOperationInternal,
        // e.g. "a.b.i1" for name a.b and ID i1; the whole list is detached from the map first,
        // then each request runs against the new provider.
        if (m_delayedTraceRequests.containsKey(requestKey))
        {
            ArrayList delayRequests = (ArrayList)m_delayedTraceRequests.remove(requestKey);
            int size = delayRequests.size();
            // Removing index 0 on each pass replays the requests oldest first.
            for (int i=0; i < size ; i++)
            {
                ((DelayedRequest)delayRequests.remove(0)).executeDelayedInProvider(provider);
            }                                               
            
        }


        // The context is built only from the name and ID.
        return new DiagnosticsContext(sysName, instanceID);
    }
        
    /**
     * Builds the same kind of context register returns but changes no registry state, so the
     * provider cannot be found by name afterwards.
     */
    public static IDiagnosticsContext createContext(IDiagnosticsProvider system)
    {
        String sysName = system.getSubsystemName();
        String instanceID = system.getSubsystemID();
        
        return new DiagnosticsContext(sysName, instanceID);
    }
    
    /**
     * Implementation of the IDiagnosticsManager interface method: Executes the requested
     * sub system operation in all matching subsystems
     * 
     * @param operation the operation to perform
     * @param subsystemName the name of the subsystem whose operation should be executed
     * @param tags applies only when subsystemName contains the wild card character ('*')
     * @param subsystemID the subsystem instance ID
     * @param doiID the diagnostics object instance ID
     * @param statusBuffer the buffer where the execution summary should be appended
     * @param params operation parameters
     */
    public void executeOperation(String operation, 
                                 String subsystemName,
                                 String[] tags,
                                 String subsystemID, 
                                 String doiID, 
                                 StringBuffer statusBuffer, 
                                 HashMap params)
    {

        // Wildcard syntax errors are written to the status buffer and end the call; without a
        // wildcard the name is looked up exactly.
        String prefix = null; 
        try 
        {
            prefix = getWildcardPrefix(subsystemName);
        }
        catch (Exception ex)
        {
            statusBuffer.append(ex.getMessage());
            return;
        }
        
        if (prefix == null)
        {
            // no wildcard - invoke directly
            executeOperationInternal(doiID, subsystemName, subsystemID, operation, statusBuffer, params);
        }
        else
        {
            // Wildcard requests must not carry IDs. Unlike the syntax error above, this is thrown
            // to the caller, and in the instruction paths that ends the remaining instructions of
            // that run.
            if (doiID != null || subsystemID != null)
            {
                throw getUniquenessException(subsystemName);
            }
        
            // For describe only the first instance of each multi-instance name is collected; tags,
            // if given, then narrow the list.
            IDiagnosticsProvider[] providers = findRegisteredSystems(prefix, operation.equalsIgnoreCase("describe"),
                                                                     tags);
            executeOperationInternal(providers, operation, statusBuffer, params);
        }
    }

 
    /**
     * Implementation of the IDiagnosticsManager interface method: Executes the requested operation on
     * all matching subsystems. 
     * 
     * @param operation - the operationto be executed
     * @param subsystemName name of subsystem or prefix when wild card is used in last component
     * @param buffer status output buffer 
     * @param params a map of operation parameter names and their values (represented as Strings). 
     * Verify the semantics in each case.*/
    public void executeOperation(String operation, String subsystemName,
    							 StringBuffer buffer, HashMap params)
    {
        // Same routing as the seven-argument form but without IDs, DO ID or tag filter, so no
        // uniqueness check is needed.
        String prefix = null; 
        
        try 
        {
            prefix = getWildcardPrefix(subsystemName);
        }
        catch (Exception ex)
        {
            buffer.append(ex.getMessage());
            return;
        }
        
        if (prefix == null)
        {
            // no wildcard - invoke directly
            executeOperationInternal(null, subsystemName, null, operation, buffer, params);
        }
        else 
        {
            IDiagnosticsProvider[] providers = findRegisteredSystems(prefix,
            														 operation.equalsIgnoreCase("describe"), 
																	 null);
            executeOperationInternal(providers, operation, buffer, params);
        }
    }

    /**
     * Implementation of the {@link com.bradetec.sdf.IDiagnosticsManager#getRegistrationList() getRegistrationList()} 
     * interface method.</br></br>
     * @return A snapshot map of registered diagnostics providers<br><br>
     * <ul>
     *   <li>key - The diagnostics subsystem name(s)<li>
     *   <li>value - arrays of the subsystem instance IDs (empty for single instance subsystems)<li>
     * </ul>
     * 
     */
    public synchronized HashMap getRegistrationList()
    {
        // Builds a new map on each call; single-instance names map to a zero-length array, which
        // listAll uses to tell the two shapes apart. Holding the manager lock keeps the snapshot
        // consistent with concurrent register calls.
        HashMap result = new HashMap();
        
        Iterator names = m_subSystems.keySet().iterator();
        while (names.hasNext())
        {
            String name = (String)names.next();
            Object providers = m_subSystems.get(name);
            
            String[] targets = new String[0];
            if (providers instanceof HashMap)
            {
                HashMap providerMap = (HashMap)providers;
                ArrayList targetList = new ArrayList();

                Iterator targetsIt = providerMap.keySet().iterator();
                while (targetsIt.hasNext())
                {
                    targetList.add(targetsIt.next());
                }
                targets = new String[targetList.size()];
                targetList.toArray(targets);
            }
            
            result.put(name, targets);
        }
        return result;
    }

    /**
     * Implementation of the IDiagnosticsManager interface method: Runs the diagnostics instructions string
     * returning the status 
     * 
     * @param instructionsString the diagnostics instructions to be run
     * @return the status of processing the instructions string
     */
    public String executeDiagnosticsInstructions(String instructionsString)
    {
        // Runs on the caller's thread and returns the collected status text rather than writing
        // the status file.
        return processInstructionsString(instructionsString);
    }
    
    // ---------------- Privates --------------------
    

    /**
     * Lists the diagnostics objects in the subsystem.
     */
    private void listInstances(String sysName, String instanceID, 
    						   IDiagnosticsProvider provider, 
    						   StringBuffer statusBuffer)
    {
        String instName = generateFullName(null, sysName, instanceID);
        String[] doInstances = provider.getDOInstances();

        // A null or empty DO array produces the "does not contain" line instead of a header and
        // list.
        boolean hasDOs = doInstances != null && doInstances.length > 0;

        if (hasDOs)
        {
            statusBuffer.append(NEWLINE).append("Diagnostics objects of '" +
                                generateFullName(null, sysName, instanceID)).append("':").append(NEWLINE);
            for (int i=0; i < doInstances.length; i++)
            {
                statusBuffer.append("  ").append(doInstances[i]).append(NEWLINE);
            }
        }
        else
        {
            statusBuffer.append("'").append(
                generateFullName(null, sysName, instanceID)).
                append("' does not contain diagnostics object instances").append(NEWLINE);
        }
    }
    
    /**
     * Describes the subsystem to which name is pointing. Note: can be called from 
     * describe() or describeAll().
     * 
     * If no provider is given, the first registered instance of the subsystem is described.
     */
    private void describe(String subSysName, IDiagnosticsProvider subSystem, StringBuffer statusBuffer)
    {
        // A null provider is looked up with acceptFirstInstance=true, so a multi-instance name is
        // described through whichever instance its HashMap iterates first, not necessarily the
        // first registered.
        if (subSystem == null)
        {
            subSystem = findRegisteredSystem(subSysName, null, true);
        }    
        
        statusBuffer.append(NEWLINE).append(subSysName).append(": ").append(subSystem.describe()).append(NEWLINE);
        
        // Each operation's parameter map comes from describeParameters; an empty map prints "no
        // parameters", otherwise one indented line per parameter follows.
        String[] opNames = subSystem.getOperations();
        
        for (int i=0; i < opNames.length; i++)
        {
            statusBuffer.append("  operation '").append(opNames[i]);
             
            HashMap params = subSystem.describeParameters(opNames[i]);
            if (params.size() > 0)
            {
                statusBuffer.append("' parameters: ").append(NEWLINE);
            }
            else
            {
                statusBuffer.append("' no parameters ").append(NEWLINE);
            }
            
            Iterator paramNames = params.keySet().iterator();
            while (paramNames.hasNext())
            {
                String pname = (String)paramNames.next();
 
                statusBuffer.append("    '").append(pname).append("' ").
                append(params.get(pname)).append(NEWLINE);
            }
        } 
        
        // check tags 
        String[] tags = subSystem.getTags();
        // Tags are printed comma-joined, e.g. {"ssl","comm"} gives "Tags: ssl,comm".
        if (tags != null && tags.length > 0) 
        {
            String tagList = tagArrayToList(tags);
            statusBuffer.append("  Tags: ").append(tagList).append(NEWLINE);        }
        }            
    
        /**
         * One line per single-instance name and one per instance otherwise, e.g. a.b with IDs 1
         * and 2 prints "a.b subsystemID=1" and "a.b subsystemID=2"; order follows HashMap
         * iteration.
         */
        private synchronized void listAll(StringBuffer statusBuffer)
    {
        statusBuffer.append(NEWLINE).append(" * Registered subsystems:").append(NEWLINE).append(NEWLINE);
        
        HashMap providerMap = getRegistrationList();
        
        Iterator providers = providerMap.keySet().iterator();
        
        while (providers.hasNext())
        {
            String sysName = (String)providers.next();
            String[] targets = (String[])providerMap.get(sysName);
            if (targets.length == 0)
            {  // single instance
                statusBuffer.append(sysName).append(NEWLINE);;
            }
            else
            {
                for (int i=0; i < targets.length; i++)
                {
                    statusBuffer.append(sysName).append(" subsystemID=" +
                                        targets[i]).append(NEWLINE);

                }
            }
        }
    }
    
    /**
     * One describe block per registered name, using the first instance of multi-instance names;
     * holding the lock keeps the key iterator valid against concurrent register calls.
     */
    private synchronized void describeAll(StringBuffer statusBuffer)
    {
        Iterator names = m_subSystems.keySet().iterator();
        
        while (names.hasNext())
        {
            describe((String)names.next(), null, statusBuffer);
        }
    }

    /**
     * Appends the prebuilt help text plus one extra line break.
     */
    private synchronized void printHelp(StringBuffer statusBuffer)
    {
        statusBuffer.append(HELP_TEXT).append(NEWLINE);
    }

    /**
     * Executes an arbitrary operation in a diagnostics provider. Internal use only
     * 
     * 
     * @param provider the provider that implements the operation
     * @param doiID the diagnostics object instance ID
     * @param operation the operation that must be executed in this provider. 
     * @param parameters operation parameters
     * @param buffer the buffer where the execution summary should be appended
     */
    private void executeInProvider(IDiagnosticsProvider provider, 
                                   String doiID,
                                   String operation, 
                                   HashMap parameters,
                                   StringBuffer buffer)
    {            
        // Remembers the buffer length so a line break is added only when this call appended text
        // that does not already end in '\n'.
        int pos1 = 0;
        if (buffer != null)
        {
            pos1 = buffer.length();
        }
                    
        try 
        {
            // The four built-in operation names are matched case-insensitively and sent to
            // dedicated provider methods; any other name goes to the provider's generic
            // executeOperation.
            if (operation.equalsIgnoreCase("updateTraceLevel"))
            {
                provider.updateTraceLevel(doiID, parameters, buffer);
            }
            else if (operation.equalsIgnoreCase("showTraceLevel"))
            {
                provider.showTraceLevel(doiID, parameters, buffer);
            }
            else if (operation.equalsIgnoreCase("dumpState"))
            {
                provider.appendStateDump(doiID, parameters, buffer);
            }
            else if (operation.equalsIgnoreCase("test")) 
            {
                // test runs only when the enabling system property was true at construction time;
                // otherwise a notice is appended instead.
                if (m_enableTests)
                {
                    provider.test(parameters, buffer);
                }
                else
                {
                    buffer.append("The '" + "SonicDiagnosticsEnableTests" + "' system property must be set " +
                                  "to 'true' to enable the execution of test() methods - ignored");
                }
            }
            else 
            {
                provider.executeOperation(doiID, operation, parameters, buffer);
            }

            // Example: buffer length 40 before, the provider appends "ok" → pos2 is 42 and the
            // last char is 'k', so a line break is added; if nothing was appended pos2 equals pos1
            // and nothing is added.
            int pos2 = 0;
            if (buffer != null)
            {
                pos2 = buffer.length();
            }

            // make sure the response fills the lines
            if (pos2 > pos1 && buffer.charAt(pos2-1) != '\n')
            {
                buffer.append(NEWLINE);
            }
        }
        catch (Throwable e)
        {
            // Any Throwable from the provider, Errors included, becomes one status message without
            // a trailing line break, so one failing provider does not stop the others in a
            // wildcard run.
            buffer.append("Execution of '" + operation + "' in '" + provider.getSubsystemName() +
                          "' caused: " + e);
        }
    }  
    
    /**
     * Internal use only
     * 
     * Finds the requested subsystem. 
     */
    private synchronized IDiagnosticsProvider findRegisteredSystem(String sysName, 
                                                                   String instanceID, 
                                                                   boolean acceptFirstInstance)
    {
        // Returns null for an unknown name or unknown instance ID. For a multi-instance name with
        // null ID it returns the first iterated instance when allowed, null if that map is empty,
        // and otherwise throws DiagnosticsException, which executeOperationInternal turns into a
        // status message.
        Object obj = m_subSystems.get(sysName);
        
        if (obj == null)
        {
            return null;
        }
        if (obj instanceof HashMap)
        {
            if (instanceID == null)
            {
                if (acceptFirstInstance)
                {
                    Iterator it = ((HashMap)obj).keySet().iterator();
                    if (it.hasNext())
                    {
                        String firstID = (String)it.next();
                        return (IDiagnosticsProvider)((HashMap)obj).get(firstID);
                    }
                    return null;
                }
                
                throw new DiagnosticsException("*** Cannot find subsystem " + sysName +
                                                " instance ID is null");
            }
            return (IDiagnosticsProvider)((HashMap)obj).get(instanceID);
        }
        // For a single-instance name the requested instance ID plays no part: the stored provider
        // is returned.
        return (IDiagnosticsProvider)obj;    
    }    
    
    /**
     * Internal use only
     * 
     * Finds all requested subsystem matching the partial sysName
     */
    private synchronized IDiagnosticsProvider[] findRegisteredSystems(String sysNamePrefix, 
                                                                      boolean getFirst,
                                                                      String[] tags)
    {
        // Collects providers whose name starts with the prefix; the empty prefix produced for "*"
        // matches every name.
        String name;
        Object obj;
        HashMap instances;
        Object instanceID;
        
        ArrayList systems = new ArrayList(); 
        
        Iterator iterator = m_subSystems.keySet().iterator();
        
        while (iterator.hasNext())
        {
            name = (String)iterator.next();
            
            if (!name.startsWith(sysNamePrefix))
            {
                continue;
            }
         
            obj = m_subSystems.get(name);            
            
            if (obj instanceof HashMap)
            {
                instances = (HashMap)obj;
                
                Iterator iterator2 = instances.keySet().iterator();
            
                while (iterator2.hasNext())
                {
                    instanceID = (Object)iterator2.next();
                    systems.add(instances.get(instanceID));
                    // With getFirst only one instance per multi-instance name is taken, the one
                    // its HashMap yields first.
                    if (getFirst)
                    {
                        break;
                    }
                }
            }
            else
            {    // single instance
                systems.add(obj);
            }            
        }        

        // if tags are specified, keep only systems that have at least
        // one of the specified tags
        if (tags != null && tags.length > 0)
        {
            // Walks backwards so removing index i does not shift entries still to be checked.
            for (int i=systems.size() - 1; i >= 0; i--)
            {
                String[] sysTags = ((IDiagnosticsProvider)systems.get(i)).getTags();
                
                if (!tagFilter(sysTags, tags))
                {
                    systems.remove(i);
                }
            }
        }
        
        // Presized array so toArray fills it and the result is typed as IDiagnosticsProvider[].
        IDiagnosticsProvider[] retarr = new IDiagnosticsProvider[systems.size()];
        
        retarr = (IDiagnosticsProvider[])systems.toArray(retarr);
        
        return retarr;
    } 
    
    /**
     * Returns the subsystem name prefix preceding a trailing ".*", an empty string for "*",
     * or null if the name contains no wild card
     * 
     * @param sysName the subsystem name
     * @return the prefix, or null if there is no wild card
     */
    private static String getWildcardPrefix(String sysName)
    {
        // Examples: "a.b" → null (no wildcard), "*" → "", "a.b.*" → "a.b", "a.*.b" throws because
        // '*' is not last, "ab*" throws because the character before it is not '.'; ".*" passes
        // both checks and yields "".
        int pos = sysName.indexOf("*");
        
        if (pos == -1)
        {
            return null;
        }
        
        // This check must precede the charAt(pos-1) test: for "*" pos is 0 and pos-1 would be out
        // of range; "*x" is rejected by the next check before charAt runs.
        if (sysName.length() == 1 && pos == 0)
        {
            return "";
        }
        
        if (pos != sysName.length() - 1) 
        {
            throw new DiagnosticsException("Wildcard format is: " +
                                    "'a.b.c.*' or '*' - the '*' chracter must be the only or last component");  
        }
        if (sysName.charAt(pos-1) != '.')
        {
            throw new DiagnosticsException("Wildcard format is: " +
                                    "'a.b.c.*' or '*' - the '*' chracter must be the only or last component");  
        }
        
        return sysName.substring(0, pos-1);
    }
    
    /**
     * Returns true if no tags are specified or if at least one tag from sysTags exists in tags
     * 
     * @param sysTags
     * @param tags
     * @return
     */
    private static boolean tagFilter(String[] sysTags, String[] tags)
    {
        // Case-insensitive match of any requested tag against any provider tag: requested {"SSL"}
        // passes a provider tagged {"ssl","comm"}, while a provider with no tags never passes a
        // non-empty filter.
        if (tags == null || tags.length == 0)
        {
            return true;
        }

        if (sysTags == null || sysTags.length == 0)
        {
            return false;
        }
        
        for (int sfilt=0; sfilt < tags.length; sfilt++)
        {
            for (int i=0; i < sysTags.length; i++)
            {
                if (tags[sfilt].equalsIgnoreCase(sysTags[i]))
                {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Parse a comma separated list of tags
     * 
     * @param tagList
     * @return
     */
    private static String[] tagListToArray(String tagList) 
    {
        // Null or empty input gives null, meaning no filter. StringTokenizer skips empty tokens,
        // so "a,,b" gives {"a","b"} and "," gives a zero-length array, which tagFilter also treats
        // as no filter; tokens are kept as written, spaces included.
        if (tagList == null || tagList.length() == 0)
        {
            return null;
        }
        
        ArrayList tagsList = new ArrayList();
        
        StringTokenizer st = new StringTokenizer(tagList, ",");
        while (st.hasMoreElements())
        {
            String tag = st.nextToken();
            if (tag.length() > 0)
            {
                tagsList.add(tag);
            }
        }
        
        String[] result = new String[tagsList.size()];
        
        tagsList.toArray(result);
        
        return result;
    }
    /**
     * Create a comma separated list of tags
     * 
     * @param tags
     * @return
     */
    private static String tagArrayToList(String[] tags) 
    {
        // Joins with commas and no trailing comma: {"ssl","comm"} → "ssl,comm". Expects a non-null
        // array; describe checks before calling.
        StringBuffer sb = new StringBuffer();
        
        for (int i=0; i < tags.length; i++)
        {
            sb.append(tags[i]);
            if (i+1 < tags.length)
            {
                sb.append(",");
            }
        }
        return sb.toString();
    }
    
    
    /**
     * Appends a "- name -" banner before each provider's output and resolves each one again by its
     * name and own ID, so every instance of a multi-instance name is addressed separately; no DO
     * ID is passed on a wildcard run.
     */
    private void executeOperationInternal(IDiagnosticsProvider[] providers, 
                                           String operation, 
                                           StringBuffer statusBuffer, 
                                           HashMap params)
    {
        for (int i=0; i < providers.length; i++)
        {
            statusBuffer.append(NEWLINE).append("    - ").append(
                    providers[i].getSubsystemName()).append(" -").append(NEWLINE);
            
            executeOperationInternal(null,  
                                     providers[i].getSubsystemName(), 
                                     providers[i].getSubsystemID(), 
                                     operation, 
                                     statusBuffer, 
                                     params);
        }
    }
    
    /**
     * Executes the requested operation in the specified subsystem
     * @param doiID the diagnostics object instance ID
     * @param subsystemName the name of the subsystem whose operation should be executed
     * @param subsystemID the subsystem instance ID
     * @param operation the operation to perform
     * @param statusBuffer the buffer where the execution summary should be appended
     * @param params operation parameters
     */
    private void executeOperationInternal(String doiID,
                                          String subsystemName, 
                                          String subsystemID,
                                          String operation,
                                          StringBuffer statusBuffer,
                                          HashMap    params)
    {
        // The operation name picks the branch: describe also allows the first-instance fallback in
        // the lookup; describe and listDiagnosticsInstances are answered here, everything else
        // goes to executeInProvider.
        boolean getFirst = operation.equalsIgnoreCase("describe");
        boolean listDOs  = operation.equalsIgnoreCase("listDiagnosticsInstances");
        boolean updateTraceLevel = operation.equalsIgnoreCase("updateTraceLevel");
        IDiagnosticsProvider provider;
        
        try
        {
            provider = findRegisteredSystem(subsystemName, subsystemID, getFirst);
        }
        catch (Exception ex)
        {
            statusBuffer.append(ex.getMessage());
            return;
        }
        
        // Unregistered target: the message is appended without a trailing line break, and only
        // updateTraceLevel is queued for later.
        if (provider == null)
        {
            String fullName = generateFullName(null, subsystemName, subsystemID);
            statusBuffer.append("*** Subsystem '" + fullName + "' is not registered");
            
            // if this is updateTraceLevel, cache it when the target is registered
            if (updateTraceLevel)
            {
                statusBuffer.append(NEWLINE + " The trace level will be updated when '" + 
                                    fullName + "' registers");
                // Queued under the same full-name key register builds; the doiID is kept in the
                // request, not the key, so requests for different DOs of one subsystem share one
                // list, and the params map is stored by reference.
                ArrayList reqs = (ArrayList)m_delayedTraceRequests.get(fullName);
                if (reqs == null)
                {
                    reqs = new ArrayList();
                    m_delayedTraceRequests.put(fullName, reqs);
                }
                reqs.add(new DelayedRequest(doiID, subsystemName, subsystemID, operation, params));
            }
        }
        else if (listDOs)
        {
            listInstances(subsystemName, subsystemID, provider, statusBuffer);
        }
        else if (getFirst)
        {
            describe(subsystemName, provider, statusBuffer);
        }
        else
        {
            executeInProvider(provider, doiID, operation, params, statusBuffer);
        }
    } 
    
    /**
     * Joins name, instance ID and DO ID with dots, skipping null parts: ("d","a.b","i") →
     * "a.b.i.d", (null,"a.b",null) → "a.b".
     */
    private static String generateFullName(String doiID, String sysname, String instanceID)
    {
        StringBuffer sb = new StringBuffer();  
        sb.append(sysname);
        if (instanceID != null)
        {
            sb.append(".").append(instanceID);
        }
        if (doiID != null)
        {
            sb.append(".").append(doiID);
        }  
        return sb.toString();
    }
    
    /**
     * Sleep for seconds
     * 
     * @param seconds
     */
    private static void doSleep(int seconds)
    {
	    // Converts seconds to milliseconds in int arithmetic; an interruption or any other
	    // exception ends the sleep early without notice.
	    try
	    {
	        Thread.sleep(seconds * 1000);
	    }
	    catch (Exception ex)
	    {
	        // do nothing
	    }
    }
   
    /**
     * The framework's own instructions run first into an in-memory log, so a setup line that
     * changes statusFilePath takes effect before the status file is opened below.
     */
    private void processInstructionsFile(File instructionsFile)
    {
        PrintWriter out = null;
        try
        {
            ArrayList opInstructions = InstructionsFileParser.parse(instructionsFile);

            StringBuffer diagsInstLog = new StringBuffer();
            
            ArrayList diagsInstructions = extractInstructions(opInstructions, true);
            ArrayList nonDiagsInstructions = extractInstructions(opInstructions, false);
            
            processInstructions(diagsInstructions, null, diagsInstLog);
            
            //log that file procession started
            String ts = RolloverLogger.formatTime(System.currentTimeMillis());
            
            logDiagnosticsFromFileProcessingMessage(ts, instructionsFile);
            
            // Append mode with autoflush on println, so each run adds to earlier output; the file
            // is opened afresh on every run, so a changed status path is used at once.
            out = new PrintWriter(new BufferedWriter(new FileWriter(m_diagnosticsSys.getOutFile(), true)), true);
            StringBuffer header = new StringBuffer();
            header.append("    --- ").append(ts).append(" Executing instruction file '");
            header.append(instructionsFile.getAbsolutePath()).append("' ---");
            out.println(header);
            String logStr = diagsInstLog.toString();
            if (logStr != null && logStr.length() > 0)
            {
                out.print(logStr);
            }
            out.flush();
            
            // Other instructions write straight to the file, one flushed block per instruction, so
            // output of finished instructions is already on disk if a later one hangs.
            processInstructions(nonDiagsInstructions,  out, null);
            
            // Malformed lines are counted too because they sit in the second list, so this text
            // appears only when the parser returned no instructions at all.
            if (nonDiagsInstructions.size() + diagsInstructions.size() == 0)
            {
                out.println(NO_INSTRUCTIONS_TEXT);
                out.flush();
            }
        }
        catch (Exception ex)
        {
            // Any failure here, whether parsing, I/O or a thrown DiagnosticsException, goes to the
            // console with its stack trace, and the instructions after it in this run are skipped.
            UnblockingPrintln("Failed to process the '" + instructionsFile.getAbsolutePath() + 
            					"' instructions file. Caused by...");
            UnblockingPrintln(getThrowableStack(ex));
        }
        finally
        {
            // Runs after success and failure alike; an error while closing is ignored.
            if (out != null)
            {
                try { out.close();} catch (Exception ex) {}
            }            
        }
    }

    /**
     * Reads the first line of the shutdown file as a long caller ID and an optional second line as
     * a force flag. Any read or parse failure leaves the ID at 0, in which case nothing happens
     * and the file stays in place, so it is read again on the next poll.
     */
    private void startShutdown(IShutdown shutdownInterface)
    {
        // a shutdown is only processed when a non-zero ID is read from the file
        long id = 0;  
        boolean forceShutdown = false;

        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(m_shutdownFile)));
            String idStr = reader.readLine();
            id = new Long(idStr.trim()).longValue();

            // check if a second row is set - indicates to call halt
            try
            {
                String forceIt = reader.readLine();
                // Boolean parsing yields true only for "true" in any letter case; a missing line
                // makes trim throw and leaves the flag false.
                forceShutdown = new Boolean(forceIt.trim()).booleanValue();
            }
            catch (Exception ex)
            {
                // The second line does not exist - don't force shutdown
            }
        }
        catch (Exception ex)
        {
            // the ID is not set - shutdown will be dropped (id = 0)
        }
        finally
        {
            try {
                if(reader != null) reader.close();
            }
            catch (Exception ex)
            {
                // do not know what to do if the file cannot be closed             
            }
        }

        final long callerID = id;

        // The file is deleted first so the next poll does not trigger a second shutdown with the
        // same ID.
        if (callerID != 0)
        {
            m_shutdownFile.delete();
            String forceFlagLog = "";
            if (forceShutdown)
            {
                forceFlagLog = " - the forced flag is on - calling Runtime.getRuntime().halt(0)";
            }
            
            UnblockingPrintln("Detected file \"" + m_shutdownFile.getAbsolutePath() + "\" with ID " + callerID + 
                              forceFlagLog);

            // forcedShutdown returns normally when the IDs don't match, and the callback thread
            // below then still starts.
            if (forceShutdown)
            {
                forcedShutdown(callerID);
            }

            // The callback runs on its own daemon thread so the poller keeps ticking while the
            // shutdown proceeds.
            Thread shutdownTh = new Thread("com.bradetec.sdf.impl.DiagnosticsManager shutdown Thread")
            {
                public void run()
                {
                    if(shutdownInterface != null)
                    {
                        shutdownInterface.shutdownCallback(callerID);
                    }
                }
            };
            shutdownTh.setDaemon(true);
            shutdownTh.start();
        }
    }

    private void forcedShutdown(long callerID)
    {
        // Compares the caller ID with the first line of the start_timestamp file in the working
        // directory; only a readable, non-zero, equal value halts the JVM with status 0, which
        // skips shutdown hooks. Example: both files hold 12345 → halt; start file missing →
        // startID stays 0 → return.
        long startID = 0;

        // read the startID from the file
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File("start_timestamp"))));
            String idStr = reader.readLine();
            startID = new Long(idStr.trim()).longValue();
        }
        catch (Exception e)
        {
            // couldn't read the file. Startup id will stay 0

        }
        finally{
            try {
                if(reader != null) reader.close();
            } catch (Exception e2)
            {
            }
        }

        // halt only if the start ID is valid and matches the caller ID
        if(startID != 0 && callerID == startID)
        {
            Runtime.getRuntime().halt(0);
        }
    }

    /**
     * One console line naming the instructions file and the status file being written.
     */
    private void logDiagnosticsFromFileProcessingMessage(String ts, File instructionsFile)
    {
        StringBuffer info = new StringBuffer();
        info.append('[').append(ts).append("] (info) ");
        info.append("Executing diagnostics instructions from '").append(instructionsFile.getAbsolutePath()).append("'; ");
        info.append("status output is written to '").append(m_diagnosticsSys.getOutFile().getAbsolutePath()).append('\'');
        UnblockingPrintln(info.toString());
    }

    /**
     * Same two-phase order as the file path, but everything gathers in one buffer:
     * framework-instruction output first, then the header line, then warnings about setup keys,
     * then the other instructions' output.
     */
    private String processInstructionsString(String instructionsString)
    {
        StringBuffer diagsInstLog = new StringBuffer();
        // Parse errors and thrown exceptions become a final line of the returned text instead of
        // console output, and returning from finally means the text gathered so far always comes
        // back and no exception propagates.
        try
        {
            ArrayList opInstructions = InstructionsFileParser.parse(instructionsString);
            
            ArrayList diagsInstructions = extractInstructions(opInstructions, true);
            ArrayList nonDiagsInstructions = extractInstructions(opInstructions, false);
            
            processInstructions(diagsInstructions, null, diagsInstLog);
            
            //log that file procession started
            String ts = RolloverLogger.formatTime(System.currentTimeMillis());
            
            logRemoteDiagnosticsProcessingMessage(ts, opInstructions);
            // The header follows the framework instructions' output rather than preceding it,
            // because those ran first.
            diagsInstLog.append("    --- ").append(ts);
            diagsInstLog.append(" Executing remote diagnostics instructions ---").append(NEWLINE);
            warnAboutNoops(diagsInstructions, diagsInstLog);
            processInstructions(nonDiagsInstructions, null, diagsInstLog);
            
            // Malformed lines count as instructions here too, so this text appears only for an
            // input that parsed into nothing.
            if (nonDiagsInstructions.size() + diagsInstructions.size() == 0)
            {
                //log to the status file if there were no instructions
                diagsInstLog.append(NO_INSTRUCTIONS_TEXT + NEWLINE);
            }
        }
        catch (Exception ex)
        {
            //log to the status file the parsing exception
            diagsInstLog.append("Failed to process remote diagnostics instructions. Caused by: ").append(ex.toString()).append(NEWLINE);
        }
        finally
        {
            // the status collected so far is always returned
            return diagsInstLog.toString();
        }
    }    
    
    /**
     * Echoes the instruction lines to the console: the empty-list text, a single trimmed line
     * inline, or each line indented on its own line.
     */
    private void logRemoteDiagnosticsProcessingMessage(String ts, ArrayList<InstructionsFileParser.Instruction> instructions)
    {
        StringBuffer info = new StringBuffer();
        info.append('[').append(ts).append("] (info) ");
        info.append("Executing remote diagnostics instructions: ");
        if(instructions.isEmpty())
        {
            info.append(NO_INSTRUCTIONS_TEXT);
        }
        else if(instructions.size() == 1)
        {
            info.append(instructions.get(0).getInstructionLine().trim());
        }
        else
        {
            for(InstructionsFileParser.Instruction instruction : instructions)
            {
                info.append(NEWLINE).append("  ");
                info.append(instruction.getInstructionLine().trim());
            }
        }
        UnblockingPrintln(info.toString());
    }
    
    /**
     * Adds one warning per setup instruction carrying processInstructionsFileCount or
     * statusFilePath; the name match here is case-sensitive.
     */
    private void warnAboutNoops(ArrayList<InstructionsFileParser.Instruction> instructions, StringBuffer diagsInstLog)
    {
        for(InstructionsFileParser.Instruction instruction : instructions)
        {
            String instructionName = instruction.getInstructionName();
            // the only no-op command for now
            if(instructionName.equals("setup"))
            {
                HashMap params = instruction.getParameters();
                if(params != null)
                {
                    if(params.containsKey("processInstructionsFileCount"))
                    {
                        diagsInstLog.append("*** '").append("processInstructionsFileCount");
                        diagsInstLog.append("' is ignored in remote diagnostics").append(NEWLINE);
                    }
                    if(params.containsKey("statusFilePath"))
                    {
                        diagsInstLog.append("*** '").append("statusFilePath");
                        diagsInstLog.append("' is ignored in remote diagnostics").append(NEWLINE);
                    }
                }
            }
        }
    }    
    
    /**
     * Splits by target: diags=true keeps well-formed lines addressed exactly to the framework
     * subsystem; diags=false keeps the other well-formed lines plus every malformed line, so
     * malformed lines surface once, in the second pass.
     */
    private ArrayList<InstructionsFileParser.Instruction> extractInstructions(
                                                                              ArrayList<InstructionsFileParser.Instruction> opInstructions,
                                                                              boolean diags)
    {
        ArrayList<InstructionsFileParser.Instruction> diagsInstructions = new ArrayList<InstructionsFileParser.Instruction>();
        for (InstructionsFileParser.Instruction instruction : opInstructions)
        {
            if(!instruction.isSyntaxOK())
            {
                if(!diags)
                {
                    diagsInstructions.add(instruction);
                }
                continue;
            }
            // Exact, case-sensitive comparison of the subsystem name.
            boolean isDiagInst = instruction.getSubsystemName().equals("sonic.diagnostics");
            
            if((diags && isDiagInst) || (!diags && !isDiagInst))
            {
                diagsInstructions.add(instruction);
            }
        }
        return diagsInstructions;        
    }
    
    /**
     * Reports or skips malformed lines and runs every well-formed one through executeOperation, in
     * list order.
     */
    private void processInstructions(ArrayList<InstructionsFileParser.Instruction> opInstructions,
                                      PrintWriter out,
                                      StringBuffer logBuffer)
    throws Exception
    {
        String opName, subSystemName, instanceId, doiID;
        HashMap params;
        for (InstructionsFileParser.Instruction instruction : opInstructions)
        {
            if(instruction.isSyntaxOK())
            {
                opName = instruction.getInstructionName();
                subSystemName = instruction.getSubsystemName();
                params = instruction.getParameters();

                instanceId = null;
                doiID = null;
                // subsystemID, doiID and filterTags are routing keys; removing them from the map
                // means providers receive only their own operation parameters.
                String[] tags = null;

                if (params != null)
                {
                    instanceId = (String)params.remove("subsystemID");
                    doiID = (String)params.remove("doiID");
                    tags = tagListToArray((String)params.remove("filterTags"));
                }

                // With a log buffer every instruction appends to it; without one each instruction
                // gets a fresh buffer that is printed and flushed to the writer. Each caller in
                // this class passes exactly one of the two.
                StringBuffer targetBuf = logBuffer != null ? logBuffer : new StringBuffer();

                appendExecStatement(opName, doiID, subSystemName, instanceId, targetBuf);
                this.executeOperation(opName, subSystemName, tags, instanceId, doiID, targetBuf, params);
                targetBuf.append(NEWLINE + NEWLINE);
                if(out != null)
                {
                    out.print(targetBuf);
                    out.flush();
                }
            }
            else
            {
                // Malformed lines are written only when a writer is given; with just a log buffer
                // they add nothing.
                if(out != null)
                {
                    out.println("*** Invalid syntax: " + instruction.getInstructionLine() + NEWLINE);
                }
            }
        }        
    }
    
    /**
     * Produces e.g. " - Executing dumpState in a.b.i1" followed by a line break.
     */
    private static void appendExecStatement(String opName, String doiID,
            String subSystemName, String instanceId, StringBuffer targetBuf)
    {
        targetBuf.append(" - Executing ").append(opName).append(" in ").
            append(generateFullName(doiID, subSystemName, instanceId)).
            append(NEWLINE);
    }
    
    /**
     * Returned rather than thrown, so the caller decides where it is raised.
     */
    private DiagnosticsException getUniquenessException(String subsystemName)
    {
        return new DiagnosticsException("A wild card is specified in the following subsystem '" + 
                                 subsystemName + "'; that requires that no " + "doiID" + 
                                 " parameter and no " + "subsystemID" + " parameter are specified");
    }

    /**
     * Prints from a short-lived daemon thread and then sleeps one second regardless, so the caller
     * waits about a second per message but no longer, even if standard output blocks.
     */
    private void UnblockingPrintln(final String text)
    {
        Thread exampleTh = new Thread() {
            public void run()
            {
                System.out.println(text);
            }
        };
        exampleTh.setDaemon(true);
        exampleTh.start();

        try
        {
            Thread.sleep(1000);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Closing the writer flushes it into the byte array before the text is read; bytes are decoded
     * with the platform default charset.
     */
    private String getThrowableStack(Throwable th)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter out = new PrintWriter(baos);
        th.printStackTrace(out);
        out.close();
        return baos.toString();
    }

    /**
     * An updateTraceLevel request held until its target registers; an inner class because replay
     * uses the enclosing manager's executeInProvider.
     */
    class DelayedRequest {
        private String m_doiID;
        private String m_systemName;
        private String m_subsystemID;
        private String m_operation;
        private HashMap m_parameters;
        
        DelayedRequest(String doiID, String systemName, String subsystemID, String operation, 
                       HashMap parameters)
        {
            m_doiID=doiID;
            m_systemName=systemName;
            m_subsystemID=subsystemID;
            m_operation = operation;
            m_parameters = parameters;
        }
        
        /**
         * Replay output goes to a throwaway buffer; executeInProvider already turns provider
         * failures into buffer text, and this wrap turns any remaining exception into a
         * DiagnosticsException for register's caller.
         */
        void executeDelayedInProvider(IDiagnosticsProvider provider)
        { 
            try
            {
                StringBuffer sb = new StringBuffer();
                
                executeInProvider(provider, m_doiID, m_operation, m_parameters, sb);
            }
            catch (Exception ex)
            {
                throw new DiagnosticsException("Failed to execute " + m_operation + " in " +
                                               m_systemName + ": " + ex.toString() );
            }
        }
    }
    
    /**
     * The diagnostics framework's own subsystem: handles setup and lists, describes
     * and explains the registered subsystems
     */
    class DiagnosticsSubsystem extends AbstractDiagnosticsProvider
    {   
        /**
         * Calls init so the status file and count are set before the subsystem is registered.
         */
        DiagnosticsSubsystem(String subsystemName)
        {
            super(subsystemName);
            init();
        }
        
        /**
         * Resets to the defaults: status file next to the instructions file, one execution. The
         * poller calls this before every changed-file run.
         */
        void init()
        {
            m_statusFile = statusFileFromInstructionsFile();
            m_numExecutions = 1;
        }
                    
        File getOutFile()
        {
            return m_statusFile;
        }

        int getNumExecutions()
        {
            return m_numExecutions;
        }
        
        /**
         * Stores the context in the inherited field; register runs after construction, so the
         * context cannot be passed to the constructor.
         */
        void setContext(IDiagnosticsContext diagnosticsContext)
        {
            m_diagnosticsContext = diagnosticsContext;
        }
        
        
        /**
         * Handles the operations that this subsystem supports
         * @param doiID the diagnostics object instance ID
         * @param operation the operation to perform
         * @param params operation parameters
         * @param buffer the buffer where the execution summary should be appended
         */
        public void executeOperation(String doiID,
                           String operation,
                           HashMap params,
                           StringBuffer buffer)
        {
            // setup, describeAll, listAll and help are matched case-insensitively; dumpState
            // reaches appendStateDump through executeInProvider, and any other name gets a "not
            // implemented" line.
            if (operation.equalsIgnoreCase("setup"))
            {
                setup(params, buffer);
            }
            else if (operation.equalsIgnoreCase("describeAll"))
            {
                describeAll(buffer);
            }
            else if (operation.equalsIgnoreCase("listAll"))
            {
                listAll(buffer);
            }
            else if (operation.equalsIgnoreCase("help"))
            {
                printHelp(buffer);
            }
            else
            {
                buffer.append(operation).append(" not implemented").append(NEWLINE);
            }
        }
        
        /**
         * Returns a description of the sub system by returning the following string: <br><br>
         * 
         * Provides setup and shows the state of the diagnostics system<br><br>
         * 
         * The various system properties that can be used to control the diagnostics framework
         * with their default values.<br><br>
         * 
         * @return the string to be returned. */
        public String describe()
        {
            return DESCRIPTION_TEXT;
        } 

        public String[] getOperations()
        {
            return OPERATIONS;
        }

        
        /**
         * Returns a map of parameter names and their descriptions 
         * @param operation name of operation 
         * @return HashMap where key represents a param name and value represents a param description
         */
        public HashMap describeParameters(String operation)
        {
            // Returns the shared static map itself, so a caller that changes it changes it for
            // every later describe.
            return (HashMap)PARAM_DESCRIPTOR.get(operation);
        }        


        /**
         * Appends the registered subsystems and their descriptions to the status buffer
         */ 
        public void appendStateDump(String doiID, HashMap params, StringBuffer statusBuffer)
        {
            // A state dump is the listAll output followed by describeAll's blocks.
            listAll(statusBuffer);
            statusBuffer.append(NEWLINE).append(" * Diagnostics subsystem descriptions").append(NEWLINE);
            describeAll(statusBuffer);
        }

        // ---------------- Privates --------------------

        private void setup(HashMap parameters, StringBuffer statusBuffer)
        {
            // Each key is optional and an absent key keeps the current value. statusFilePath is
            // applied before the count is parsed, so a non-numeric count still leaves the new path
            // in place and skips the summary lines; executeInProvider turns that exception into a
            // status line.
            String newValue;
            
            // statusFilePath
            newValue = (String)parameters.get("statusFilePath");
            if (newValue != null)
            {
                m_statusFile = new File(newValue);
            }
            
            // processInstructionsFileCount
            newValue = (String)parameters.get("processInstructionsFileCount");
            if (newValue != null)
            {
                m_numExecutions = new Integer(newValue);
            }
      
            // Always reports both current values, changed or not.
            statusBuffer.append("statusFilePath").append(" is set to ").append(
                m_statusFile.getAbsolutePath()).append(NEWLINE);
            statusBuffer.append("processInstructionsFileCount").append(" is set to ").append(
                (new Integer(m_numExecutions)).toString()).append(NEWLINE);
        }
        
        private File statusFileFromInstructionsFile()
        {
            // Making the path absolute first gives getParent a directory even for a bare name such
            // as the default, so the status file lands next to the instructions file.
            File instFile = new File(m_instructionsFile.getAbsolutePath()); 
            String dir = instFile.getParent();
            return new File(dir, "SonicDiagnostics.status");
        }
        
        /**
         * Current status file and repeat count; reset by init, changed by setup, read by the
         * poller.
         */
        private File m_statusFile;
        private int m_numExecutions;
    }

    /**
     * Test provider tagged "comm" that reports four fixed DO names for listDiagnosticsInstances.
     */
    static class TestSubsystem extends AbstractDiagnosticsProvider
    {   
        
        TestSubsystem(String subsystemName)
        {
            super(subsystemName);
        }   
        
        /**
         * Prints the request to standard output and appends nothing to the status buffer.
         */
        public void updateTraceLevel(String doiID, HashMap params, StringBuffer statusBuffer)
        {
            System.out.println("updateTraceLevel doiID " + doiID + " param " + params);
        }
        
        public String describe()
        {
            return "Tests single instance diagnostics providers";
        }
        
        public String[] getTags()
        {
            return new String[] {"comm"};
        }

        public String[] getDOInstances()
        {
            return new String[] {"listener-tcp://2370", "listener-tcp://2371", "sender-tcp://2370", "sender-tcp://2371",};
        }
        
        public void test(HashMap params, StringBuffer statusBuffer)
        {
            // Echoes the parameter map into the buffer, so params must be non-null here.
            statusBuffer.append(m_subsystemName).append(" tested").append(params.toString());
        }
    }
    
    /**
     * Setting the inherited m_subsystemID makes register file it under the instance map; tagged
     * "ssl" and "comm", so a filterTags of either selects it.
     */
    static class TestMultiInstSubsystem extends AbstractDiagnosticsProvider
    {   
        
        TestMultiInstSubsystem(String subsystemName, String instanceID)
        {
            super(subsystemName);
            m_subsystemID = instanceID;
        }   
        
        public String describe()
        {
            return "Tests single instance diagnostics providers";
        }
        
        public String[] getTags()
        {
            return new String[] {"ssl", "comm"};
        }
        
        public void test(HashMap params, StringBuffer statusBuffer)
        {
            statusBuffer.append(m_subsystemName).append(" tested").append(params.toString());
        }
    }
    
    static class TestMFComponent extends AbstractMFComponentTracing
    {   
        /**
         * The field initializer runs after the super constructor, so the mask is read once the
         * base class is set up; updateTraceLevel refreshes it after the base class applies the
         * change.
         */
        Integer m_traceLevel=getCurrentMask();
        
        TestMFComponent(String subsystemName, String subsystemID)
        {
            super (subsystemName,subsystemID);
        }   
        
        public void updateTraceLevel(String doiID, HashMap params, StringBuffer statusBuffer)
        {
            super.updateTraceLevel(doiID, params, statusBuffer);

            m_traceLevel=getCurrentMask();
            
            System.out.println("The current mask is " + m_traceLevel);
        }
    }
    
    static class TestShutdown implements IShutdown
    {

        /**
         * Prints the caller ID it receives; an IShutdown for testing.
         */
        public void shutdownCallback(long callerId)
        {
             System.out.println("Shudown called with ID " + callerId);

        }
        
    }
}
