package com.bradetec.blackbird.http.impl;

import progress.message.resources.PRAccessorUtil;
import progress.message.resources.ProgressResources;

/**
 * Provides a static method for getting the value of the Externalized Strings.
 */
public class prAccessor
{
    /**
     * Holder class so the bundle is loaded lazily, on the first getString call.
     */
    private static class ProgressResourcesHolder
    {

       /**
        * The JVM initializes this holder only when getString first reads it, so the bundle is
        * loaded on first use without any explicit locking.
        */
       private static final ProgressResources PRO_RES_BUNDLE = PRAccessorUtil
             .getResource("com.bradetec.blackbird.http.impl.prBundle");

    }

    /**
     * Given an Internalized String, get the Externalized value of it.
     * 
     * @param internalizedVal
     *            String key
     * @return String Externalized value
     */
    public static final String getString(String internalizedVal) {
        // Looks up a message by its key in the package bundle.
        return PRAccessorUtil.getString(internalizedVal,
                ProgressResourcesHolder.PRO_RES_BUNDLE);
    }

}
