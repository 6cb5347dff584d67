// Stand-in for the management framework's IEmptyArray (outside code we do not have).
package com.bradetec.mx.util;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

/**
 * Shared empty arrays.
 */
public interface IEmptyArray
{
    MBeanAttributeInfo[] EMPTY_ATTRIBUTE_INFO_ARRAY = new MBeanAttributeInfo[0];
    MBeanOperationInfo[] EMPTY_OPERATION_INFO_ARRAY = new MBeanOperationInfo[0];
    MBeanNotificationInfo[] EMPTY_NOTIFICATION_INFO_ARRAY = new MBeanNotificationInfo[0];
    MBeanParameterInfo[] EMPTY_PARAMETER_INFO_ARRAY = new MBeanParameterInfo[0];
}
