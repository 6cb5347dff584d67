package progress.message.util;

/**
 * Thrown when an entry is added under a key that is already in use.
 */
public class EDuplicateKey extends Exception
{
    public EDuplicateKey()
    {
        super();
    }

    /**
     * IndexedList gives the duplicate key, as text, as the message.
     */
    public EDuplicateKey(String message)
    {
        super(message);
    }
}
