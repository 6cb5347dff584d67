// Stand-in for the form framework's ViewValueConversionException (outside code we do not have).
package modelobjects.framework;

import modelobjects.framework.model.ModelAspectId;

/**
 * Thrown when a view value cannot be turned into a model value. The view adapter that hit it
 * records its aspect id and appends the aspect name to the message, after ", ".
 */
public class ViewValueConversionException extends Exception
{
    private ModelAspectId m_modelAspectId;
    private String m_message;

    public ViewValueConversionException(String message)
    {
        super(message);
        m_message = message;
    }

    public ModelAspectId getModelAspectId()
    {
        return m_modelAspectId;
    }

    void setModelAspectId(ModelAspectId id)
    {
        if (m_modelAspectId == null && id != null)
        {
            m_modelAspectId = id;
            m_message = m_message + ", " + id.getName();
        }
    }

    public String getMessage()
    {
        return m_message;
    }
}
