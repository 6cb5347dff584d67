/*
 * Fetches localized strings by key from this package's prBundle, loading the bundle once on the
 * first getString call.
 */
package progress.message.net.http.server.tunnel;

import progress.message.resources.PRAccessorUtil;
import progress.message.resources.ProgressResources;

public class prAccessor {
  /**
   * The holder class is initialized only when PRO_RES_BUNDLE is first read, and the JVM runs that
   * initialization once.
   */
  private static class ProgressResourcesHolder {
    private static final ProgressResources PRO_RES_BUNDLE = PRAccessorUtil.getResource("progress.message.net.http.server.tunnel.prBundle");
  }
  public static final String getString(String aKey) {
    return PRAccessorUtil.getString(aKey, ProgressResourcesHolder.PRO_RES_BUNDLE);
  }
}
