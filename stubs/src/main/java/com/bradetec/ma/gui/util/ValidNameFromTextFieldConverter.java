// Stand-in for the management console's ValidNameFromTextFieldConverter (outside code we do not have).
package com.bradetec.ma.gui.util;

import modelobjects.framework.IntToStringConverter;
import modelobjects.framework.ViewValueConversionException;
import modelobjects.framework.ViewValueConverter;

/**
 * Takes a name typed in a text field: trimmed, at least the given length, and free of the
 * characters a configuration path cannot hold in a name ('/', '\', ':', '*', '?', '"', '<', '>', '|').
 */
public class ValidNameFromTextFieldConverter implements ViewValueConverter
{
    private static final String INVALID = "/\\:*?\"<>|";
    private final int m_minLength;

    public ValidNameFromTextFieldConverter(int minLength)
    {
        m_minLength = minLength;
    }

    public Object viewValueToModel(Object viewValue) throws ViewValueConversionException
    {
        String name = viewValue == null ? "" : viewValue.toString().trim();
        if (name.length() < m_minLength)
        {
            throw new ViewValueConversionException("The name must have at least " + m_minLength + " character(s)");
        }
        for (int i = 0; i < name.length(); i++)
        {
            if (INVALID.indexOf(name.charAt(i)) >= 0)
            {
                throw new ViewValueConversionException("The name may not contain '" + name.charAt(i) + "'");
            }
        }
        return name;
    }

    public Object modelValueToView(Object modelValue) throws ViewValueConversionException
    {
        return modelValue == null ? "" : modelValue.toString();
    }

    public String[] getViewStringValues()
    {
        return null;
    }

    public boolean isViewValueToModelSupported()
    {
        return true;
    }

    public Class getModelClass()
    {
        return String.class;
    }

    public Class getViewClass()
    {
        return String.class;
    }
}
