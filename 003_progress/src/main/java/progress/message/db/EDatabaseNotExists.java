package progress.message.db;

/**
     Database does not exist.
     If somebody tries to open database with same name, but its ddl settings are different from previous database (PSE only)
 */
public class EDatabaseNotExists extends EDatabaseException
{
    private static final int ERROR_ID = 2007;

    private EDatabaseNotExists()
    {
        super(ERROR_ID);
    }

    private EDatabaseNotExists(int errorId)
    {
        super(errorId);
    }

    /**
     * Every constructor uses error id 2007, not the 2002 of EDatabaseException.
     */
    public EDatabaseNotExists(String error_text)
    {
       super(ERROR_ID, error_text);
    }

    public EDatabaseNotExists(String error_text, Throwable th)
    {
       super(ERROR_ID, error_text, th);
    }
}
