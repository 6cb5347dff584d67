/*
 * Exposes the release's major, minor and point numbers, product name and a fixed build number as
 * strings in several formats, and prints the numeric fields when run from the command line.
 */
package com.bradetec.mq.gui;

public final class Version extends com.bradetec.Version
{
    final static short MAJOR_VERSION = 8;
    final static byte  MINOR_VERSION = 0 , POINT_VERSION = 0 ;

    final static String PRODUCT_NAME = "SonicMQ" ;

    /**
     * Built once at class load from the three numbers, giving "8.0.0" with the current values.
     */
    static String RELEASE_NAME = MAJOR_VERSION + "." + MINOR_VERSION + "." + POINT_VERSION;

    /**
     * Prints the version fields when run as a console app.
     */
    public static void main(String[] args) {
        System.out.println("MAJOR_VERSION=" + MAJOR_VERSION);
        System.out.println("MINOR_VERSION=" + MINOR_VERSION);
        System.out.println("POINT_VERSION=" + POINT_VERSION);
        // The build number is a literal repeated here, in getVersionText and in getBuildNumber, so
        // all three must change together.
        System.out.println("BUILD_NUMBER=" + 487);
    }

    /**
     * Return the version text with release name and build number.
     */
    public static String getVersionText() {
	    // With the current values this yields "Release 8.0.0 Build Number 487".
	    return (new StringBuffer()).append("Release ").append(RELEASE_NAME).append(" Build Number ").append(487).toString();
    }

    public static String getProductName()           { return PRODUCT_NAME; }
    public static String getVersion()               { return RELEASE_NAME; }
    
    /**
     * getMajorMinorVersion gives "8.0", while getReleaseVersion puts a leading underscore before
     * the full number, giving "_8.0.0".
     */
    public static String getMajorMinorVersion()     { return MAJOR_VERSION + "." + MINOR_VERSION; }
    public static String getMajorVersion()          { return Short.toString(MAJOR_VERSION); }
    public static String getMinorVersion()          { return Byte.toString(MINOR_VERSION); }
    public static String getPointVersion()          { return Byte.toString(POINT_VERSION); }
    public static String getReleaseVersion()        { return "_" + MAJOR_VERSION + "." + MINOR_VERSION + "." + POINT_VERSION; }
    public static String getBuildNumber()           { return Integer.toString(487); }
}
