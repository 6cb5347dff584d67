/*
 * Looks up localized strings for this package from a resource bundle that is loaded on the first
 * lookup.
 */
package progress.message.crypto;

import progress.message.resources.PRAccessorUtil;
import progress.message.resources.ProgressResources;

public class prAccessor
{
    /**
     * The bundle loads when getString first touches this class, and class initialization guards
     * concurrent first calls.
     */
    private static class ProgressResourcesHolder
    {
        private static final ProgressResources PRO_RES_BUNDLE = PRAccessorUtil
                .getResource("progress.message.crypto.prBundle");
    }


    public static final String getString(String key)
    {
        return PRAccessorUtil
                .getString(key, ProgressResourcesHolder.PRO_RES_BUNDLE);
    }

}
