// Stand-in for the directory service's IDirIdentity (outside code we do not have).
package com.bradetec.mf.common.dirconfig;

/**
 * Identity of a directory (folder) of the directory service.
 */
public interface IDirIdentity
{
    /** The full name, e.g. "/mq/brokers". */
    String getName();

    /** The name split at '/', e.g. {"mq", "brokers"}. */
    String[] getNameComponents();
}
