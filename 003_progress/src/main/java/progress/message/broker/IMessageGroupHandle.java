package progress.message.broker;

import java.util.List;

import progress.message.msg.IMgram;

/**
 * Tracks which consumer each message group is assigned to on a queue.
 */
public interface IMessageGroupHandle {

	/**
	 * Removes subscriptions, and unassigns any message group assignments, if disconnected client was part of any assignment.
	 * @param clientID
	 */
	void onDisconnectClient(long clientID);
	
	/**
	 * Unassigns message groups from all assigned clients, for given queue name, then reassigns the message groups among the remaining available consumers, but only if message group is not locked. 
	 * @param queueName
	 */
	void onQueueMessageGroupSubscription(long clientId, String queueName);
	
	/**
	 * Reassigns message group to consumer
	 * @param secSubID
	 * @param messageGroupID
	 */
	void redoQueueMessageGroupAssign(long secSubID, String messageGroupID);

	/**
	 * unassigns message groups among clients, and redeclassifies the queue messages (per group) into their native destination (global, shared or exclusive) 
	 * @param queueMessageGroups
	 */
	void redoQueueMessageGroupUnassign(List<String> queueMessageGroups);
	
	/**
	 * Message group algorithm isn't started yet, just load message group to clientid structures, assume each group id is disassociated with client id
	 * @param brokerClientID - may be bogus ID, don't check for validity or consistency
	 * @param groups
	 */
	void redoSyncQueueMessageGroups(long brokerClientID, List<String> groups);
	
	/**
	 * Called when durable subscription goes away, and ready to re-route messages onto another subscriber assigned to this messageGroupID.
	 * 
	 * @param groupMsg
	 * @param suid
	 */
	boolean onNewMgram(IMgram groupMsg, IClientContext suid);
	
	/**
	 * Returns whether message grouping is enabled.
	 */
	public abstract boolean isMessageGroupEnabled();

	/**
	 * Both timeouts are given in seconds.
	 */
	public abstract void setMessageGroupIdleTimeoutInSeconds(int grpTimeout);

	public abstract void setMessageGroupMaxWaitTimeInSeconds(int grpMaxTime);

	/**
	 * Sets the minimum number of receivers for message groups.
	 */
	public void setMessageGroupMinReceivers(int minNum);

	/**
	 * Throws ECannotFlushEvents if the group assignments cannot be written.
	 */
	public void writeSyncGroupAssignments() throws ECannotFlushEvents;
}
