/*
 * Looks up localized strings for this package. The nested holder class loads the prBundle resource
 * only on the first getString call, through lazy class initialization.
 */
package progress.message.db;

import progress.message.resources.PRAccessorUtil;
import progress.message.resources.ProgressResources;

public class prAccessor
{

    private static class ProgressResourcesHolder {
        private static final ProgressResources PRO_RES_BUNDLE =
            PRAccessorUtil.getResource( "progress.message.db.prBundle" );
    }

    public static final String getString(String key)
    {
        return PRAccessorUtil.getString( key, ProgressResourcesHolder.PRO_RES_BUNDLE );
    }
}
