// Stand-in for the management console's PropertyDescriptorHelper (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

/**
 * Finds the bean property descriptor of a class by property name.
 */
public final class PropertyDescriptorHelper
{
    private PropertyDescriptorHelper()
    {
    }

    public static PropertyDescriptor find(Class beanClass, String propertyName)
    {
        try
        {
            PropertyDescriptor[] descriptors = Introspector.getBeanInfo(beanClass).getPropertyDescriptors();
            for (int i = 0; i < descriptors.length; i++)
            {
                if (descriptors[i].getName().equals(propertyName))
                {
                    return descriptors[i];
                }
            }
            return null;
        }
        catch (IntrospectionException ex)
        {
            throw new IllegalArgumentException("cannot introspect " + beanClass.getName() + ": " + ex.getMessage());
        }
    }
}
