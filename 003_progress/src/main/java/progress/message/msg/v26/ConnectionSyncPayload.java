package progress.message.msg.v26;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;

import progress.message.msg.IConnectionSyncHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.AutoVec;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.xonce.ConnectionSyncData;

/**
 * The payload of a connection sync mgram (type 32), which client and broker exchange after a
 * fault tolerant reconnect: the state of each channel of the connection, as a vector of
 * ConnectionSyncData indexed by channel, where an empty slot means no state for that channel.
 * The body of the default payload holds the number of slots and, for each slot, a boolean
 * telling whether it is filled and then the slot's data as ConnectionSyncData writes it.
 * The body is rewritten from the vector on sync after it was set.
 */
final class ConnectionSyncPayload extends DefaultPayload implements IConnectionSyncHandle
{
	private AutoVec m_data = new AutoVec();

	/** false when the vector was set since the body was last written */
	private boolean m_syncd = false;

	ConnectionSyncPayload(Mgram m)
	{
		super(m);
	}

	/**
	 * COPY CONSTRUCTOR
	 */
	private ConnectionSyncPayload(ConnectionSyncPayload p, Mgram m)
	{
		super(p, m);
		// The vector is shared with the copy, not duplicated, so slots set through one payload's
		// vector show in the other.
		m_data = p.m_data;
		m_syncd = p.m_syncd;
	}

	/*
	 * The clones keep this class, so the copy still answers for its handle.
	 */

	public Object clone(Mgram m) throws CloneNotSupportedException
	{
		ConnectionSyncPayload p = new ConnectionSyncPayload(this, m);
		cloneInternalData(p);
		return p;
	}

	public Object shallowClone(Mgram m) throws CloneNotSupportedException
	{
		ConnectionSyncPayload p = new ConnectionSyncPayload(this, m);
		shallowCloneInternalData(p);
		return p;
	}

	public Object protectedClone(Mgram m) throws CloneNotSupportedException
	{
		protectAll();
		ConnectionSyncPayload p = new ConnectionSyncPayload(this, m);
		protectedCloneInternalData(p);
		return p;
	}

	protected void initPayloadFromStream(InputStream is, StreamUtilCounter sc)
		throws IOException, EMgramFormatError
	{
		super.initPayloadFromStream(is, sc);
		DataInput dis = getPayloadInputStreamHandle();
		AutoVec data = new AutoVec();
		// The count comes from the sender. A count of zero or less leaves the vector empty.
		int size = dis.readInt();
		for (int i = 0; i < size; i++)
		{
			// empty slots are set too, so the vector keeps the sender's size
			data.setElementAt(dis.readBoolean() ? ConnectionSyncData.readFromStream(dis) : null, i);
		}
		m_data = data;
		// The body just read already matches the vector, so the next sync does not rewrite it.
		m_syncd = true;
	}

	protected void syncPayload()
	{
		if (!m_syncd)
		{
			try
			{
				DataOutput os = getPayloadOutputStreamHandle();
				// Each slot is written as a presence boolean and then its data, in index order.
				// This is the layout initPayloadFromStream reads back.
				int size = m_data.size();
				os.writeInt(size);
				for (int i = 0; i < size; i++)
				{
					ConnectionSyncData csd = (ConnectionSyncData) m_data.elementAt(i);
					os.writeBoolean(csd != null);
					if (csd != null)
						csd.writeToStream(os);
				}
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
			m_syncd = true;
		}
		// The body must be rewritten before the default payload's own sync, so that the default
		// payload syncs the new bytes.
		super.syncPayload();
	}

	public AutoVec getConnectionSyncData()
	{
		return m_data;
	}

	public void setConnectionSyncData(AutoVec data)
	{
		// A null vector is replaced by an empty one. Sync then writes a count of 0, and the
		// summary never meets null.
		m_data = (data != null) ? data : new AutoVec();
		m_syncd = false;
	}

	public String summaryString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("channels=").append(m_data.numElements());
		for (int i = 0; i < m_data.size(); i++)
		{
			Object csd = m_data.elementAt(i);
			// Only filled slots are listed, each with its channel index.
			if (csd != null)
				sb.append(",[").append(i).append("]=").append(csd);
		}
		return sb.toString();
	}

	IConnectionSyncHandle getConnectionSyncHandle()
	{
		return this;
	}
}
