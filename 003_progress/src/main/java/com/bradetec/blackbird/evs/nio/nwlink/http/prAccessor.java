package com.bradetec.blackbird.evs.nio.nwlink.http;

import progress.message.resources.PRAccessorUtil;
import progress.message.resources.ProgressResources;

/**
 * Look-up keys are the English message text itself. They must match prBundle entries exactly.
 */
public class prAccessor {

    /** lazy class loading to load at first acess - 
     *  keeping resources centrlized in this prAccessor for ease of maintenance  
     *  but only loading class on demand as it is expensive when used
     */
    private static class ProgressResourcesHolder{
        /**
         * The holder idiom defers loading the bundle until getString is first called, and JVM
         * class initialisation makes that load happen once.
         */
        private static final ProgressResources PRO_RES_BUNDLE =
            PRAccessorUtil.getResource("com.bradetec.blackbird.evs.nio.nwlink.http.prBundle");
    }
    
    public static final String getString(String key) {
        return PRAccessorUtil.getString(key, ProgressResourcesHolder.PRO_RES_BUNDLE);
    }
}
