// Stand-in for the form framework's ModelEditFailureEvent (outside code we do not have).
package modelobjects.framework;

import java.util.EventObject;

/**
 * Tells a form that applying an edit failed, and why.
 */
public class ModelEditFailureEvent extends EventObject
{
    private final Exception m_exception;

    public ModelEditFailureEvent(Object source, Exception exception)
    {
        super(source);
        m_exception = exception;
    }

    public Exception getException()
    {
        return m_exception;
    }
}
