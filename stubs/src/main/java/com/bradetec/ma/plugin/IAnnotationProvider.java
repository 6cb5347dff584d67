// Stand-in for the management console's IAnnotationProvider (outside code we do not have).
package com.bradetec.ma.plugin;

/**
 * Tells whether elements of a config type may carry user annotations.
 */
public interface IAnnotationProvider
{
    boolean isAnnotationSupported(String configType, String configVersion, String productVersion);
}
