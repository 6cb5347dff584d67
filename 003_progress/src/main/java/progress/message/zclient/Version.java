package progress.message.zclient;

public final class Version {
  /**
   * Session protocol version.
   */
  static final byte SESSION_VER = 32;

  /**
   * Product version numbers.
   */
  static final short  MAJOR_VERSION = 14;
  static final byte  MINOR_VERSION = 1;
  static final byte  POINT_VERSION = 0;
  static final int   PATCH_ID = 0;
  static final int   BUILD_NUMBER = 51;
  static final String REVISION_NUMBER = "4577cedcc6a465b1346e63eece261708a290f055" ;

  /**
   * Release name of the product.
   */
  static String RELEASE_NAME = "14.1.0";

  /**
   *  ABS_BROKER_DB_VERSION is an absolute version number that gets incremented
   *  with any database change.  REL_BROKER_DB_VERSION is used to seperate out
   *  out releases, and is represented as a major number that is not necessarily
   *  incremented as often as ABS_BROKER_DB_VERSION.
   */
  static final int   ABS_BROKER_DB_VERSION =  702000;
  static final int   REL_BROKER_DB_VERSION =  0;

  //================== Main ===================

  // Prints the version values.
  public static void main(String[] args) {
    System.out.println("MAJOR_VERSION=" + MAJOR_VERSION);
    System.out.println("MINOR_VERSION=" + MINOR_VERSION + "." + POINT_VERSION);
    System.out.println("BUILD_NUMBER=" + BUILD_NUMBER);
        // A revision of all zeros is never printed.
        String fullZeros = "00000000-0000-0000-0000-000000000000";
        if (!REVISION_NUMBER.equals(fullZeros)) {
            System.out.println("REVISION=" + REVISION_NUMBER);
        }
  }

  public static short getMajorVersion() {
    return MAJOR_VERSION;
  }

  public static short getMinorVersion() {
    return MINOR_VERSION;
  }

  public static short getPointVersion() {
    return POINT_VERSION;
  }

  public static int getPatchId() {
    return PATCH_ID;
  }

  /**
   * Narrowing the int build number to short works only while it stays within short range.
   */
  public static short getBuildNumber() {
    return BUILD_NUMBER;
  }

  public static String getRevisionNumber() {
    return REVISION_NUMBER;
  }

  public static String getReleaseName() {
    return RELEASE_NAME;
  }
}
