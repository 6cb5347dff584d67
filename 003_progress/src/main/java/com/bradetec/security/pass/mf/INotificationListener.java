package com.bradetec.security.pass.mf;

/**
 * Listener that a management SPI may be given to report changes in its
 * repository; an SPI that cannot notify refuses it.
 */
public interface INotificationListener
{
}
