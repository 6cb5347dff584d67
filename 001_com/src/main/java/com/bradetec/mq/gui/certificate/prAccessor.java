/*
 * Looks up display strings in the certificate bundle, loading the bundle on first use and
 * returning the key itself when the bundle or the entry can't be found.
 */
package com.bradetec.mq.gui.certificate;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

public class prAccessor{

    static ProgressResources ProResBundle = null;
    /**
     * Once set, every later getString call returns its key unchanged and the load is not tried
     * again.
     */
    static boolean loadFailure = false;
    
    public static 
    ProgressResources getResource(String name)
    {
        Object bundle = null;
        try {
            bundle = ResourceBundle.getBundle(name);
        } catch (Throwable tw) {
            try {
                // When the bundle lookup throws, the name is treated as a class name and
                // instantiated directly.
                bundle = (Object) Class.forName(name).newInstance();
            } catch (Exception e) {
                loadFailure = true;
            }
        }
        return (ProgressResources) bundle;
    }

    public final static 
    String getString(String sKey)        
    {
        String sValue = null;
        
        if (loadFailure) {
            return sKey;
        }

        if (ProResBundle == null){
            ProResBundle= getResource("com.bradetec.mq.gui.certificate.prBundle");
            if (loadFailure) {
                return sKey; 
            }
        }
         
        try {
            sValue = ProResBundle.getTranString(sKey);
        } 
        catch(Exception e) {
            sValue = sKey;
        }
        
        return sValue;
    }
    
}
