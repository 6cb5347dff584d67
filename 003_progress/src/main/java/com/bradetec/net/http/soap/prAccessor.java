/*
 * Looks up message strings for this package by key; the resource bundle is loaded once, on the
 * first `getString` call, through the nested holder class.
 */
package com.bradetec.net.http.soap;

import progress.message.resources.PRAccessorUtil;
import progress.message.resources.ProgressResources;

public class prAccessor {
    
    private static class ProgressResourcesHolder {   
        private static final ProgressResources PRO_RES_BUNDLE = 
            PRAccessorUtil.getResource( "com.bradetec.net.http.soap.prBundle");
    }

    public static final String getString( String key )
    {
        return PRAccessorUtil.getString( key, ProgressResourcesHolder.PRO_RES_BUNDLE );
    }

}
