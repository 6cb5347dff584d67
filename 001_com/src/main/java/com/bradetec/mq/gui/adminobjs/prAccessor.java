/*
 * Turns tags into translated text from the prBundle class, which is loaded once on first use. When
 * loading or lookup fails, the tag itself is returned.
 */
package com.bradetec.mq.gui.adminobjs;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

/**
 *  Provides access to Resources translatable strings
 *
 */
public class prAccessor {

	static ProgressResources ProResBundle = null;	
	static boolean loadFailure = false;
	
	public static ProgressResources getResource(String b) {
		
    	Object o = null;
    	
   		// A ResourceBundle lookup is tried first. If it throws anything, the name is instead
   		// instantiated as a class. Only when both attempts fail is loadFailure set, and from then
   		// on every getString call returns its tag.
   		try {
	    	o = ResourceBundle.getBundle(b);
   		}
	    	
	    catch(Throwable t) {   	
    		try {	
    		o = Class.forName(b).newInstance();
    		}
			catch(Exception tt) {
				loadFailure = true;
			}		
 		} 
 		// This is null when both loading attempts failed.
 		return (ProgressResources)o;
	}
	
	public final static String getString(String tag) {
		
		// use if resource bundle didn't load
		if (loadFailure)
			return tag;
			
		// The bundle is loaded only once and then cached in the static field for all later calls.
		if (ProResBundle == null) {
			ProResBundle = prAccessor.getResource("com.bradetec.mq.gui.adminobjs.prBundle");
			
			// return if load failure on this attempt
			if (loadFailure) {
				return tag;
			}	
		}
		
		String s;
		try{ 

			// Any exception thrown while looking up the tag makes the tag itself the result.
			s = ProResBundle.getTranString(tag);
			
		} catch 	(Exception e)  {
			s = tag;	
		}
	
	 	return s;
	}
	
}
