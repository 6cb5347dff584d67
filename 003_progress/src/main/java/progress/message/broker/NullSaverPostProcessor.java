package progress.message.broker;

/**
 * A saver post processor that does nothing.
 */
public class NullSaverPostProcessor implements ISaverPostProcessor
{
    /**
     * Used where a saver post processor is required but no post-run work is wanted.
     */
    public NullSaverPostProcessor()
    {
        super();
    }

    /**
     * Do some post processing processing after running the saver.
     * For the NullSaverPostProcessor do nothing
     * 
     * @throws InterruptedException
     */
    public void doPostProcessing() throws InterruptedException
    {
    }
}
