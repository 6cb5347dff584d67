// Stand-in for the management console's ValidNameFromTextFieldConverter (outside code we do not have).
package com.bradetec.ma.gui.util;

import modelobjects.framework.IntToStringConverter;
import modelobjects.framework.ViewValueConversionException;
import modelobjects.framework.ViewValueConverter;

/**
 * Takes a name typed in a text field: trimmed, not empty, and free of the characters a
 * configuration path cannot hold in a name ('/', '\', ':', '*', '?', '"', '<', '>', '|'). The
 * sheets pass a number for the kind of name the field holds (1 a cluster or routing node name,
 * 3 a broker, 8 a queue, 9 a route's node, 12 a topic); every kind is checked alike here.
 */
public class ValidNameFromTextFieldConverter implements ViewValueConverter
{
    private static final String INVALID = "/\\:*?\"<>|";

    public ValidNameFromTextFieldConverter(int nameKind)
    {
    }

    public Object viewValueToModel(Object viewValue) throws ViewValueConversionException
    {
        String name = viewValue == null ? "" : viewValue.toString().trim();
        if (name.length() == 0)
        {
            throw new ViewValueConversionException("A name is required");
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
