/*
 * Looks up resource strings by key in the progress.message.gr.prBundle bundle; the nested holder
 * class loads that bundle once, on the first getString call.
 */
package progress.message.gr;

import progress.message.resources.PRAccessorUtil;
import progress.message.resources.ProgressResources;

public class prAccessor
{
  private static class ProgressResourcesHolder {
    private static final ProgressResources PRO_RES_BUNDLE =
                  PRAccessorUtil.getResource("progress.message.gr.prBundle");
  }

  public final static String getString(String resKey)
  {
        return
        PRAccessorUtil.getString(resKey, 
                                 ProgressResourcesHolder.PRO_RES_BUNDLE);
  }

}
