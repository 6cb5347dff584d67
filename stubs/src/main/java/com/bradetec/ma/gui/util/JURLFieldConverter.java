// Stand-in for the management console's JURLFieldConverter (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.net.URI;

import modelobjects.framework.ViewValueConversionException;
import modelobjects.framework.ViewValueConverter;

/**
 * Checks the URL of a URL field: it needs a host (and, when asked, a port); an empty URL is null
 * unless required.
 */
public class JURLFieldConverter implements ViewValueConverter
{
    private final boolean m_required;
    private final boolean m_portRequired;

    public JURLFieldConverter(boolean required, boolean portRequired)
    {
        m_required = required;
        m_portRequired = portRequired;
    }

    public Object viewValueToModel(Object viewValue) throws ViewValueConversionException
    {
        String url = viewValue == null ? "" : viewValue.toString().trim();
        if (url.length() == 0 || url.endsWith("://"))
        {
            if (m_required)
            {
                throw new ViewValueConversionException("A URL is required");
            }
            return null;
        }
        try
        {
            URI uri = new URI(url);
            if (uri.getHost() == null || (m_portRequired && uri.getPort() < 0))
            {
                throw new ViewValueConversionException("'" + url + "' is not a valid URL");
            }
        }
        catch (java.net.URISyntaxException ex)
        {
            throw new ViewValueConversionException("'" + url + "' is not a valid URL");
        }
        return url;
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
