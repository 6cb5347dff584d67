// Stand-in for the form framework's ViewValueConverter (outside code we do not have).
package modelobjects.framework;

/**
 * Converts between the value a view component shows and the value kept in the model.
 */
public interface ViewValueConverter
{
    Object viewValueToModel(Object viewValue) throws ViewValueConversionException;

    Object modelValueToView(Object modelValue) throws ViewValueConversionException;

    /** The fixed choices a view may offer, or null when any value may be typed. */
    String[] getViewStringValues();

    boolean isViewValueToModelSupported();

    Class getModelClass();

    Class getViewClass();
}
