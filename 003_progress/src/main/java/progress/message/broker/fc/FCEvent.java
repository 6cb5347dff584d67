/*
 * Holds one flow-control report, either blocked or resumed (fixed at construction), whose queue
 * and topic parts are tracked as bits in contentTypeBits. The add*Data methods set those bits
 * along with the destinations or priority, and addBlockingCCData fills in the subscribers and
 * destinations doing the blocking from the receiving side's client context. writeEventData and
 * readEventData mirror each other: a version short, then the subclass's common data, then for each
 * part a presence boolean followed by its data. The resumed/blocked flag is not written, so a
 * reader must be built with the same flag as the writer.
 */
package progress.message.broker.fc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentListener;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.EClientNotRegistered;

// This class represents a flow control report
public abstract class FCEvent {
	/**
	 * Bit for the topic part; PTP_MASK marks the queue part, and both may be set on one event.
	 */
	private static final byte PUBSUB_MASK = 0x1;

	private static final byte PTP_MASK = 0x2;

	private static String BLOCKING_TYPE_PUBSUB = "PUBSUB";

	private static String BLOCKING_TYPE_PTP = "PTP";

	public String[] destinations;

	public int priority;

	public String blockedRoutingNode;

	public String blockedBroker;

	public String blockedUser;

	public String blockedConnectId;

	public String blockedPendingQueue;

	public String receivingBroker;

	public String blockingRoutingNode;

	public String[] blockingDurableSubscriptionNames;

	public String[] blockingDurableUsers;

	// note: the blockingDurable* arrays share an index; element i of each
	// describes the same durable subscriber
	public String[] blockingDurableConnectIds;

	public String[] blockingDurableClientIds;

	// note: the blockingNondurable* arrays share an index; element i of each
	// describes the same non-durable subscriber
	public String[] blockingNondurableUsers;

	public String[] blockingNondurableConnectIds;

	// comma separated subscribed topics of each non-durable subscriber
	public String[] blockingNondurableTopics;

	protected boolean isResumedEvt;

	protected short m_version;

	/**
	 * Bits are only ever OR-ed in by the add and read methods, never cleared, so a part once added
	 * stays present.
	 */
	private byte contentTypeBits;

	protected progress.message.broker.IClientContext receiverSideCC;

	protected long m_receiverSideCid;

	public FCEvent(boolean resumed, short version) {
		isResumedEvt = resumed;
		m_version = version;
	}

	/**
	 * m_version stays 0 here until readEventData sets it.
	 */
	public FCEvent(boolean resumed) {
		isResumedEvt = resumed;
	}

	/**
	 * Keeps the caller's array as is and replaces any earlier destinations.
	 */
	public void addQueueBlockedData(String[] dest) {
		contentTypeBits |= PTP_MASK;
		this.destinations = dest;
	}

	/**
	 * Stored as a one-element array because writeQueueResumedData writes only element 0.
	 */
	public void addQueueResumedData(String dest) {
		contentTypeBits |= PTP_MASK;
		this.destinations = new String[1];
		this.destinations[0] = dest;
	}

	/**
	 * Blocked and resumed topic data share the priority field; it is written as one byte, so
	 * values outside -128..127 wrap.
	 */
	public void addTopicBlockedData(int prio) {
		contentTypeBits |= PUBSUB_MASK;
		this.priority = prio;
	}

	public void addTopicResumedData(int prio) {
		contentTypeBits |= PUBSUB_MASK;
		this.priority = prio;
	}

	/**
	 * All four arrays get the same size so index i describes the same durable subscriber in each.
	 */
	void initDurableData(int size) {
		blockingDurableSubscriptionNames = new String[size];
		blockingDurableUsers = new String[size];
		blockingDurableConnectIds = new String[size];
		blockingDurableClientIds = new String[size];
	}

	void initNondurableData(int size) {
		blockingNondurableUsers = new String[size];
		blockingNondurableConnectIds = new String[size];
		blockingNondurableTopics = new String[size];
	}

	void initDestData(int size) {
		destinations = new String[size];
	}

	/**
	 * Looks the receiving client up by m_receiverSideCid; the registrar lookup can throw
	 * EClientNotRegistered.
	 */
	void addBlockingCCData() throws EClientNotRegistered {
		progress.message.broker.IClientContext client = AgentRegistrar.getAgentRegistrar().getClient(m_receiverSideCid);
		addBlockingCCData(client);
	}

	void addBlockingCCData(progress.message.broker.IClientContext receivingSideCC) throws EClientNotRegistered {
		ArrayList nondurCCs = new ArrayList();
		ArrayList durCCs = new ArrayList();
		if (hasPubSubData()) {
			// Subscribers are gathered only when the topic bit is set; otherwise both lists stay
			// empty and every subscriber array is sized zero, never left null.
			receivingSideCC.getPublishLimiter().addBlockingSubscribers(priority, durCCs, nondurCCs);
		}
		int size = durCCs.size();
		initDurableData(size);
		if (!durCCs.isEmpty()) {
			Iterator it = durCCs.iterator();
			progress.message.broker.IClientContext cc;
			String cid;
			int i = 0;
			while (it.hasNext()) {
				cc = (progress.message.broker.IClientContext) it.next();
				blockingDurableUsers[i] = cc.getUid();
				// A missing client id becomes "" so the array holds no nulls.
				cid = progress.message.zclient.SessionConfig.getDurableJMSClientIDFromAppid(cc.getAppid());
				if (cid == null)
					cid = "";
				blockingDurableClientIds[i] = cid;
				blockingDurableSubscriptionNames[i] = progress.message.zclient.SessionConfig.getDurableSubNameFromAppid(cc.getAppid());
				String connid = "";
				if (cc.isConnected()) {
					AgentConnection con = cc.getConnection();
					if (con != null) {
						AgentListener listener = con.getAgentListener();
						if (listener != null) {
							connid = listener.getChan0Appid();
							if (connid != null) {
								// Drops the trailing marker, e.g. "abc$CONNECTION$" becomes "abc";
								// connid stays "" when the client is not connected or has no
								// connection or listener.
								if (connid.endsWith("$CONNECTION$"))
									connid = connid.substring(0, connid.lastIndexOf("$CONNECTION$"));
							}
						}
					}
				}
				blockingDurableConnectIds[i] = connid;
				i++;
			}
		}
		size = nondurCCs.size();
		initNondurableData(size);
		if (!nondurCCs.isEmpty()) {
			Iterator it = nondurCCs.iterator();
			progress.message.broker.IClientContext cc;
			int i = 0;
			while (it.hasNext()) {
				cc = (progress.message.broker.IClientContext) it.next();
				blockingNondurableUsers[i] = cc.getUid();
				String connid = cc.getAppid();
				try {
					// Interbroker contexts keep the raw appid, and an appid the parser rejects
					// with IllegalArgumentException is kept raw as well.
					if (!cc.isInterbroker())
						connid = progress.message.zclient.SessionConfig.getConnectIDFromSubscriberAppid(connid);
				} catch (IllegalArgumentException e) {
					// no-op
				}
				blockingNondurableConnectIds[i] = connid;
				java.util.Enumeration subscribedSubjects = cc.getSubscriptions().keys();
				StringBuilder buf = new StringBuilder();
				boolean firstSubject = true;
				while (subscribedSubjects.hasMoreElements()) {
					progress.message.zclient.ISubject subject = (progress.message.zclient.ISubject) subscribedSubjects.nextElement();
					// System subjects are left out unless they are temporary destinations.
					if (subject.isAnySystem() && !subject.isTemporary()) {
						// skip system subscriptions except for temporary
						// destinations
						continue;
					}
					// Subjects are joined with commas, e.g. "a" and "b" give "a,b"; no eligible
					// subjects give "".
					if (firstSubject)
						firstSubject = false;
					else
						buf.append(',');
					buf.append(subject.getSubjectString());
				}
				blockingNondurableTopics[i] = buf.toString();
				i++;
			}
		}
		// destinations is replaced only when the flow controller reports at least one blocking
		// destination; otherwise the earlier value is kept.
		if (hasPtpData()) {
			progress.message.broker.IFlowController ifc = receivingSideCC.getFlowController();
			if (ifc != null) {
				ArrayList ccdests = new ArrayList();
				ifc.addBlockingDestinations(ccdests);
				if (!ccdests.isEmpty()) {
					destinations = new String[ccdests.size()];
					Iterator it = ccdests.iterator();
					int i = 0;
					while (it.hasNext())
						destinations[i++] = (String) it.next();
				}
			}
		}
	}

	/**
	 * PTP comes before PUBSUB, so both bits give ["PTP","PUBSUB"] and no bits give an empty array.
	 */
	public String[] getContentTypes() {
		int size = 0;
		if (hasPtpData())
			size++;
		if (hasPubSubData())
			size++;
		String[] result = new String[size];
		int i = 0;
		if (hasPtpData())
			result[i++] = BLOCKING_TYPE_PTP;
		if (hasPubSubData())
			result[i++] = BLOCKING_TYPE_PUBSUB;
		return result;
	}

	public abstract void writeCommonData(DataOutput out) throws IOException;

	public abstract void readCommonData(DataInput in) throws IOException;

	public boolean hasPtpData() {
		return ((contentTypeBits & PTP_MASK) != 0);
	}

	public boolean hasPubSubData() {
		return ((contentTypeBits & PUBSUB_MASK) != 0);
	}

	/**
	 * The version is written first so readEventData can read it before the subclass's common data.
	 */
	public void writeEventData(DataOutput out) throws IOException {
		out.writeShort(m_version);
		writeCommonData(out);
		if (!isResumedEvt)
			writeBlockedData(out);
		else
			writeResumedData(out);
	}

	/**
	 * Each part is preceded by a boolean so the reader knows whether its data follows.
	 */
	protected void writeBlockedData(DataOutput out) throws IOException {
		if ((contentTypeBits & PTP_MASK) != 0) {
			out.writeBoolean(true);
			writeQueueBlockedData(out);
		} else {
			out.writeBoolean(false);
		}
		if ((contentTypeBits & PUBSUB_MASK) != 0) {
			out.writeBoolean(true);
			writeTopicBlockedData(out);
		} else {
			out.writeBoolean(false);
		}
	}

	protected void writeResumedData(DataOutput out) throws IOException {
		if ((contentTypeBits & PTP_MASK) != 0) {
			out.writeBoolean(true);
			writeQueueResumedData(out);
		} else {
			out.writeBoolean(false);
		}
		if ((contentTypeBits & PUBSUB_MASK) != 0) {
			out.writeBoolean(true);
			writeTopicResumedData(out);
		} else {
			out.writeBoolean(false);
		}
	}

	protected void writeTopicBlockedData(DataOutput out) throws IOException {
		out.writeByte((byte) priority);
	}

	/**
	 * Writes an int count followed by each name in UTF form.
	 */
	protected void writeQueueBlockedData(DataOutput out) throws IOException {
		out.writeInt(destinations.length);
		for (int i = 0; i < destinations.length; i++) {
			String dest = destinations[i];
			writeDestination(dest, out);
		}
	}

	protected void writeTopicResumedData(DataOutput out) throws IOException {
		out.writeByte((byte) priority);
	}

	/**
	 * Only the first destination is sent, matching the single one read back by
	 * readQueueResumedData.
	 */
	protected void writeQueueResumedData(DataOutput out) throws IOException {
		String dest = destinations[0];
		writeDestination(dest, out);
	}

	/**
	 * E.g. "$Q.orders" is written as "orders"; reading does not restore the prefix.
	 */
	private static void writeDestination(String dest, DataOutput out) throws IOException {
		// strip the queue prefix before writing the destination name
		final String QUEUE_PREFIX = "$Q.";
		if (dest.startsWith(QUEUE_PREFIX)) {
			out.writeUTF(dest.substring(QUEUE_PREFIX.length()));
		} else {
			out.writeUTF(dest);
		}
	}

	public void readEventData(DataInput in) throws IOException {
		m_version = in.readShort();
		readCommonData(in);
		if (!isResumedEvt)
			readBlockedData(in);
		else
			readResumedData(in);
	}

	/**
	 * An absent part yields zero-length arrays, so callers see empty data rather than null.
	 */
	protected void readBlockedData(DataInput in) throws IOException {
		boolean hasPtp = in.readBoolean();
		if (hasPtp)
			readQueueBlockedData(in);
		else
			initDestData(0);
		boolean hasPubSub = in.readBoolean();
		if (hasPubSub)
			readTopicBlockedData(in);
		else {
			initDurableData(0);
			initNondurableData(0);
		}
	}

	protected void readQueueBlockedData(DataInput in) throws IOException {
		int count = in.readInt();
		// A negative count is rejected before any destination is read.
		if (count < 0)
			throw new IOException("Invalid destination count: " + count);
		ArrayList blockingDests = new ArrayList();
		for (int i = 0; i < count; i++)
			blockingDests.add(in.readUTF());
		this.destinations = (String[]) blockingDests.toArray(new String[blockingDests.size()]);
		contentTypeBits |= PTP_MASK;
	}

	protected void readTopicBlockedData(DataInput in) throws IOException {
		// readByte is signed, so the priority read back lies in -128..127.
		priority = in.readByte();
		contentTypeBits |= PUBSUB_MASK;
	}

	protected void readResumedData(DataInput in) throws IOException {
		boolean hasPtp = in.readBoolean();
		if (hasPtp)
			readQueueResumedData(in);
		else {
			// With no queue part, a resumed event gets a one-element array holding "", not an
			// empty array.
			initDestData(1);
			destinations[0] = "";
		}
		boolean hasPubSub = in.readBoolean();
		// With no topic part, priority is left at its current value.
		if (hasPubSub)
			readTopicResumedData(in);
	}

	protected void readQueueResumedData(DataInput in) throws IOException {
		String[] blockingDests = new String[1];
		blockingDests[0] = in.readUTF();
		this.destinations = blockingDests;
		contentTypeBits |= PTP_MASK;
	}

	protected void readTopicResumedData(DataInput in) throws IOException {
		priority = in.readByte();
		contentTypeBits |= PUBSUB_MASK;
	}
}
