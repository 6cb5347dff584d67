/*
 * Looks up localized messages by key in the prBundle resource bundle.
 */
package progress.message.net.ssl.jsafe;

import progress.message.resources.PRAccessorUtil;
import progress.message.resources.ProgressResources;

public class prAccessor {
    /**
     * The holder class defers loading the bundle until getString first runs.
     */
    private static class ProgressResourcesHolder {
        private static final ProgressResources PRO_RES_BUNDLE = PRAccessorUtil.getResource("progress.message.net.ssl.jsafe.prBundle");
    }

    public static final String getString( String key )
    {
          return PRAccessorUtil.getString(key, ProgressResourcesHolder.PRO_RES_BUNDLE);
    }
}
