package com.bradetec.sdf;

/**
 * Stores version numbers of this build. Consists of a major version number, a minor
 * version number, a "point" version number and a build number.
 */

public final class Version
	{
	// allows the subsystem to display version number
	final static short  MAJOR_VERSION = 8;
	/**
	 * byte and short types limit each part; main prints minor and point together as "6.0".
	 */
	final static byte  MINOR_VERSION = 6;
	final static byte   POINT_VERSION = 0;
	final static int    BUILD_NUMBER = 304;
	final static String PRODUCT_NAME = "SDF";

	/**
	 * Kept apart from the numeric fields, so it has to be changed along with them by hand.
	 */
	static String RELEASE_NAME = "8.6.0";

/**
 * main
 */
public static void main(String[] args)
	{
	System.out.println("MAJOR_VERSION=" + MAJOR_VERSION );
	System.out.println("MINOR_VERSION=" +
							MINOR_VERSION + "." + POINT_VERSION );
	System.out.println("BUILD_NUMBER=" + BUILD_NUMBER );
	}		// main();

/**
 * getVersionText
 * returns string describing version info in brief
 */
public static String getVersionText()
	{
	return new StringBuilder().append("Release ").append(RELEASE_NAME).append(" Build Number ").append(BUILD_NUMBER).toString();
	}		// getVersionText();


/**
 * getMajorVersion
 * Refer to the major version
 */
public static int getMajorVersion()
	{
	return MAJOR_VERSION;
	}		// getMajorVersion()

/**
 * getMinorVersion
 * Refer to the minor version
 */
public static int getMinorVersion()
	{
	return MINOR_VERSION;
	}		// getMinorVersion()


/**
 * getPointVersion
 * Refer to the point version
 */
public static String getPointVersion()
	{
	// Returned as a String, unlike the other version parts.
	return ""+POINT_VERSION;
	}		// getPointVersion()

/**
 * getBuildNumber
 * Refer to the build number
 */
public static int getBuildNumber()
	{
	return BUILD_NUMBER;
	}		// getBuildNumber()


/**
 * getProductName
 * Refer to the Product Name
 */
public static String getProductName()
	{
	return PRODUCT_NAME;
	}		// getProductName()

}		// Version
