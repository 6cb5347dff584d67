/*
 * Implements ViewValueConverter for String values in both directions, reports that reverse
 * conversion is supported, and offers no fixed list of view strings.
 */
package com.bradetec.mq.gui.config.acceptors.protocols;

import modelobjects.framework.ViewValueConversionException;
import modelobjects.framework.ViewValueConverter;

/*
    Converts URL extensions so that the model value always begins with '/',
    while the view shows the value without the leading '/'.
*/
public class URLExtensionSlashConverter implements ViewValueConverter
{

    public String[] getViewStringValues()
    {
        // Returns null, so no fixed set of view strings is offered.
        return null;
    }

    public Class getModelClass()
    {
        return String.class;
    }

    public Class getViewClass()
    {
        return String.class;
    }

    /**
     * Adds a slash only when one is missing: "api" becomes "/api", "/api" stays as it is, and ""
     * becomes "/", the value ProtocolValidator rejects as empty. A null value passes through, and
     * a non-String throws.
     */
    public Object viewValueToModel(Object viewValue)
        throws ViewValueConversionException
    {
        if(viewValue == null)
            return viewValue;
        if(viewValue instanceof String)
        {
            String value = (String)viewValue;
            if(!value.startsWith("/"))
                value = "/" + value;
            return value;
        } else
        {
            throw new ViewValueConversionException((new StringBuffer("Expecting a String - NOT a ")).append(viewValue.getClass().getName()).toString());
        }
    }

    public Object modelValueToView(Object modelValue)
        throws ViewValueConversionException
    {
        if(modelValue == null)
            return null;
        if(modelValue instanceof String)
        {
            String value = (String)modelValue;
            // Removes only one slash, so the model value "//api" shows as "/api" and "/" shows as
            // "".
            if(value.startsWith("/"))
                value = value.substring(1);
            return value;
        } else
        {
            throw new ViewValueConversionException((new StringBuffer("Expecting a String - NOT a ")).append(modelValue.getClass().getName()).toString());
        }
    }

    public boolean isViewValueToModelSupported()
    {
        return true;
    }

    public URLExtensionSlashConverter() {
    }
}
