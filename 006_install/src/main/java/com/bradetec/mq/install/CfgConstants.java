/*
 * Shared names: the install-path system property, the properties and boot file names, and the
 * directory service ID suffix.
 */
package com.bradetec.mq.install;

public class CfgConstants {
	public static final String SONIC_HOME = "sonicmq.home";
	public static final String CONFIG_PROPERTIES_FILE = "configcomponents.properties";
	public static final String DS_CONFIG_ID = "DIRECTORY SERVICE:ID=DIRECTORY SERVICE";
			
	public static final String CONTAINER_BOOT_FILE = "container.xml";
}
