/*
 * Looks up strings for this package in a single resource bundle, passing each key and that bundle
 * to PRAccessorUtil.
 */
package progress.message.interbroker.admin;

import progress.message.resources.PRAccessorUtil;
import progress.message.resources.ProgressResources;

/** This class is an encapsulation for resource bundles.
*/
public class prAccessor {
    /**
     * The holder class defers loading the bundle until getString first touches it, and the JVM
     * initializes it only once.
     */
    private static class ProgressResourcesHolder {
	private static final ProgressResources PRO_RES_BUNDLE =
	    PRAccessorUtil.getResource("progress.message.interbroker.admin.prBundle");
    }

    public final static String getString (String key) {
	return PRAccessorUtil.getString(key, ProgressResourcesHolder.PRO_RES_BUNDLE) ; 
    }
}
