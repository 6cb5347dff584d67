package progress.message.broker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.StringUtil;
import progress.message.zclient.FastVector;
import progress.message.zclient.SessionConfig;

/**
 * Stores data about the target and tracking information required for an LBS
 * message in transit. This is stapled into the LBS target message's payload.
 * <p>
 * This class is not fully thread safe, but does protect the very quickly
 * changing transitHistory vector as part of message reception.
 * 
 */
public class LBSTrackingInfo
{
	// version byte written at the start of the serialized form
	private static byte VERSION = 1;

	// lists of brokers this LBS message has been through
	private FastVector transitHistory;

	// sticky list of collective names which must all be updated to ACK
	private FastVector targetGroups;

	// Transit History & Processor Information
	// -------------------------------------------------------------

	/**
	 * Add a new entry to the transit history for this message
	 * 
	 * @param brokerId
	 *            - current broker id
	 */
	public synchronized void addTransitHistory(long brokerId)
	{
		if(transitHistory == null)
		{ transitHistory = new FastVector(); }

		// Entries are appended in arrival order, so the list records the route. The same broker id
		// can appear more than once.
		transitHistory.addElement(new Long(brokerId));
	}

	/**
	 * Replace the current transit history for this object.
	 * 
	 * @param source
	 *            - the vector of Longs (or empty)
	 */
	public synchronized void copyTransitHistory(FastVector source)
	{
		// An empty source is treated the same as none, leaving the field null. Otherwise the
		// elements are copied into a new vector, so later changes to the source's size do not
		// affect this object.
		if(source == null || source.m_count == 0)
		{ transitHistory = null; }
		else
		{
			transitHistory = new FastVector();
			addElement(source, transitHistory);
		}
	}

	/**
	 * determine if a particular Long id (representing a broker id) is in the
	 * current transit history list for the message.
	 * 
	 * @param id
	 *            - broker id to find
	 * @return true if this broker id was saved in the history list, false
	 *         otherwise
	 */
	public synchronized boolean isInTransitHistory(long id)
	{
		if(transitHistory == null)
		{ return false; }

		for(int i = 0; i < transitHistory.m_count; i++)
		{
			long history = ((Long)transitHistory.m_data[i]).longValue();
			if(history == id)
			{ return true; }
		}
		return false;
	}

	/**
	 * Get the list of ids of all brokers which have processed this
	 * message.
	 * 
	 * @return array of broker ids (or an empty one).
	 */
	public synchronized long[] getTransitHistoryArray()
	{
		if(transitHistory == null)
		{ return new long[0]; }

		long[] visited = new long[transitHistory.m_count];

		for(int i = 0; i < transitHistory.m_count; i++)
		{
			long broker_id = ((Long)transitHistory.m_data[i]).longValue();
			visited[i] = broker_id;
		}

		return visited;
	}

	/**
	 * Determine the hop count for this message.
	 * 
	 * @return number of entries in transit history
	 */
	public synchronized int getHopCount()
	{
		if(transitHistory == null)
		{ return 0; }

		return transitHistory.m_count;
	}

	/**
	 * Get the fully serialized length of the targets list.
	 * 
	 * @return the length including the integer count
	 */
	public synchronized int getTargetSerializedLength()
	{
		// include the integer count
		int ret = 4;

		if(targetGroups != null)
		{
			for(int i = 0; i < targetGroups.m_count; i++)
			{
				// The result is 4 bytes for the count plus StringUtil.lengthUTF of each group
				// name. With no groups the result is 4.
				ret += StringUtil.lengthUTF((String)targetGroups.m_data[i]);
			}
		}

		return ret;
	}

	/**
	 * get the target count in this sticky wrapper
	 * 
	 * @return 0 if no targets are found
	 */
	public synchronized int getTargetCount()
	{
		if(targetGroups == null)
		{ return 0; }

		return targetGroups.m_count;
	}

	/**
	 * returns the current transit history for this lbs message.
	 * DO NOT MODIFY THIS VECTOR.
	 * 
	 * @return current history vector
	 */
	public synchronized FastVector getTransitHistory()
	{ return transitHistory; }

	// Target Information
	// -----------------------------------------------------------

	/**
	 * Add a new entry to the target groups list.
	 * 
	 * @param group
	 *            - name of collective
	 */
	public synchronized void addTargetGroup(String group)
	{
		if(targetGroups == null)
		{ targetGroups = new FastVector(); }

		targetGroups.addElement(group);
	}

	/**
	 * Sets the target groups list. Do not share with this object
	 * (can mutate internal state)
	 * 
	 * @param groups
	 *            - what to put there
	 */
	public synchronized void setTargetGroups(FastVector groups)
	{ targetGroups = groups; }

	/**
	 * PLEASE DO NOT MODIFY THIS LIST
	 * 
	 * @return the list of collectives which are "pinned"
	 */
	public synchronized FastVector getTargetGroups()
	{ return targetGroups; }

	/**
	 * Put all the information from this object into a FastVector appropriate
	 * for putting into a message gram
	 * 
	 * @return Vector with all objects are immutable
	 */
	public FastVector toTransitVector()
	{
		// This method is not synchronized. The layout is an Integer hop count, that many Longs,
		// then the group names with no count of their own. For example, hops [5, 9] and groups [A]
		// give [2, 5, 9, "A"].
		FastVector ret = new FastVector();
		if(transitHistory != null)
		{
			ret.addElement(new Integer(transitHistory.m_count));
			addElement(transitHistory, ret);
		}
		else
		{ ret.addElement(new Integer(0)); }

		// is this all we have?
		if(targetGroups == null)
		{ return ret; }

		addElement(targetGroups, ret);
		return ret;
	}

	/**
	 * The parameter shadows the field and is used for both lists. It appends every element of the
	 * first vector to the second, and both vectors then share the same element objects.
	 */
	private void addElement(FastVector targetGroups, FastVector ret)
	{
		for(int i = 0; i < targetGroups.m_count; i++)
		{
			ret.addElement(targetGroups.m_data[i]);
		}
	}

	/**
	 * Does the current wrapper contain a certain target collective name?
	 * 
	 * @param groupName
	 *            - collective name to find
	 * @return true if it is contained
	 */
	public synchronized boolean containsTarget(String groupName)
	{
		if(targetGroups == null)
		{ return false; }

		for(int i = 0; i < targetGroups.m_count; i++)
		{
			// Equality is tested from the argument side, so groupName must not be null when any
			// targets exist.
			if(groupName.equals((String)targetGroups.m_data[i]))
			{ return true; }
		}

		return false;
	}

	/**
	 * Write all the data for this object to the stream.
	 * 
	 * @param out
	 *            - data output (probably from a MessageMgram that is already
	 *            setup)
	 * @throws IOException
	 *             used by the underlying streams
	 */
	public synchronized void writeToStream(DataOutput out) throws IOException
	{
		// The layout is a version byte, an int hop count, one long per hop, an int group count,
		// then one writeUTF per group. For example, one hop and no groups take 1 + 4 + 8 + 4 = 17
		// bytes.
		out.writeByte(VERSION);

		// put the transit data
		// --------------------
		if(transitHistory != null)
		{
			out.writeInt(transitHistory.m_count);
			for(int i = 0; i < transitHistory.m_count; i++)
			{
				out.writeLong(((Long)transitHistory.m_data[i]).longValue());
			}
		}
		else
		{ out.writeInt(0); }

		writeTargetGroupsToStream(out);
	}

	/**
	 * Read all data in this object from the stream
	 * 
	 * @param in
	 *            - from the message gram
	 * @throws IOException
	 *             from the underlying streams
	 */
	public synchronized void readFromStream(DataInput in) throws IOException
	{
		// the version is read but not used
		in.readByte();

		// read in and set into memory
		// ---------------------------
		int hops = in.readInt();
		// A count of zero or less leaves transitHistory as it was rather than clearing it.
		// targetGroups, by contrast, is always replaced.
		if(hops > 0)
		{
			transitHistory = new FastVector(hops);
			for(int i = 0; i < hops; i++)
			{
				transitHistory.addElement(new Long(in.readLong()));
			}
		}

		targetGroups = readTargetGroupsFromStream(in);
	}

	/**
	 * @param out
	 *            - the output to write to
	 * @throws IOException
	 *             any io exception
	 */
	public synchronized void writeTargetGroupsToStream(DataOutput out) throws IOException
	{
		if(targetGroups != null)
		{
			out.writeInt(targetGroups.m_count);
			for(int i = 0; i < targetGroups.m_count; i++)
			{
				out.writeUTF((String)targetGroups.m_data[i]);
			}
		}
		else
		{
			out.writeInt(0);
		}
	}

	/**
	 * read a list of target groups from the datainput. this is available for
	 * public, static access.
	 * 
	 * @param in
	 *            - from stream
	 * @return null or the list of collective strings
	 * @throws IOException
	 *             any io exception
	 */
	public static FastVector readTargetGroupsFromStream(DataInput in) throws IOException
	{
		FastVector ret = null;
		int targets = in.readInt();
		// A count of zero or less returns null, not an empty vector.
		if(targets > 0)
		{
			ret = new FastVector(targets);
			for(int i = 0; i < targets; i++)
			{
				ret.addElement(in.readUTF());
			}
		}
		return ret;
	}

	@Override
	public synchronized String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("LBS Tracking: Hops: ["); //$NON-NLS-1$
		sb.append(transitHistory == null ? 0 : transitHistory.m_count);

		appendData(sb);

		return appendTargetGroups(sb);
	}

	private void appendData(StringBuffer sb)
	{
		sb.append("], Transit History: ["); //$NON-NLS-1$
		if(transitHistory != null)
		{
			for(int k = 0; k < transitHistory.m_count; k++)
			{
				try
				{
					if(k > 0)
					{ sb.append("-->"); } //$NON-NLS-1$

					long id = ((Long)transitHistory.m_data[k]).longValue();
					// If the id resolves to a registered client, its uid is shown. Any failure
					// falls back to printing the raw Long.
					sb.append(AgentRegistrar.getAgentRegistrar().getClient(id).getUid());
				}
				catch(Exception e)
				{
					sb.append(transitHistory.m_data[k]);
				}
			}
		}

		sb.append("], Groups: ["); //$NON-NLS-1$
	}

	/**
	 * @param sb
	 *            - the stringbuffer to append to
	 * @return the stringbuffer's toString()
	 */
	private String appendTargetGroups(StringBuffer sb)
	{
		// finally the target groups
		if(targetGroups != null)
		{
			for(int k = 0; k < targetGroups.m_count; k++)
			{
				if(k > 0)
				{ sb.append(", "); } //$NON-NLS-1$
				sb.append(targetGroups.m_data[k]);
			}
		}

		sb.append("]"); //$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * This utility method will take the given message m and structure a wrapper
	 * message for when the lbs target message is transported through LBS-aware
	 * brokers. The tracking info is written into the wrapper's payload.
	 * 
	 * @param m
	 *            - the original message fromthe user/application
	 * @param info
	 *            - the current LBS state
	 * @return the wrapper message, or null if writing the tracking info failed
	 */
	public static final IMgram buildLBSTargetWrapper(IMgram m, LBSTrackingInfo info)
	{
		// The second argument is true only when the message has passed through at most one broker.
		IMgram wrapper = MgramFactory.getMgramFactory().buildLBSTargetMessage(m, info.getHopCount() <= 1);
		DataOutput out = wrapper.getPayloadOutputStreamHandle();

		try
		{
			info.writeToStream(out);
			return wrapper;
		}
		catch(IOException e)
		{
			SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
		}

		// Reached only if writing the tracking info failed, so callers must check for null.
		return null;
	}

	/**
	 * This utility method performs the reverse action of
	 * buildLBSTargetWrapper. It decodes the tracking information contained in
	 * the wrapper's payload.
	 * 
	 * @param m
	 *            - from the incoming stream
	 * @return null or the decoded tracking info
	 */
	public static final LBSTrackingInfo unmarshalLBTargetWrapper(IMgram m)
	{
		DataInput in = m.getPayloadInputStreamHandle();
		try
		{
			LBSTrackingInfo info = new LBSTrackingInfo();
			info.readFromStream(in);
			return info;
		}
		catch(IOException e)
		{ SessionConfig.logMessage(e, SessionConfig.getLevelWarning()); }

		// Reached only if reading the payload failed. Callers must check for null.
		return null;
	}

}
