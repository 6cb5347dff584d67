package progress.message.broker;

import progress.message.msg.IMgram;

/*
 * <code>IRemoteBroker</code> represents a one node of a collective
 * of brokers in an dynamic processing collective.
 */
public interface IRemoteBroker
{
    /**
     * Can block while sending and returns whether the message was sent.
     */
    public boolean send(IMgram m)
        throws InterruptedException;

    public void sendThrough(IMgram m);

    public long getClientID();

    public String getNodeName();

    public String getPendingQueueName();

    public String getBrokerName();

    public String getConnectURL();

    public boolean isConnected();

    public boolean isConnecting();

    public boolean isNeighbor();

    public boolean isHttp();

    /**
     * The in-doubt time can be read and set, and expireInDoubt expires messages after it.
     */
    public boolean hasInDoubtState();

    public long getInDoubtTime();

    public void setInDoubtTime(long time);

    public int getInDoubtQMsgsCount();

    public int getPendingQMsgsCount();

    public void expireInDoubt() throws InterruptedException;

	/**
	 * The listener that is passed in is used to notify the caller when sending or dispatching can
	 * resume.
	 */
	public boolean isOkToSend(PublishLimiterNotify plimNotify);
	
	public boolean isOkToDispatch(IMinEnqueuePriorityListener listener);
	
	/**
	 * Returns the lowest priority this broker currently accepts for sending.
	 */
	public int getMinSendPriority(PublishLimiterNotify plimNotify);

    /**
     *  Method to reap those PQM mesages that have expired.
     */
    public void expireSent() throws InterruptedException;
}
