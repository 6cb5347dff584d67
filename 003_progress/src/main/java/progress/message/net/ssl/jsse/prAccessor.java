/*
 * Gives this package's code localized strings, looked up by key from the prBundle resource.
 */
package progress.message.net.ssl.jsse;

import progress.message.resources.PRAccessorUtil;
import progress.message.resources.ProgressResources;

public class prAccessor
	{
	/**
	 * The holder class delays loading the bundle until the first getString call.
	 */
	private static class ProgressResourcesHolder
		{
	    private final static ProgressResources PRO_RES_BUNDLE = PRAccessorUtil.getResource ("progress.message.net.ssl.jsse.prBundle");  
		}

	public final static String getString (final String key)
		{
		return PRAccessorUtil.getString (key, ProgressResourcesHolder.PRO_RES_BUNDLE);
		}
	}
