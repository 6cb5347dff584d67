package progress.message.msg.v25;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.EnhancedByteArrayOutputStream;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.util.TypedOutputStream;
import progress.message.zclient.ISidebandData;

/**
 * Message sideband header. String fields are decoded lazily from their UTF form, and the
 * serialized buffer is cached. Setters mark the buffer dirty, and sync rebuilds it from the
 * fields.
 */
public class SidebandData implements Cloneable, ISidebandData
{
	//Flag values

	static final short TYPE_FLAG               = 0x0001;
	static final short MESSAGEID_FLAG          = 0x0002;
	static final short CORRELATION_ID_FLAG     = 0x0004;
	static final short REPLY_TO_FLAG           = 0x0008;
	static final short TIMESTAMP_FLAG          = 0x0010;
	static final short ROUTING_FLAG            = 0x0020;
	static final short PROPERTIES_FLAG         = 0x0040;
	static final short GSA_PUB_FLAG		= 0x0100;

	//
	// Serialized form
	//

	// The sideband buffer holds, in this order:
	// Int:    Length of buffer
	// Short:  Body Type
	// Short:  Flags
	// String: m_type
	// String: message ID prefix, Long: m_brokerID, Long: m_messageID
	// String: m_correlationID
	// String: m_replyTo
	// Long:   m_timestamp
	// String: m_routing
	// Int and key/value pairs: m_properties

	private boolean m_sidebandDirty = true;
	private byte[] m_sidebandBuffer = null;

	short m_bodyType;            // data body type
	String m_type;
	/**
	 * Holds the string in writeUTF form, length prefix included, so it can be copied straight into
	 * or out of the sideband buffer.
	 */
	byte[] m_typeUTF = null;
	String m_correlationID;
	byte[] m_correlationIDUTF = null;
	String m_replyTo;
	byte[] m_replyToUTF = null;
	long m_timestamp;
	String m_routing;
	byte[] m_routingUTF;
	boolean m_isGSAPublication = false;

	long m_brokerID;             //message broker unique identifier
	long m_messageID;            //connection number and local id
	byte[] m_brokerMessageIDPrefixUTF = null; // message ID prefix in UTF form
	boolean m_hasMessageID = false; // Flag for if this is written out

	int m_serializedLength = 0;
	private boolean m_isReadOnly = false;
	private Hashtable m_properties;

	private static int s_sbMemLength = MemoryUtil.estimateBaseSize(SidebandData.class);
	
	public Object clone()
	{
		try
		{
			SidebandData clone = (SidebandData)super.clone();
			if(m_properties != null)
			{
				clone.m_properties = (Hashtable)m_properties.clone();
			}
			// super.clone shares the arrays. The buffer is copied only when current, since a dirty
			// one is rebuilt on the next sync.
			if (!m_sidebandDirty)
			{
				clone.m_sidebandBuffer = new byte[m_sidebandBuffer.length];
				System.arraycopy(m_sidebandBuffer, 0, clone.m_sidebandBuffer, 0, m_sidebandBuffer.length);
			}
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			throw new EAssertFailure(e.toString(), e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Like clone, but the sideband buffer array stays shared with this instance; only the
	 * properties table is copied.
	 */
	public Object shallowClone()
	{
		try
		{
			SidebandData clone = (SidebandData)super.clone();
			if(m_properties != null)
			{
				clone.m_properties = (Hashtable)m_properties.clone();
			}
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			throw new EAssertFailure(e.toString(), e); //$NON-NLS-1$
		}
	}
	
	public short getBodyType()
	{
		return m_bodyType;
	}

	public void setBodyType(short bodyType)
	{
		checkReadOnly();
		m_bodyType = bodyType;
		m_sidebandDirty = true;
	}

	public String getType()
	{
		if(m_type == null && m_typeUTF != null)
		{
			try
			{
				m_type = StringUtil.UTFToString(m_typeUTF, 0);
			}
			catch(UTFDataFormatException e) { }
		}
		return m_type;
	}

	public void setType(String type)
	{
		checkReadOnly();
		m_type = type;

		// An empty string is kept but has no UTF form and is not serialized, so after a round trip
		// it reads back as null.
		if(type != null && !type.equals(""))
		{
			try
			{
				m_typeUTF = StringUtil.stringToUTF(type);
			}
			catch(UTFDataFormatException e)
			{
			}
		}
		else
		{
			m_typeUTF = null;
		}

		m_sidebandDirty = true;
	}

	public void setMessageID(
		long brokerID, long connectionAndLocalID, String prefixString)
	{
		checkReadOnly();
		try
		{
			m_brokerID = brokerID;
			m_messageID = connectionAndLocalID;
			if (prefixString != null)
				m_brokerMessageIDPrefixUTF = StringUtil.stringToUTF(prefixString);
			else
				m_brokerMessageIDPrefixUTF = null;
		}
		catch(UTFDataFormatException e)
		{
		}
		// Set even when the prefix is null; the ID is then written with an empty prefix.
		m_hasMessageID = true;
		m_sidebandDirty = true;
	}

	public long getBrokerID()
	{
		return m_brokerID;
	}

	public long getConnectionAndLocalID()
	{
		return m_messageID;
	}

	public String getCorrelationID()
	{
		if(m_correlationID == null && m_correlationIDUTF != null)
		{
			try
			{
				m_correlationID = StringUtil.UTFToString(m_correlationIDUTF, 0);
			}
			catch(UTFDataFormatException e) { }
		}
		return m_correlationID;
	}

	public void setCorrelationID(String corr)
	{
		checkReadOnly();
		m_correlationID = corr;

		if(corr != null && !corr.equals(""))
		{
			try
			{
				m_correlationIDUTF = StringUtil.stringToUTF(corr);
			}
			catch(UTFDataFormatException e)
			{
			}
		}
		else
		{
			m_correlationIDUTF = null;
		}

		m_sidebandDirty = true;
	}

	public String getReplyTo()
	{
		if(m_replyTo == null && m_replyToUTF != null)
		{
			try
			{
				m_replyTo = StringUtil.UTFToString(m_replyToUTF, 0);
			}
			catch(UTFDataFormatException e) { }
		}
		return m_replyTo;
	}

	public void setReplyTo(String replyTo)
	{
		checkReadOnly();
		m_replyTo = replyTo;

		if(replyTo != null && !replyTo.equals(""))
		{
			try
			{
				m_replyToUTF = StringUtil.stringToUTF(replyTo);
			}
			catch(UTFDataFormatException e)
			{
			}
		}
		else
		{
			m_replyToUTF = null;
		}

		m_sidebandDirty = true;
	}

	/**
	 * This method is used to return the first node of the routing path, or the whole
	 * routing if it contains no separator.
	 */
	public String getRouting()
	{
		if(m_routing == null && m_routingUTF != null)
		{
			try
			{
				m_routing = StringUtil.UTFToString(m_routingUTF, 0);
			}
			catch(UTFDataFormatException e) { }
		}

		if (m_routing == null)
			return null;
		else {
			int idx=-1;
			//Next hop separator "::"
			if ((idx = m_routing.indexOf("::")) != -1) {
				return m_routing.substring(0, idx);
			}
			//Source separator "$$"
			else if ((idx = m_routing.indexOf("$$")) != -1) {
				return m_routing.substring(0,idx);
			}
			//only one item or error use it.
			return m_routing;
		}
	}

	public boolean isGSAPublication()
	{
		return m_isGSAPublication;
     }

	public void setGSAPublication(boolean value)
	{
		checkReadOnly();
		m_isGSAPublication = value;
		m_sidebandDirty = true;
	}

	public void setRouting(String routing)
	{
		checkReadOnly();
		m_routing = routing;

		if(m_routing != null && !m_routing.equals(""))
		{
			try
			{
				m_routingUTF = StringUtil.stringToUTF(m_routing);
			}
			catch(UTFDataFormatException e)
			{
			}
		}
		else
		{
			m_routingUTF = null;
		}

		m_sidebandDirty = true;
	}

	/**
	 * This method is used to add a node to the start of the full routing path.
	 */
	public void addNodeToPath(String guid)
	{
		checkReadOnly();

		// Besides returning the first node, this decodes m_routing from its UTF form, which the
		// prepend below relies on.
		String src = getRouting();

		if((src == null) || (src.equals(""))) {
			m_routing = guid;
		} else if ((guid != null) && (!guid.equals(""))) {
			// The guid is prepended to the full path: with routing "b$$c" and guid "a" the result
			// is "a$$b$$c". A guid equal to the first node is not added again.
			if (!guid.equals(src)) {
				m_routing = guid + "$$" + m_routing;
			}
		}

		if(m_routing != null && !m_routing.equals(""))
		{
			try
			{
				m_routingUTF = StringUtil.stringToUTF(m_routing);
			}
			catch(UTFDataFormatException e)
			{
			}
		}
		else
		{
			m_routingUTF = null;
		}

		m_sidebandDirty = true;
	}

	/**
	 * This method is used to return full routing path in a vector.
	 */
	public Vector getAllRouting()
	{
		Vector addrs = new Vector();
		if(m_routing == null && m_routingUTF != null)
		{
			try
			{
				m_routing = StringUtil.UTFToString(m_routingUTF, 0);
			}
			catch(UTFDataFormatException e) { }
		}

		if (m_routing != null) {
			//
			// Determine whether the routing contains many addresses and
			// which separator to use to extract the individual addresses from the
			// routing string.
			int idx = -1;
			String separator = null;
			//source separator
			if ((idx = m_routing.indexOf("$$")) != -1)
				separator =  "$$";
			//next hop separator
			else if ((idx = m_routing.indexOf("::")) != -1)
				separator = "::";

			//No separators use as is
			if (separator == null)
				addrs.add(m_routing);
			else {
				String str = m_routing;
				while (str != null && str.length() > 0) {
					if ((idx = str.indexOf(separator)) != -1) {
						addrs.add(str.substring(0, idx));
						str = str.substring(idx+separator.length());
					}
					else {
						addrs.add(str);
						str=null;
					}
				}
			}
		}

		return addrs;
	}

	/**
	 * This method is used to return full routing path in string form with named separator.
	 */
	public String getAllRoutingString()
	{
		// Called only to decode m_routing from its UTF form.
		getRouting();
		return m_routing;
	}

	/**
	 * This method is used to determine if a node is in the routing path.
	 */
	public boolean isNodeInPath(String guid)
	{
		if (guid == null || guid.equals(""))
			return false;
		else {
			Vector path = getAllRouting();
			if ((path == null) || (!path.contains(guid)))
				return false;
			else
				return true;
		}
	}

	/**
	 * This method will return true if the current routing is multihop, false if it is not
	 * or is unkown.
	 */
	public boolean isMultiHopRouting()
	{
		//Do a quick check to see if we can tell if the routing is multihop
		getRouting();
		// Only the next-hop separator counts as multihop; a path using only "$$" returns false.
		if (m_routing != null && m_routing.indexOf("::") != -1)
			return true;
		else
			return false;
	}

	/**
	 * This method is used to remove the next hop from the routing path when it is empty
	 * or matches the given node.
	 */
	public void removeNextRouting(String guid)
	{
		if (guid == null || guid.length() == 0)
			return;
		String start = getRouting(); //gets upto the first separator
		// An empty first node covers a path that starts with a separator, so "::x" becomes "x".
		// Otherwise the node must equal guid: "a::b" becomes "b", and a lone "a" becomes null.
		if (start != null && (start.length() <=0 || start.equals(guid))) {
			//Strip the first node and its two-character separator, if any
			m_routing = (m_routing.length() >= start.length()+2) ? m_routing.substring(start.length()+2) : null;

			if(m_routing != null && !m_routing.equals(""))
			{
				try
				{
					m_routingUTF = StringUtil.stringToUTF(m_routing);
				}
				catch(UTFDataFormatException e)
				{
				}
			}
			else
			{
				m_routingUTF = null;
			}

			m_sidebandDirty = true;
		}
	}

	/**
	 * This method is used to return the last node in the full routing path, or null
	 * if the path has no source separator.
	 */
	public String getSourceRoutingNode()
	{
		if(m_routing == null && m_routingUTF != null)
		{
			try
			{
				m_routing = StringUtil.UTFToString(m_routingUTF, 0);
			}
			catch(UTFDataFormatException e) { }
		}

		if (m_routing == null)
			return null;
		else {
			// The node after the last source separator: "a$$b$$c" yields "c".
			int loc = m_routing.lastIndexOf("$$");
			if (loc == -1)
				return null;
			else
				return m_routing.substring(loc+2);
		}
	}

	public long getTimestamp()
	{
		return m_timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		checkReadOnly();
		m_timestamp = timestamp;
		m_sidebandDirty = true;
	}

	public Hashtable getProperties()
	{
		if(m_properties == null)
			m_properties = new Hashtable();

		// The caller may change the returned table, so the serialized form is treated as stale.
		m_sidebandDirty = true;
		return m_properties;
	}

	public Object getProperty(String name)
	{
		if(m_properties == null)
			return null;

		return m_properties.get(name);
	}

	public void setProperties(Hashtable properties)
	{
		checkReadOnly();
		// Hashtable.clone copies the table but not its keys or values.
		m_properties = (Hashtable)properties.clone();
		m_sidebandDirty = true;
	}

 	public int getSerializedLength()
 	{
 		sync();
 		return m_serializedLength;
 	}

	public int memoryLength()
	{
		sync();
		// Counts the serialized form twice, so a 100-byte sideband adds 200 to the base estimate.
		return s_sbMemLength + 2 * m_serializedLength;
	}

 	public byte[] toByteArray()
 	{
 		sync();
		byte[] data = new byte[m_serializedLength];
		System.arraycopy(m_sidebandBuffer, 0, data, 0, m_serializedLength);
		return data;
	}

	public int fromByteArray(byte[] buf, int offset)
	{
		checkReadOnly();
		int size = 0;
        try
        {
    		// The buffer is always read from its start
    		size = ArrayUtil.readInt(buf, 0);
    		offset = 4; // length
    		m_bodyType = ArrayUtil.readShort(buf, offset);
    		offset += 2;

    		short flags = ArrayUtil.readShort(buf, offset);
    		offset += 2;

			m_isGSAPublication = (flags & GSA_PUB_FLAG) != 0;

    		// Fields whose flag is clear keep whatever value they held before this call.
    		if((flags & TYPE_FLAG) != 0)
    		{
				int length = ArrayUtil.getUTFStringLength(buf, offset);
	    		m_typeUTF = new byte[length];
	    		System.arraycopy(buf, offset, m_typeUTF, 0, length);
				offset += length;
    		}

    		if((flags & MESSAGEID_FLAG) != 0)
    		{
				m_hasMessageID = true;
				int length = ArrayUtil.getUTFStringLength(buf, offset);
	    		m_brokerMessageIDPrefixUTF = new byte[length];
	    		System.arraycopy(buf, offset, m_brokerMessageIDPrefixUTF, 0, length);
				offset += length;
				m_brokerID = ArrayUtil.readLong(buf, offset);
				offset += 8;

				m_messageID = ArrayUtil.readLong(buf, offset);
				offset += 8;
    		}

    		if((flags & CORRELATION_ID_FLAG) != 0)
    		{
				int length = ArrayUtil.getUTFStringLength(buf, offset);
	    		m_correlationIDUTF = new byte[length];
	    		System.arraycopy(buf, offset, m_correlationIDUTF, 0, length);
				offset += length;
    		}

    		if((flags & REPLY_TO_FLAG) != 0)
    		{
				int length = ArrayUtil.getUTFStringLength(buf, offset);
	    		m_replyToUTF = new byte[length];
	    		System.arraycopy(buf, offset, m_replyToUTF, 0, length);
				offset += length;
    		}

    		if((flags & TIMESTAMP_FLAG) != 0)
    		{
				m_timestamp = ArrayUtil.readLong(buf, offset);
				offset += 8;
    		}

			if ((flags & ROUTING_FLAG) != 0) {
				int length = ArrayUtil.getUTFStringLength(buf, offset);
    			m_routingUTF = new byte[length];
    			System.arraycopy(buf, offset, m_routingUTF, 0, length);
				offset += length;
			}

    		if((flags & PROPERTIES_FLAG) != 0)
    		{
    			int length = ArrayUtil.readInt(buf, offset);
    			offset += 4;

    			// The initial capacity is bounded by the bytes left, so a large count in the data
    			// cannot by itself size the table.
    			m_properties = new Hashtable(Math.min(length, buf.length - offset));
    			for(int i = 0; i < length; i++)
				{
					int slen = ArrayUtil.getUTFStringLength(buf, offset);	 // get string
    				String key = ArrayUtil.getUTFString(buf, offset);
    				offset += slen;

    				int olen = ArrayUtil.getObjectSize(buf, offset);	 // get object
					Object obj = ArrayUtil.readObject(buf, offset);
					offset += olen;

					m_properties.put(key, obj);
    			}
    		}
    	}
	    catch (Exception e)
	    {
	       	// Marks the object dirty so the previous buffer is not served alongside fields that
	       	// may now be partly overwritten.
	       	m_sidebandDirty = true;
	       	throw new IllegalArgumentException("Invalid sideband data", e); //$NON-NLS-1$
	    }

		// The passed array is kept as is, not copied, so later changes to it change what this
		// object writes out.
		m_serializedLength = size;
		m_sidebandBuffer = buf;
		m_sidebandDirty = false; // must be set after m_sidebandBuffer and m_serializedLength

		return size;
	}

  	public boolean isDirty()
  	{
		return m_sidebandDirty;
	}

 	public void writeToStream(OutputStream outputStream) throws IOException
	{
		sync();
		outputStream.write(m_sidebandBuffer, 0, m_serializedLength);
	}

	public int readFromStream(InputStream inputStream) throws IOException
	{
		checkReadOnly();
		int size = StreamUtil.readInt(inputStream);
		// length, body type and flags make up the smallest sideband buffer
		if (size < 8)
			throw new IOException("Invalid sideband length: " + size); //$NON-NLS-1$
		m_sidebandBuffer = new byte[size];
		// The length was already consumed from the stream. Writing it back lets fromByteArray,
		// which reads from index 0, see a complete buffer, and the remaining size-4 bytes follow
		// it.
		ArrayUtil.writeInt(m_sidebandBuffer, 0, size);
		StreamUtil.readBytes(inputStream, m_sidebandBuffer, 4, size-4);
		try
		{
			fromByteArray(m_sidebandBuffer, 0);
		}
		catch (IllegalArgumentException e)
		{
			throw new IOException("Invalid sideband data", e); //$NON-NLS-1$
		}
		return size;
	}
	
  	public void sync()
	{
		// A read-only instance keeps its current buffer even when marked dirty.
		if(isDirty() && !m_isReadOnly)
		{
			byte[] buf = getNewByteArray();
			m_sidebandBuffer = buf;
			// The size comes from the header written by getNewByteArray, not from buf.length.
			m_serializedLength = ArrayUtil.readInt(buf, 0); // obj length
			m_sidebandDirty = false; // must be set after m_sidebandBuffer and m_serializedLength
 		}
	}

	public byte[] getNewByteArray()
	{
		EnhancedByteArrayOutputStream out = new EnhancedByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(out);

		try
		{
			ds.writeInt(0); // length
			ds.writeShort(m_bodyType); // body type

			short flags = 0;
			if (m_type != null && !m_type.equals(""))
				flags |= TYPE_FLAG;
			if (m_hasMessageID)
				flags |= MESSAGEID_FLAG;
			if (m_correlationID != null && !m_correlationID.equals(""))
				flags |= CORRELATION_ID_FLAG;
			if (m_replyTo != null && !m_replyTo.equals(""))
				flags |= REPLY_TO_FLAG;
			// A zero timestamp counts as absent and is not written.
			if (m_timestamp != 0)
				flags |= TIMESTAMP_FLAG;
			// Unlike the other strings, an empty routing still sets the flag; with no UTF form it
			// is written as an empty string.
			if (m_routing != null)
				flags |= ROUTING_FLAG;
			if (m_properties != null && m_properties.size() > 0)
				flags |= PROPERTIES_FLAG;

			// If we have a UTF and not the String then still send the UTF
			if ((flags & TYPE_FLAG) == 0 && m_type == null && m_typeUTF != null)
				flags |= TYPE_FLAG;
			if ((flags & REPLY_TO_FLAG) == 0 && m_replyTo == null && m_replyToUTF != null)
				flags |= REPLY_TO_FLAG;
			if ((flags & ROUTING_FLAG) == 0 && m_routing == null && m_routingUTF != null)
				flags |= ROUTING_FLAG;
			if ((flags & CORRELATION_ID_FLAG) == 0 && m_correlationID == null && m_correlationIDUTF != null)
				flags |= CORRELATION_ID_FLAG;

			// Set only for gsa publications
			if (m_isGSAPublication)
				flags |= GSA_PUB_FLAG;

                     ds.writeShort(flags); // flags

			// Fields are written in the same order and under the same flag bits that fromByteArray
			// reads them, so changing either side alone breaks the format.
			if ((flags & TYPE_FLAG) != 0)
			{
				// The cached UTF array is written raw where the String would go through writeUTF,
				// so both produce the same bytes.
				if (m_typeUTF != null)
					ds.write(m_typeUTF);
				else
					ds.writeUTF(m_type);
			}

			if ((flags & MESSAGEID_FLAG) != 0)
			{
				// An empty prefix is still written so the reader always finds a string before the
				// two longs.
				if (m_brokerMessageIDPrefixUTF != null)
					ds.write(m_brokerMessageIDPrefixUTF);
				else
					ds.writeUTF("");
				ds.writeLong(m_brokerID);
				ds.writeLong(m_messageID);
			}

			if ((flags & CORRELATION_ID_FLAG) != 0)
			{
				if (m_correlationIDUTF != null)
					ds.write(m_correlationIDUTF);
				else
					ds.writeUTF(m_correlationID);
			}

			if ((flags & REPLY_TO_FLAG) != 0)
			{
				if (m_replyToUTF != null)
					ds.write(m_replyToUTF);
				else
					ds.writeUTF(m_replyTo);
			}

			if ((flags & TIMESTAMP_FLAG) != 0)
			{
				ds.writeLong(m_timestamp);
			}

			if ((flags & ROUTING_FLAG) != 0)
			{
				if (m_routingUTF != null)
					ds.write(m_routingUTF);
				else
					ds.writeUTF(m_routing);
			}

			if ((flags & PROPERTIES_FLAG) != 0)
			{
                     // Keys and values come from two separate enumerations, so each value pairs
                     // with its key only because both walk the table in the same order. Holding
                     // the table's lock keeps the count and the pairs consistent while writing.
                     synchronized(m_properties)
                     {
   				ds.writeInt(m_properties.size());

   				if (m_properties.size() > 0)
   				{
   					TypedOutputStream os = new TypedOutputStream(ds);
   					Enumeration keys = m_properties.keys();
   					Enumeration vals = m_properties.elements();

   					while (keys.hasMoreElements())
   					{
							ds.writeUTF((String)keys.nextElement());	 // write string
   						os.writeObject(vals.nextElement()); // write object
   					}
   				}
                     }
			}
			out.flush();
		}
		catch(Exception e)
		{
			throw new EAssertFailure(e.toString(), e); //$NON-NLS-1$
		}

		byte[] buf = out.getBuffer();
		// Replaces the zero placeholder with the total byte count, which includes the four length
		// bytes themselves; with only body type and flags the value is 8.
		ArrayUtil.writeInt(buf, 0, out.getBufferSize());
		return buf;
	}

	public byte[] getRawSidebandBuffer()
	{
		sync();
		return m_sidebandBuffer;
	}

 	public void setSidebandBuffer(byte[] sbBuf)
	{
		checkReadOnly();
		m_sidebandBuffer = sbBuf;
		m_sidebandDirty = false;
		// The whole array is taken as the serialized form, so it must be exactly sized. The fields
		// are not decoded from it.
		m_serializedLength = sbBuf.length;
	}

	public void setReadOnly()
	{
		m_isReadOnly = true;
	}
	
	public void disableReadOnly()
	{
		m_isReadOnly = false;
	}

	private void checkReadOnly()
	{
		if(m_isReadOnly)
			throw new EAssertFailure("Sideband data is read-only"); //$NON-NLS-1$
	}
}
