package progress.message.broker;

/**
 * This interface represents classes that contain operations that must be
 * completed in a certain order, but not necessarily during the same thread
 * as when they are queued.  Typically, an instance of this class will be
 * queued, the time at which it should be rechecked is specified, and the
 * postProcess() method will be called in a later thread if the ft field
 * can't be drained immediately.
 */
interface IPostponedOperation
{
    /**
     * Returns the size of this object in memory
     */
    public int memsize();

    /**
     * Returns the id associated with this postponed operation
     */
    public long getId();

    /**
     * Called to try postProcessing the operation.  Typically, this would
     * try to drain the fluke thread under some condition before proceeding.
     * If this method returns and fThreadNotDrained() returns true, the
     * waitDrained() method will be called to actually drain the thread.
     */
    public void postProcess() throws InterruptedException;

    /**
     * Called if fThreadNotDrained() returns true to allow the operation
     * to perform any processing needed while waiting.
     */
    public void preProcess();

    /**
     * Returns true if this operation has already been post-processed.
     */
    public boolean isPostProcessed();

    /**
     * Returns the operation that was postponed
     */
    public MsgSaverOp getOperation();
}
