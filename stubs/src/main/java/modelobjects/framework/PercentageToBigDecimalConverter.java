// Stand-in for the form framework's PercentageToBigDecimalConverter (outside code we do not have).
package modelobjects.framework;

import java.math.BigDecimal;

/**
 * Shows a fraction kept in the model (0.75) as a percentage (75), through the converter that
 * turns the percentage into text. The model value is the percentage divided by 100, with the
 * given number of extra decimal places.
 */
public class PercentageToBigDecimalConverter implements ViewValueConverter
{
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private final ViewValueConverter m_viewConverter;
    private final int m_scale;

    public PercentageToBigDecimalConverter(ViewValueConverter viewConverter, int scale)
    {
        m_viewConverter = viewConverter;
        m_scale = scale;
    }

    public Object viewValueToModel(Object viewValue) throws ViewValueConversionException
    {
        BigDecimal percent = (BigDecimal)m_viewConverter.viewValueToModel(viewValue);
        if (percent == null)
        {
            return null;
        }
        return percent.divide(HUNDRED, percent.scale() + m_scale, BigDecimal.ROUND_HALF_UP);
    }

    public Object modelValueToView(Object modelValue) throws ViewValueConversionException
    {
        if (modelValue == null)
        {
            return m_viewConverter.modelValueToView(null);
        }
        BigDecimal fraction = modelValue instanceof BigDecimal ? (BigDecimal)modelValue : new BigDecimal(modelValue.toString());
        BigDecimal percent = fraction.multiply(HUNDRED).stripTrailingZeros();
        if (percent.scale() < 0)
        {
            percent = percent.setScale(0);
        }
        return m_viewConverter.modelValueToView(percent);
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
        return m_viewConverter.getViewClass();
    }
}
