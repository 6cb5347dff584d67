package progress.message.security;

import progress.message.resources.PRAccessorUtil;
import progress.message.resources.ProgressResources;

/**
 * Static class to access the resource bundle
 */
 
public class prAccessor 
{
		
	// we use the initialize on demand approach
	// lazy singlton so we only get this once
	
	private static class ProgressResourcesHolder {
		/**
		 * The holder class is initialized on the first getString call, so the bundle loads once
		 * and lazily, under the JVM's class-initialization locking.
		 */
		private static final ProgressResources PRO_RES_BUNDLE = 
		    PRAccessorUtil.getResource("progress.message.security.prBundle");
	}
	
	/**  Static Access method used to return strings
	 * 
	 * @return The constructed message
	 *
	 */
	public static final String getString(String txtId) 
	{
		return PRAccessorUtil.getString(txtId, ProgressResourcesHolder.PRO_RES_BUNDLE);
	}

}
