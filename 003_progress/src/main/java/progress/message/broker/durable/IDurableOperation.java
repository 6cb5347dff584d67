package progress.message.broker.durable;

import java.io.IOException;

import progress.message.broker.BrokerDatabase;

/**
 * This interface is used by callable durable operations.
 */
public interface IDurableOperation {
    /**
     * Performs the required operation.
     */
    public void doit(BrokerDatabase mh) throws IOException;

    /**
     * defines a method to be called by the executing thread.
     */
    public void postProcess() throws InterruptedException;

    /**
     * Operations can either be replicated to the peer broker in a broker group
     * where they operations are issued, or be performed locally.
     */
    public boolean isReplicateable();
}
