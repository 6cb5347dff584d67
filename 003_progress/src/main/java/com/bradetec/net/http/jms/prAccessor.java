/*
 * Looks up text by key in the prBundle resources; the holder class loads the bundle only on the
 * first getString call.
 */
package com.bradetec.net.http.jms;

import progress.message.resources.PRAccessorUtil;
import progress.message.resources.ProgressResources;

public class prAccessor  {

  private static class ProgressResourcesHolder {
    private static final ProgressResources PRO_RES_BUNDLE
      = PRAccessorUtil.getResource("com.bradetec.net.http.jms.prBundle");
  }
  
  public static final String getString (String key) { 
    return PRAccessorUtil.getString(key, ProgressResourcesHolder.PRO_RES_BUNDLE);
    }
}
