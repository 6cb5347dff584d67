/*
 * Looks up localized strings for this package from the prBundle resource bundle.
 */
package progress.message.dd;

import progress.message.resources.PRAccessorUtil;
import progress.message.resources.ProgressResources;

public class prAccessor 
{
    /**
     * Holder class: the bundle is loaded on the first getString call, and JVM class initialization
     * makes that load happen once.
     */
    private static class ProgressResourcesHolder {
        private static final ProgressResources PRO_RES_BUNDLE=
            PRAccessorUtil.getResource("progress.message.dd.prBundle");
    }
    
    public static final String getString(String key)
    {
        return PRAccessorUtil.getString(key, 
                                        ProgressResourcesHolder.PRO_RES_BUNDLE);   
    }
}
