// Stand-in for the management framework's IManagementInfo (outside code we do not have).
package com.bradetec.mf.common.info;

/**
 * Describes a management attribute, operation or notification a component offers.
 */
public interface IManagementInfo
{
    String getDescription();
}
