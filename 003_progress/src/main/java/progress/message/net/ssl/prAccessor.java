/*
 * Looks up localized strings in this package's prBundle resource. The nested holder loads the
 * bundle only on the first getString call, and class initialization rules make that load happen
 * once.
 */
package progress.message.net.ssl;

import progress.message.resources.PRAccessorUtil;
import progress.message.resources.ProgressResources;

/*Methods for accessing the appropriate ProgressResources
*file
*/
public class prAccessor 
{
    private static class ProgressResourcesHolder
    {   
        private static final ProgressResources PRO_RES_BUNDLE =
                                    PRAccessorUtil.getResource("progress.message.net.ssl.prBundle");
    }

    public static final String getString(String key)
    {
        return PRAccessorUtil.getString(key, ProgressResourcesHolder.PRO_RES_BUNDLE);
    }
}
