package progress.message.broker;

/**
 * The configuration of one queue, as read from the broker's configuration; the queue
 * processor creates the queue from it at startup.
 */
public class QueueHolder
{
    private String m_queueName;
    private String m_queueType;
    private int m_maxSize;
    private int m_saveThreshold;
    private boolean m_global;
    private boolean m_readExclusive;
    private boolean m_clustered;

    /**
     * The message group settings are not constructor arguments; they keep Java's defaults (false,
     * null, 0) until their setters are called.
     */
    private boolean m_messageGroupEnabled;
    private String m_messageGroupIDPropertyName;
    private int m_messageGroupIdleTimeoutInSeconds;
    private int m_messageGroupMaxWaitTimeInSeconds;
    private int m_messageGroupMinReceivers;

    /**
     * @param maxSize the maximum size of the queue (KB)
     * @param saveThreshold the size (KB) above which messages are kept in the store only
     */
    public QueueHolder(String queueName, String queueType, int maxSize, int saveThreshold,
                       boolean global, boolean readExclusive, boolean clustered)
    {
        m_queueName = queueName;
        m_queueType = queueType;
        // The sizes are taken as given, with no range check here.
        m_maxSize = maxSize;
        m_saveThreshold = saveThreshold;
        m_global = global;
        m_readExclusive = readExclusive;
        m_clustered = clustered;
    }

    public String getQueueName() { return m_queueName; }
    public String getQueueType() { return m_queueType; }
    public int getMaxSize() { return m_maxSize; }
    public int getSaveThreshold() { return m_saveThreshold; }
    public boolean isGlobal() { return m_global; }
    public boolean isReadExclusive() { return m_readExclusive; }
    public boolean isClustered() { return m_clustered; }

    public boolean isMessageGroupEnabled() { return m_messageGroupEnabled; }
    public void setMessageGroupEnabled(boolean enabled) { m_messageGroupEnabled = enabled; }

    public String getMessageGroupIDPropertyName() { return m_messageGroupIDPropertyName; }
    public void setMessageGroupIDPropertyName(String name) { m_messageGroupIDPropertyName = name; }

    public int getMessageGroupIdleTimeoutInSeconds() { return m_messageGroupIdleTimeoutInSeconds; }
    public void setMessageGroupIdleTimeoutInSeconds(int seconds) { m_messageGroupIdleTimeoutInSeconds = seconds; }

    public int getMessageGroupMaxWaitTimeInSeconds() { return m_messageGroupMaxWaitTimeInSeconds; }
    public void setMessageGroupMaxWaitTimeInSeconds(int seconds) { m_messageGroupMaxWaitTimeInSeconds = seconds; }

    public int getMessageGroupMinReceivers() { return m_messageGroupMinReceivers; }
    public void setMessageGroupMinReceivers(int count) { m_messageGroupMinReceivers = count; }

    /** Drops the configuration once the queue has been created from it. */
    public void clear()
    {
        // Only the type and the group property name are dropped; getQueueType returns null
        // afterward, while the other getters keep their values.
        m_queueType = null;
        m_messageGroupIDPropertyName = null;
    }
}
