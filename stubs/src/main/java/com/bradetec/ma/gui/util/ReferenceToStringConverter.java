// Stand-in for the management console's ReferenceToStringConverter (outside code we do not have).
package com.bradetec.ma.gui.util;

import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;

import modelobjects.framework.ViewValueConversionException;
import modelobjects.framework.ViewValueConverter;

/**
 * Shows a reference to a config element by the path of the configuration it belongs to (the
 * folder when the element is the folder's descriptor), "<None>" when it is not set.
 */
public class ReferenceToStringConverter implements ViewValueConverter
{
    public static final String NONE = "<None>";

    private final IConfigServer m_server;
    private final String m_descriptor;

    public ReferenceToStringConverter(IConfigServer server, String descriptor)
    {
        m_server = server;
        m_descriptor = descriptor;
    }

    /** The shown text of an element path. */
    public static String convertToView(String path)
    {
        return path == null ? NONE : path;
    }

    /** The element path of a shown text: the folder's descriptor element when one is named. */
    public static String convertFromView(String view, String descriptor)
    {
        if (view == null || NONE.equals(view))
        {
            return null;
        }
        return descriptor == null || descriptor.length() == 0 ? view : view + "/" + descriptor;
    }

    public Object viewValueToModel(Object viewValue) throws ViewValueConversionException
    {
        String path = convertFromView((String)viewValue, m_descriptor);
        if (path == null)
        {
            return null;
        }
        try
        {
            Object element = m_server.loadConfigElement(path);
            if (element == null)
            {
                throw new ViewValueConversionException("No configuration " + viewValue);
            }
            return element;
        }
        catch (ViewValueConversionException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new ViewValueConversionException("Cannot load " + path + ": " + ex.getMessage());
        }
    }

    public Object modelValueToView(Object modelValue) throws ViewValueConversionException
    {
        if (!(modelValue instanceof IConfigBean))
        {
            return NONE;
        }
        String name = ((IConfigBean)modelValue).getName();
        String suffix = "/" + m_descriptor;
        return m_descriptor != null && name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : name;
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
        return IConfigBean.class;
    }

    public Class getViewClass()
    {
        return String.class;
    }
}
