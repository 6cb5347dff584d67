// Stand-in for the form framework's BigDecimalToStringConverter (outside code we do not have).
package modelobjects.framework;

import java.math.BigDecimal;

/**
 * Shows a BigDecimal model value as plain text; empty text is a null model value.
 */
public class BigDecimalToStringConverter implements ViewValueConverter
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
            return new BigDecimal(text);
        }
        catch (NumberFormatException ex)
        {
            throw new ViewValueConversionException("'" + text + "' is not a valid number");
        }
    }

    public Object modelValueToView(Object modelValue) throws ViewValueConversionException
    {
        if (modelValue == null)
        {
            return "";
        }
        if (modelValue instanceof BigDecimal)
        {
            return ((BigDecimal)modelValue).toPlainString();
        }
        return modelValue.toString();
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
        return BigDecimal.class;
    }

    public Class getViewClass()
    {
        return String.class;
    }
}
