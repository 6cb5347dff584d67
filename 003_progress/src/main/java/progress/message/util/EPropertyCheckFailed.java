package progress.message.util;

/**
 * Thrown by PropertyChecker when a property value cannot be read as the type asked for.
 */
public class EPropertyCheckFailed extends Exception
{
    public EPropertyCheckFailed()
    {
        super();
    }

    /**
     * Checked, so every property read must handle a value that cannot convert.
     */
    public EPropertyCheckFailed(String message)
    {
        super(message);
    }
}
