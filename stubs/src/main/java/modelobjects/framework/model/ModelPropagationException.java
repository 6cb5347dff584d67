// Stand-in for the form framework's ModelPropagationException (outside code we do not have).
package modelobjects.framework.model;

/**
 * Thrown by a propagator when an applied edit cannot be carried into the underlying store.
 */
public class ModelPropagationException extends Exception
{
    public ModelPropagationException(String message)
    {
        super(message);
    }

    public ModelPropagationException(Exception cause)
    {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public ModelPropagationException(String message, Exception cause)
    {
        super(message, cause);
    }
}
