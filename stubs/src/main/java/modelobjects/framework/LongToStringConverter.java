// Stand-in for the form framework's LongToStringConverter (outside code we do not have).
package modelobjects.framework;

/**
 * Shows a Long model value as text; empty text is a null model value.
 */
public class LongToStringConverter implements ViewValueConverter
{
    public Object viewValueToModel(Object viewValue) throws ViewValueConversionException
    {
        String text = viewValue == null ? "" : viewValue.toString().trim();
        if (text.length() == 0)
        {
            return null;
        }
        try
        {
            return Long.valueOf(text);
        }
        catch (NumberFormatException ex)
        {
            throw new ViewValueConversionException("'" + text + "' is not a valid long integer");
        }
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
        return Long.class;
    }

    public Class getViewClass()
    {
        return String.class;
    }
}
