package progress.message.broker;

import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;

import java.util.Enumeration;
import java.util.List;

import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.msg.IMgram;
import progress.message.util.IndexedList;

/**
 * Broker-side queue. The state constants below run from STOPPED(0) through RESTORING, OPEN,
 * STARTED and CLOSING to CLOSED(5).
 */
public interface IAgentQueue extends IQueueInfo {
    public final static  int STOPPED = 0;
    public final static  int RESTORING = 1;
    public final static  int OPEN = 2;
    public final static  int STARTED = 3;
    public final static  int CLOSING = 4;
    public final static  int CLOSED = 5;
    
    /**
     * Metric identities are shared static constants. They are created once when the interface is
     * initialised and are registered per instance through enableInstanceMetric.
     */
    public static final IMetricIdentity QUEUE_MSGS_RECEIVEDPERSECOND_METRIC = MetricsFactory.createMetricIdentity(new String[] {"queue", "messages", "ReceivedPerSecond" }); 
    public static final IMetricIdentity QUEUE_MSGS_DELIVEREDPERSECOND_METRIC = MetricsFactory.createMetricIdentity(new String[] {"queue", "messages", "DeliveredPerSecond" }); 
    public static final IMetricIdentity QUEUE_BYTES_RECEIVEDPERSECOND_METRIC = MetricsFactory.createMetricIdentity(new String[] {"queue", "bytes", "ReceivedPerSecond" }); 
    public static final IMetricIdentity QUEUE_BYTES_DELIVEREDPERSECOND_METRIC = MetricsFactory.createMetricIdentity(new String[] {"queue", "bytes", "DeliveredPerSecond" }); 
    
    public static final IMetricIdentity QUEUE_MSGS_MAXDEPTH_METRIC = MetricsFactory.createMetricIdentity(new String[]{"queue", "messages", "MaxDepth" });
    public static final IMetricIdentity QUEUE_MSGS_COUNT_METRIC = MetricsFactory.createMetricIdentity(new String[]{"queue", "messages", "Count" });
    public static final IMetricIdentity QUEUE_MSGS_SIZE_METRIC = MetricsFactory.createMetricIdentity(new String[]{"queue", "messages", "Size" });
    public static final IMetricIdentity QUEUE_MSGS_MAXAGE_METRIC = MetricsFactory.createMetricIdentity(new String[]{"queue", "messages", "MaxAge" });
    public static final IMetricIdentity QUEUE_MSGS_TIMEINQUEUE_METRIC = MetricsFactory.createMetricIdentity(new String[]{"queue", "messages", "TimeInQueue" });
    
    /**
     * Removes expired messages from the queue.
     */
    public void clearExpiredMsgs() throws InterruptedException;

    /**
     * Returns number of non delayable receivers
     */
    public int getNonDelayableReceiverCount();

    /**
     * Requests up to batchSize messages at the given priority. ack says whether delivery requires
     * an acknowledgement.
     */
    public void get(long trackingNum, short priority, int batchSize, boolean ack);

    public String getQueueAddress();

    /**
     * useReservedSize means the space was already reserved, so restored messages are not counted
     * against the limit again.
     */
    public void restore(IndexedList messages, boolean useReservedSize, boolean j2eeTransaction);

    public void restore(Enumeration messages, boolean useReservedSize, boolean j2eeTransaction);

    /**
     * Releases space taken by reserve(int). Calls should be paired with successful reserve calls
     * so the accounting stays balanced.
     */
    public void unreserve(int numMsgs);

    /**
     * Returns false when the reservation would exceed the queue limit. forceReserve skips that
     * limit check.
     */
    public boolean reserve(int numMsgs);

    /**
     * Returns true if reserve succeeds.
     */
    public boolean reserve(IMgram msg);

    public void onOutstandingLocalClientGetRequests();

    /**
     * top level processing of ItemAck
     */
    public void acknowledge(long trackingNum, long clientID);

    /**
     * Remote and local get requests are cleared separately. The per-client variants drop only that
     * client's requests.
     */
    void clearAllRemoteRequests();

    void clearLocalRequests(long clientId);

    void clearRemoteRequests(long clientId);

    /**
     * @param RemoteDest -
     *            True for calls originating remotely
     */
    public int dispatch(long trackingNum, int badSriCount, boolean RemoteDest) throws InterruptedException;

    /**
     * IMgram at top of queue is removed.
     */
    public IMgram dequeue(long trackingNum) throws InterruptedException;

    /**
     * Removes the message with the given tracking number from the queue.
     * 
     * @param trackingNum
     *            primary tracking number
     */
    public IMgram dequeueByTrackingNum(long trackingNum);

    /**
     * IMgram is added to end of queue.
     */
    public void enqueue(IMgram msg);

    /**
     * May block. It throws InterruptedException when interrupted.
     */
    public void clear() throws InterruptedException;

    /**
     * Closes the queue.
     */
    public void close();

    /**
     * Closes the browser if there is no more receivers or browsers.
     * 
     * @return true if queue closed, otherwise false
     */
    public boolean closeBrowser(long brws);

    /**
     * Closes the receiver.
     */
    public void closeReceiver(long rcv);

    /**
     * Decrements the non-delayable receiver count
     */
    public void decrementNonDelayableReceiverCount();

    /**
     * @return the dequeueLock
     */
    public Object getDequeueLock();

    /**
     * @return MessageGroupHandle representation of this queue
     */
    public IMessageGroupHandle getMessageGroupHandle();

    /**
     * Returns the number of threads that has opened this queue.
     * 
     * @return The number of threads.
     */
    public int getReceiverCount();

    /**
     * The same limit is exposed in bytes and in kilobytes. The kilobyte form uses 1 KB as its
     * unit.
     */
    public long getMaxQueueSizeInBytes();

    public int getMaxQueueSizeInKiloBytes();

    /**
     * Increments the non-delayable receiver count
     */
    public void incrementNonDelayableReceiverCount();

    /**
     * Reserves space for the message without checking the queue limit.
     */
    public boolean forceReserve(IMgram msg);

    public void forcedSave();
    
    public boolean isReadOnly();

    public boolean isWriteExclusive();

    public boolean isWriteOnly();

    /**
     * Opens this queue for browsing.
     * 
     * @exception ParseException
     *                when a bad selector is specified.
     */
    public boolean openBrowser(long ss) throws ParseException, TokenMgrError;

    /**
     * The String argument is an extra selector-style expression. A malformed one raises
     * ParseException or TokenMgrError.
     */
    public boolean openBrowser(long ss, String mh) throws ParseException, TokenMgrError;

    /**
     * Opens this queue for message retrieval *
     */
    public boolean openReceiver(long rcv) throws ParseException, TokenMgrError;

    public boolean openReceiver(long rcv, String mess) throws ParseException, TokenMgrError;

    /**
     * Adds the message under the given tracking number, which dequeueByTrackingNum and acknowledge
     * later use as the key.
     */
    public void put(IMgram msg, long trackingNum);

    /**
     * Restores the given messages into the queue.
     * 
     * @param restoreList
     *            the messages to restore
     */
    public void restore(List restoreList);

    /**
     * Sets exclusive read mode.
     */
    public void setReadExclusiveMode(boolean readExclusive);

    /**
     * Sets read only mode.
     */
    public void setReadOnlyMode(boolean readOnly);

    /**
     * Sets exclusive write mode.
     */
    public void setWriteExclusiveMode(boolean writeExclusive);

    /**
     * Sets write only mode.
     */
    public void setWriteOnlyMode(boolean writeOnly);

    /**
     * Enables or disables flow control for senders when the queue is full.
     */
    public void setFlowControl(boolean flow);

    public void setGlobal(boolean globalQueue);

    public void setClustered(boolean clusterQueue);

    public void setMaxQueueSizeInBytes(long maxSize);

    /**
     * Set the length of the queue considering KiloByte as the base unit of measure.
     * 
     * @param maxSize
     *            integer size in KiloByte
     */
    public void setMaxQueueSizeInKiloBytes(int maxSize);

    /**
     * Starts this queue. The queue is not considered started and hence will not cause destinations to be instantiated until this method is
     * called.
     */
    public void start();
    
    
    /**
     * If this method is called, it blocks the caller until the request
     * is actually queued as an event in the dispatch queue.
     */
    public void startDelivery(long rcvclientID);

    //process dispatch request in batch.
    public void processDispatchRequests() throws InterruptedException;

    
    /**
     * Current fill level against the maximum size, as a percentage.
     */
    long getPercentageFull();

    /**
     * Returns true if the Log flush can be DELAYED based on configuration settings.
     */
    boolean canLogFlushBeDelayed();

    /** Disable/enable instance metric. 
     * This can be used to activate/deactivate metrics upon usage.
     * @param metric the metric identity
     */
    void disableInstanceMetric(IMetricIdentity metric);
    /**
     * Turns on a per-instance metric through the given registrar. disableInstanceMetric turns it
     * off.
     */
    void enableInstanceMetric(IMetricsRegistrar metricsRegistrar, IMetricIdentity metric);
}
