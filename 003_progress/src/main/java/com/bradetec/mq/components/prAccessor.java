package com.bradetec.mq.components;

import progress.message.resources.PRAccessorUtil;
import progress.message.resources.ProgressResources;

/**
 * Looks up this package's texts (they are kept in the broker's bundle).
 * A key that is not found comes back as itself.
 */
public class prAccessor
{
    /**
     * Holder class: the bundle is loaded on the first getString call.
     */
    private static class ProgressResourcesHolder
    {
        /**
         * Loaded once, under the JVM's class initialisation lock, the first time getString touches
         * ProgressResourcesHolder.
         */
        private static final ProgressResources PRO_RES_BUNDLE =
            PRAccessorUtil.getResource("progress.message.broker.prBundle");
    }

    public static final String getString(String key)
    {
        return PRAccessorUtil.getString(key, ProgressResourcesHolder.PRO_RES_BUNDLE);
    }
}
