package progress.message.jimpl.aspi;

import progress.message.resources.PRAccessorUtil;
import progress.message.resources.ProgressResources;

/**
 * @exclude
 */
public class prAccessor
{
    /**
     * ProgressResourcesHolder holds the progress resources.
     */
    private static class ProgressResourcesHolder
    {
        //contains the pro specific resources
        private static final ProgressResources PRO_RES_BUNDLE = PRAccessorUtil.getResource("progress.message.jimpl.aspi.prBundle");
    }


    /**
     * Looks up a localized string in the resource bundle.
     *
     * @param key The resource bundle key
     *
     * @return String The key value
     */
    public static final String getString(String key)
    {
        // The bundle loads once, on first lookup, through the lazy holder class.
        return PRAccessorUtil.getString(key, ProgressResourcesHolder.PRO_RES_BUNDLE);
    }
}
