package progress.message.broker;

/**
 * A block read from the named file failed its checksum.
 */
public class EChecksumError extends java.io.IOException
{
    /**
     * The file name is the whole exception message.
     */
    public EChecksumError(String filename)
    {
        super(filename);
    }
}
