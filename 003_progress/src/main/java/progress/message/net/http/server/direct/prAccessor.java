package progress.message.net.http.server.direct;

import progress.message.resources.PRAccessorUtil;
import progress.message.resources.ProgressResources;

public class prAccessor
{

	/**
	 * Holds the resource bundle of this package, loaded on first use.
	 */
	private static class ProgressResourcesHolder {
		/**
		 * Holder class idiom: the bundle loads when getString is first called, and the JVM class
		 * initialization makes that load thread-safe.
		 */
		private static final ProgressResources PRO_RES_BUNDLE = 
			PRAccessorUtil.getResource("progress.message.net.http.server.direct.prBundle");
	}

	/**
	 * Returns the string associated with the resInfo argument which must
	 * be a key of the Resource Bundle.
	 *
	 * @param resInfo resource key
	 * @return string associated with the resource key
	 */
	public static final String getString(String resInfo) {
		return PRAccessorUtil.getString(resInfo, ProgressResourcesHolder.PRO_RES_BUNDLE);
	}
}
