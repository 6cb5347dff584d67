/*
 * Looks up localized messages for this package from prBundle.
 */
package progress.message.net.http.server;

import progress.message.resources.PRAccessorUtil;
import progress.message.resources.ProgressResources;

public class prAccessor {

  private static class ProgressResourcesHolder {
    /**
     * The holder class defers loading the bundle until the first getString call, and the JVM runs
     * that initialization only once.
     */
    private static final ProgressResources PRO_RES_BUNDLE =
      PRAccessorUtil.getResource("progress.message.net.http.server.prBundle");
  }

  public static final String getString(String s) {
    return PRAccessorUtil.getString(s, ProgressResourcesHolder.PRO_RES_BUNDLE);
  }
}
