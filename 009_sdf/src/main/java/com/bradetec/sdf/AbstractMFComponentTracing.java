/*
 * Turns operator commands into a bitmask trace level for one subsystem. The constructor parses a
 * comma separated list of value=name pairs into a name-to-integer map. updateTraceLevel then sets
 * the current mask either from a comma list of those names or from a plain integer.
 * getCurrentMaskNames maps the mask back to every name whose bits overlap it. Subclasses read the
 * mask through getCurrentMask, and the operation table built per instance here (describe,
 * updateTraceLevel, showTraceLevel) is what getOperations and describeParameters report.
 */
package com.bradetec.sdf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public abstract class AbstractMFComponentTracing
	extends AbstractDiagnosticsProvider
	{
	// allows for the configuration of multi-faceted tracing 

	private static final String NO_TRACING_TEXT = "no tracing";


	/**
	 * Per-instance operation list and parameter descriptors, returned by the overridden
	 * getOperations and describeParameters in place of the base class tables.
	 */
	private String[] OPERATIONS;
	private HashMap DESCRIBE_PARAM_DESCIPTOR;
	private HashMap UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR;
	private HashMap SHOW_TRACE_LEVEL_PARAM_DESCIPTOR;
	private HashMap PARAM_DESCRIPTOR;

	/**
	 * Maps each mask name, with spaces turned into underscores, to its integer value;
	 * setMaskNamesMap always assigns it, so it is never null after construction.
	 */
	private HashMap m_nameToIntMap;
	/**
	 * Shaped like "1=verbose,4=operation_invoked"; empty when no pairs were given.
	 */
	private String m_maskNameStringMap;			// display of the integer to mask name mapping
	/**
	 * Starts at 0, which matches no name, so the level first reads as "no tracing".
	 */
	private Integer m_currentMask;
	private String m_diagSubsysName;

		// if maskNamesAndValues is null no mask names are defined
	public AbstractMFComponentTracing(String registeredName, String maskNamesAndValues )
		{
		super(registeredName);

		m_diagSubsysName = registeredName;

		//setup the mask name mapping
		setMaskNamesMap(maskNamesAndValues);
		m_currentMask = new Integer(0);

		// set up the operatins offered
		DESCRIBE_PARAM_DESCIPTOR 				= new HashMap();
		UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR = new HashMap();
 		SHOW_TRACE_LEVEL_PARAM_DESCIPTOR 				= new HashMap();
		PARAM_DESCRIPTOR = new HashMap();

		UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR.put("integerTraceLevel", "An integer mask. See the stringTraceLevel parameter for the optional values" );
		// setMaskNamesMap must have run first, because the mask name display string is embedded in
		// this description.
		UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR.put("stringTraceLevel", "A comma separated list of mask names from the following list: " + m_maskNameStringMap);


		PARAM_DESCRIPTOR.put("describe", DESCRIBE_PARAM_DESCIPTOR );
		PARAM_DESCRIPTOR.put("updateTraceLevel", UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR );
 		PARAM_DESCRIPTOR.put("showTraceLevel", SHOW_TRACE_LEVEL_PARAM_DESCIPTOR );

		// The names come from the descriptor keys, so their order follows HashMap iteration rather
		// than the order of the puts above.
		OPERATIONS  =  toOpnameArray(PARAM_DESCRIPTOR );
		}


		/*********
		 * return the mask value for a string that is composed of a list of mask names,
		 * separated by commas.  Unknown mask names are reported in errorText and ignored.
		 * A null list yields the 0 mask value without an error message.
		 *******/
	public Integer getIntegerMask(String namesSeparatedByComma, StringBuffer errorText)
		{
		// errorText is not touched on this path, so it may be null only when the list is null.
		if(namesSeparatedByComma == null) return new Integer(0);

		int value = 0;
		// Tokens are not trimmed, so "verbose, operation_invoked" looks up " operation_invoked"
		// and reports it as invalid.
		StringTokenizer toks = new StringTokenizer(namesSeparatedByComma,",");
		while(toks.hasMoreElements())
			{
			String maskName = toks.nextToken();
			Integer maskVal = (Integer)m_nameToIntMap.get(maskName);

			if(maskVal == null)
				{
				errorText.append("'" + maskName + "' is invalid - ignored").append(NEWLINE);
				continue;
				}
			// Values are added, not ORed. With 1=verbose and 4=operation_invoked,
			// "verbose,operation_invoked" gives 5, but "verbose,verbose" gives 2, which is a
			// different bit.
			value += maskVal.intValue();
			}
		return new Integer(value);
		}

	public String[] getOperations()
	  {
	  return OPERATIONS;
	  }


	//describe parameters (param names and description) for operation
	 public HashMap describeParameters(String operation)
		{
		return (HashMap)PARAM_DESCRIPTOR.get(operation);
		}

	public String describe()
		{
		StringBuffer sb = new StringBuffer();

		sb.append("Provides trace level setup. Examples:").append(NEWLINE);


		sb.append(m_diagSubsysName).append(" updateTraceLevel stringTraceLevel=verbose,operation_invoked").append(NEWLINE);
		sb.append(m_diagSubsysName).append(" updateTraceLevel integerTraceLevel=5").append(NEWLINE);

		return sb.toString();
		}



	public void updateTraceLevel(String optParam, HashMap params, StringBuffer results)
		{
		// adjust trace mask

		String strMaskVal = (String)params.get("stringTraceLevel");
		String intMaskVal = (String)params.get("integerTraceLevel");

		// Exactly one of the two parameters must be present; both or neither leave the mask
		// unchanged.
		if(strMaskVal!=null && intMaskVal!=null)
			{
			results.append("Cannot set both stringTraceLevel and integerTraceLevel");
			return;
			}

		if(strMaskVal==null && intMaskVal==null)
			{
			results.append("Both stringTraceLevel and integerTraceLevel were not set; trace level is unchaged - ");
			results.append(getCurrentMaskNames());
			return;
			}

		if(strMaskVal!=null)
			{
			// Unknown names are reported into results ahead of the new level, and the mask is
			// still replaced using only the known names; if all names are unknown the mask becomes
			// 0.
			setTraceMask(strMaskVal, results);
			results.append("The new trace level is: " + getCurrentMaskNames());
			return;
			}

		// now we know that we should change the integer

		Integer traceMask = null;

		try
			{
			// parseInt rejects text that is not numeric or is out of int range, and the catch
			// leaves the mask unchanged. Any int, including a negative one, is accepted; with
			// names 1 and 4, "5" shows both.
			traceMask = new Integer(Integer.parseInt(intMaskVal));
			}
		catch(Exception e)
			{
			results.append("Bad value of integerTraceLevel");
			results.append(": " + e.toString());
			results.append(" - trace level is unchanged");
			return;
			}
		setTraceMask(traceMask);
		results.append("The new trace level is: " + getCurrentMaskNames());
		}

	public void showTraceLevel(String optParam, HashMap params, StringBuffer results)
		{
		results.append("The trace level is: " + getCurrentMaskNames());
		}



	/**
	 * Takes any value with no check against the defined names.
	 */
	public void setTraceMask(Integer mask)
		{
		m_currentMask = mask;
		}

	private void setTraceMask(String maskList, StringBuffer results)
		{
		setTraceMask(getIntegerMask(maskList, results));
		}

	protected Integer getCurrentMask()
		{
		return m_currentMask;
		}

	protected String getCurrentMaskNames()
		{
		// Requires a non-null mask, which the constructor and both update paths provide.
		int mask = m_currentMask.intValue();

		ArrayList nameList = new ArrayList();

		Iterator itNames = m_nameToIntMap.entrySet().iterator();
		while(itNames.hasNext())
			{
			Map.Entry me = (Map.Entry)itNames.next();
			String maskName = (String)me.getKey();
			Integer maskIntKey = (Integer)me.getValue();
			int maskInt = maskIntKey.intValue();

			// A name is listed when any of its bits overlap the mask. With names defined as 1, 2
			// and 3, mask 1 lists both 1 and 3.
			if((mask & maskInt) != 0)
				nameList.add(maskIntKey.toString() + "=" + maskName);
			}

		StringBuffer sb = new StringBuffer();

		for(int i=0,z=nameList.size();i<z; i++)
			{
			sb.append((String)nameList.get(i));
			if(i + 1 < z)
				sb.append(",");
			}

		// The "no tracing" text is returned without the single quotes that wrap a list of names.
		if(sb.length() == 0)
			return NO_TRACING_TEXT;

		return "'" + sb.toString() + "'";
		}


	private void setMaskNamesMap(String maskValNamePairs)
		{
		StringBuffer maskNameStringMap = new StringBuffer();

		if(maskValNamePairs == null)
			{
			m_maskNameStringMap = "";
			m_nameToIntMap = new HashMap();
			return;
			}


		StringTokenizer toks = new StringTokenizer(maskValNamePairs,",");
		HashMap nameToIntMap = new HashMap();	// contains the String->Integer mask list
		while(toks.hasMoreElements())
			{
			String nameValP = toks.nextToken();
			int indx = nameValP.indexOf("=");
			// A pair without '=' is skipped.
			if(indx == -1)	// didn't find - ignore this name Val pair
				continue;

			Integer maskValue = null;
			String maskName = null;
			try
				{
				// The text before '=' must parse as an Integer with no surrounding spaces, or the
				// pair is skipped without any message. For "1=verbose, 4=op" only verbose is kept,
				// because " 4" fails to parse.
				maskValue = new Integer(nameValP.substring(0,indx));
				maskName = (nameValP.substring( indx + 1)).replace(' ','_'); //replace white space in the name with underscores
				}
			catch(Exception e)
				{
				// just continue
				continue;
				}

			// A repeated name overwrites its earlier value in the map, while both pairs stay in
			// the display string.
			nameToIntMap.put(maskName, maskValue);
			if(maskNameStringMap.length() > 0)
				maskNameStringMap.append(",");
			maskNameStringMap.append(maskValue.toString() + '=' + maskName);
			}

		m_maskNameStringMap = maskNameStringMap.toString();
		m_nameToIntMap = nameToIntMap;
		}



	};
