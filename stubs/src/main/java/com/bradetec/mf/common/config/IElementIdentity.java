// Stand-in for the management framework's IElementIdentity (outside code we do not have).
package com.bradetec.mf.common.config;

/**
 * Identity of a configuration element: its full name (a path such as "/mq/brokers/Broker1"), its
 * type and the release version of that type.
 */
public interface IElementIdentity
{
    String getName();

    String getType();

    String getReleaseVersion();

    /** The number of times the element was stored; starts at 1. */
    long getVersion();
}
