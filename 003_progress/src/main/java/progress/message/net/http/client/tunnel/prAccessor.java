package progress.message.net.http.client.tunnel;

import progress.message.resources.PRAccessorUtil;
import progress.message.resources.ProgressResources;

public class prAccessor {
  /**
   * The holder class loads the bundle once, on the first getString(), under the JVM's
   * class-initialisation locking.
   */
  private static class ProgressResourcesHolder {
    private static final ProgressResources PRO_RES_BUNDLE = PRAccessorUtil.getResource("progress.message.net.http.client.tunnel.prBundle");
  }
  public static final String getString(String aKey) {
    return PRAccessorUtil.getString(aKey, ProgressResourcesHolder.PRO_RES_BUNDLE);
  }
}
