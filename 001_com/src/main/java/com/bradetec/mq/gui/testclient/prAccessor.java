package com.bradetec.mq.gui.testclient;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

public class prAccessor {

	/**
	 * Loaded lazily by getString and cached for all later calls.
	 */
	private static ProgressResources ProResBundle = null;
	/**
	 * Once set, every later getString returns its code argument untranslated.
	 */
	private static boolean loadFailure = false;

	public static ProgressResources getResource(String baseName)
	//
	//	Get the resource bundle. Look first for a resource bundle,
	//	then for a class of that name, then give up...
	//
	{
		Object resource = null;
		Class  tClassSpec = null;

		try {
			// Throwable is caught so a missing bundle falls through to loading a class of the same
			// name.
			resource = ResourceBundle.getBundle (baseName);
		}
		catch (Throwable exc) {
			try { //look for class
				tClassSpec = Class.forName(baseName);
				resource   = tClassSpec.newInstance();
			}
			catch (Exception ignore) { //no bundle, no class
				loadFailure = true;
			}
		}
		// Null when both lookups fail; a found object that is not ProgressResources throws
		// ClassCastException here.
		return (ProgressResources)resource;
	}

	public static final String getString (String code)
	//
	//	Get the string for this event code
	//
	{
		String formatString = null;
		if (loadFailure)
			// just return the code
			return code;

		if (ProResBundle == null) {
			ProResBundle = getResource ("com.bradetec.mq.gui.testclient.prBundle");
			if (loadFailure)
				// just return the code
				return code;
		}
		try {
			// Any lookup exception falls back to the code itself, so callers always get a non-null
			// string for a non-null code.
			formatString = ProResBundle.getTranString (code);
		}
		catch (Exception ignore) {
			// No translation message available
			formatString = code;
		}

		return formatString;
	}

}
