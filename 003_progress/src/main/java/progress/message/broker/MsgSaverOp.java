package progress.message.broker;

import java.io.IOException;

import progress.message.ft.IFTEventProcessor;

/**
 * Interface the MsgSaver uses to execute message operations submitted 
 * by other threads.
 *
 */
public interface MsgSaverOp
{
    /**
     * Called by save thread to perform the database operation
     *  
     */
    public void doit(BrokerDatabase db) throws IOException;
    
    /**
     * Called by the save thread after the doit().
     * @throws InterruptedException 
     */
    public void postProcess()
    throws InterruptedException;
    
    /**
     * Used by message saver to set a callback for postProcess() 
     */
    public void setPostProcessor(ISaverPostProcessor p);
    
    /** 
     * Return true if this operation has state that needs to be serialized
     * to replicate to the standby system.
     */
    public boolean isReplicateable();
    /**
     * Like isReplicateable, but for state that is only known after doit has run.
     */
    public boolean replicatePostDoit();
    
    /**
     * Returns true if there is ft meta state for this op.
     */
    public boolean hasFTMetaState();
    
    /**
     * Updates the ft meta state of a replicate-able op.
     * @throws InterruptedException 
     */
    public void updateFTMetaState(IFTEventProcessor eProc)
    throws InterruptedException;

    /**
     * Return the messageId of the message if the save op is for a
     * message.
     */
    public long getMessageId();
    
    /**
     * The message saver will attempt to mark this message so the 
     * underlying object can track that it has been saved.
     */
    public boolean markProcessedBySaver();

}
