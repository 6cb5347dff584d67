/*
 * Looks up interbroker message texts by key in the prBundle resource through PRAccessorUtil.
 */
package progress.message.interbroker;

import progress.message.resources.PRAccessorUtil;
import progress.message.resources.ProgressResources;

public
class prAccessor
{
    // ProgressResources bundle is loaded on first use
    private static class ProgressResourcesHolder {
        /**
         * The JVM initializes this holder only when getString first reads the field, so the bundle
         * is loaded once and class initialization makes that load thread-safe.
         */
        private static final ProgressResources PRO_RES_BUNDLE =
            PRAccessorUtil.getResource("progress.message.interbroker.prBundle"); 
    }

    public static final String getString(String key)
    {
        return PRAccessorUtil.getString(key, ProgressResourcesHolder.PRO_RES_BUNDLE);
    }
    
}
