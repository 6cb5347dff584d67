// Stand-in for the management framework's IOperationInfo (outside code we do not have).
package com.bradetec.mf.common.info;

import java.lang.reflect.Method;

/**
 * Describes a management operation: a description and the method that implements it.
 */
public interface IOperationInfo extends IManagementInfo
{
    Method getMethod();
}
