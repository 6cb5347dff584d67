// Stand-in for the form framework's ModelValidationException (outside code we do not have).
package modelobjects.framework.model;

/**
 * Thrown by a validator when the edited model may not be applied.
 */
public class ModelValidationException extends Exception
{
    public ModelValidationException(String message)
    {
        super(message);
    }

    public ModelValidationException(Exception cause)
    {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public ModelValidationException(String message, Exception cause)
    {
        super(message, cause);
    }
}
