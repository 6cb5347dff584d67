/*
 * Holds an IDR message payload: a subtype byte, three flags and four lists of Long client ids,
 * split by category (PTP or pub/sub) and by list type (DNR or UGA). initPayloadFromStream decodes
 * the parent's payload stream into these fields, and the setters and IIDRHandle methods change
 * them. sync encodes them into the parent's output stream, only on its first call. Subtype 3
 * carries only the subtype byte, so its flags and lists are neither read nor written.
 * getPayloadProperties and setPayloadProperties copy the same fields to and from a map under fixed
 * keys, and the PREQ and PREP list operations of the handle are refused.
 */
package progress.message.msg.v25;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import progress.message.msg.IIDRHandle;
import progress.message.msg.MgramConstants;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.EAssertFailure;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.prAccessor;

/**
 * Package-private and final; it serves as its own IIDRHandle, so callers reach the id lists
 * through getIDRHandle rather than through a separate object.
 */
final class IDRPayload extends DefaultPayload implements IIDRHandle
{
	////////
	//
	// Constructor
	//

	/**
	 * Creates a new IDR payload object.
	 *
	 * @param mgram the parent mgram of this payload.
	 */
	public IDRPayload(Mgram mgram)
	{
		super(mgram);
	}

	////////////////////////////////////////////////////////////
	//                                                        //
	// Abstract method declarations (from Payload)            //
	//                                                        //
	////////////////////////////////////////////////////////////

	/**
	 * Fills in this payload from the given input stream.
	 *
	 * @param stream the stream from which to read the payload.
	 * @param util class to handle counting the amount of data read from the
	 *             stream.
	 * @exception IOException On a read error.
	 * @exception EMgramFormatError On a protocol format error.
	 */
	protected void initPayloadFromStream(InputStream stream,
			     StreamUtilCounter util)
			     throws IOException, EMgramFormatError
	{
		// The parent call runs before the input handle is fetched, and every field below is
		// decoded only from that handle.
		super.initPayloadFromStream(stream, util);

		DataInput in = getPayloadInputStreamHandle();

		// The three flags are reset here and read back below, unless the subtype is 3.
		m_more = false;
		m_senderHasDoubt = false;
		m_responseRequired = false;

		// For subtype 3 the method returns right after this byte, so the four lists keep whatever
		// they held before, which is null on a fresh object.
		m_subType = in.readByte();

		/* if it's an ACK/NACK, just get its subtype */
		if (m_subType == 3)
		    return;

		/* it's a dnr/uga; read the three flags */
		m_more = in.readBoolean();
		m_senderHasDoubt = in.readBoolean();
		m_responseRequired = in.readBoolean();

		// Fresh lists replace any earlier ones, so decoding a second time does not merge old ids
		// with new ones.
		m_dnrPubSub = new ArrayList();
		m_dnrPTP = new ArrayList();
		m_ugaPubSub = new ArrayList();
		m_ugaPTP = new ArrayList();

		byte catAndType;
		Long clientIdObj;

		try
		{
			// Each record is one category/type byte followed by an 8-byte id, 9 bytes in all; for
			// example, a non-ack payload of 22 bytes is the subtype, three flag bytes and two
			// records. The loop has no count and stops when a read throws IOException, which ends
			// the list; a record cut short after its type byte is dropped.
			while(true)
			{
				catAndType = in.readByte();
				long clientId = in.readLong();

				clientIdObj = new Long(clientId);
				// Any category value other than the PTP value is filed as pub/sub, and any list
				// type other than the DNR value as UGA, so every record lands in one of the four
				// lists.
				if ( (catAndType & MgramConstants.MASK_CATEGORY) == MgramConstants.MASK_PTP_VAL )
				{
					if ( (catAndType & MgramConstants.MASK_LIST_TYPE) == MgramConstants.MASK_DNR_VAL )
						m_dnrPTP.add(clientIdObj);
					else
						m_ugaPTP.add(clientIdObj);
				}
				else
				{
					if ( (catAndType & MgramConstants.MASK_LIST_TYPE) == MgramConstants.MASK_DNR_VAL )
						m_dnrPubSub.add(clientIdObj);
					else
						m_ugaPubSub.add(clientIdObj);
				}
			}
		}
		catch(IOException e)
		{
			// end of the payload ends the list
		}
	}

	/**
	 * Set once sync has written the payload, and nothing in this class clears it, so setter calls
	 * made after the first sync are not written by a later sync.
	 */
	boolean m_syncd = false;

	/**
	 * Writes the subtype, the flags and the client id lists to the
	 * payload output stream, once.
	 */
	protected void sync()
	{
		if (m_syncd)
			return;

		DataOutput out = getPayloadOutputStreamHandle();

		long id;
		byte catAndType;

		try
		{
			// The subtype goes first, matching the read order in initPayloadFromStream; for
			// subtype 3 nothing else follows it.
			out.writeByte(m_subType);

			if (m_subType == 3)
			{
				super.sync();
				m_syncd = true;
				return;
			}

			out.writeBoolean(m_more);
			out.writeBoolean(m_senderHasDoubt);
			out.writeBoolean(m_responseRequired);

			// Lists are written in a fixed order: DNR pub/sub, DNR PTP, UGA pub/sub, UGA PTP. Each
			// id is preceded by a type byte built from its category and list type, and a null or
			// empty list writes nothing. The reader sorts records by their type byte, so this
			// order only fixes the order of ids within each list.
			if (m_dnrPubSub != null && m_dnrPubSub.size()> 0)
			{
				Iterator iter = m_dnrPubSub.iterator();
				catAndType = (byte) ( MgramConstants.MASK_PUBSUB_VAL |
					      MgramConstants.MASK_DNR_VAL);

				while (iter.hasNext())
				{
				    // The cast expects every element to be a Long, as the reader produces; any
				    // other element type throws ClassCastException here.
				    id = ((Long) iter.next()).longValue();
				    out.writeByte(catAndType);
				    out.writeLong(id);
				}
			}

			if (m_dnrPTP != null && m_dnrPTP.size() > 0)
			{
				Iterator iter = m_dnrPTP.iterator();
				catAndType = (byte) ( MgramConstants.MASK_PTP_VAL |
						      MgramConstants.MASK_DNR_VAL);
				while (iter.hasNext())
				{
				    id = ((Long) iter.next()).longValue();
				    out.writeByte(catAndType);
				    out.writeLong(id);
				}
			}

			if (m_ugaPubSub != null && m_ugaPubSub.size() > 0)
			{
				Iterator iter = m_ugaPubSub.iterator();
				catAndType = (byte) ( MgramConstants.MASK_PUBSUB_VAL |
						      MgramConstants.MASK_UGA_VAL);

				while (iter.hasNext())
				{
				    id = ((Long) iter.next()).longValue();
				    out.writeByte(catAndType);
				    out.writeLong(id);
				}
			}

			if (m_ugaPTP != null && m_ugaPTP.size() > 0)
			{
				Iterator iter = m_ugaPTP.iterator();
				catAndType = (byte) ( MgramConstants.MASK_PTP_VAL |
						      MgramConstants.MASK_UGA_VAL);
				while (iter.hasNext())
				{
				    id = ((Long) iter.next()).longValue();
				    out.writeByte(catAndType);
				    out.writeLong(id);
				}
			}
		}
		catch(IOException e) {}

		// Both the subtype 3 path and this path end with the flag set and the parent sync called,
		// so a repeated call returns at once.
		m_syncd = true;
		super.sync();
	}

	////////////////////////////////////////////////////////////
	//                                                        //
	// Internal data                                          //
	//                                                        //
	////////////////////////////////////////////////////////////

	private boolean m_more;
	private boolean m_senderHasDoubt;
	private boolean m_responseRequired;
	private byte m_subType;

	private List m_dnrPubSub;
	private List m_dnrPTP;
	private List m_ugaPubSub;
	private List m_ugaPTP;

	////////////////////////////////////////////////////////////
	//                                                        //
	// Public methods                                         //
	//                                                        //
	////////////////////////////////////////////////////////////

	public void setSubType(byte subType) { m_subType = subType; }

	public byte getSubType() { return m_subType; }

	public void setMore(boolean more) { m_more = more; }

	public boolean getMore() { return m_more; }

	public void setSenderHasDoubt(boolean doubt) { m_senderHasDoubt = doubt; }

	public boolean getSenderHasDoubt() { return m_senderHasDoubt; }

	public void setResponseRequired(boolean required) { m_responseRequired = required; }

	public boolean getResponseRequired() { return m_responseRequired; }

	////////////////////////////////////////////////////////////
	//                                                        //
	// IIDRHandle methods                                     //
	//                                                        //
	////////////////////////////////////////////////////////////

	public void setUGAPubSub(List pubSub) { m_ugaPubSub = pubSub; }

	/**
	 * Getters return the stored list itself, not a copy, so a caller's changes to it are what sync
	 * writes if sync has not yet run.
	 */
	public List getUGAPubSub() { return m_ugaPubSub; }

	public void setUGAPTP(List ptp) { m_ugaPTP = ptp; }

	public List getUGAPTP() { return m_ugaPTP; }

	public void setDNRPubSub(List pubSub) { m_dnrPubSub = pubSub; }

	public List getDNRPubSub() { return m_dnrPubSub; }

	public void setDNRPTP(List ptp) { m_dnrPTP = ptp; }

	public List getDNRPTP() { return m_dnrPTP; }

	public IIDRHandle getIDRHandle() { return this; }

	public void setPREQ(List preq)
	{
		// All four PREQ and PREP accessors throw EAssertFailure with the INVALID_OPERATION text
		// instead of storing or returning a list.
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public List getPREQ()
	{
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	public void setPREP(List prep)
	{
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public List getPREP()
	{
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	////////////////////////////////////////////////////////////
	//                                                        //
	// To&From&Print                                          //
	//                                                        //
	////////////////////////////////////////////////////////////

  	public String summaryString()
	{
		// For subtype 3 only the subtype is shown; otherwise the flags follow, and null or empty
		// lists are left out. For example, a result could read "subtype=1, senderDoubt=false,
		// more=true, resp required:false, dnrPTP=5,7".
		StringBuffer buf = new StringBuffer();
		buf.append("subtype=" + getSubType());
		if (m_subType == 3)
			return(buf.toString());

		buf.append(", senderDoubt=" + getSenderHasDoubt() +
			   ", more=" + getMore() +
			   ", resp required:" + getResponseRequired());
		if (m_dnrPubSub != null && m_dnrPubSub.size() != 0)
			buf.append(", dnrPubSub=" + dumpList(m_dnrPubSub));
		
		if (m_dnrPTP != null && m_dnrPTP.size() != 0)
			buf.append(", dnrPTP=" + dumpList(m_dnrPTP));
		
		if (m_ugaPubSub != null && m_ugaPubSub.size() != 0)
			buf.append(", ugaPubSub=" + dumpList(m_ugaPubSub));
		
		if (m_ugaPTP != null && m_ugaPTP.size() != 0)
			buf.append(", ugaPTP=" + dumpList(m_ugaPTP));

		return buf.toString();
	}

	private String dumpList(List l)
	{
		// Null and empty lists both give an empty string; otherwise elements are joined by commas
		// with no spaces, so ids 5 and 7 give "5,7".
		if (l == null || l.isEmpty())
			return("");
		StringBuffer buf = new StringBuffer();
		Iterator iter = l.iterator();
		while (iter.hasNext())
		{
			if (buf.length() != 0)
				buf.append(",");
			buf.append(iter.next());
		}
		return(buf.toString());
	}

	/**
	 * Does serialization of this message including any subXXXX objects. This
	 * allows this Map to be passed to setPayloadProperties() without further
	 * deserialization.
	 * 
	 * @return the Map of payload properties.
	 */
	public HashMap getPayloadProperties()
	{
		// The lists go into the map by reference and the primitives are boxed;
		// setPayloadProperties reads back the same eight keys.
		HashMap map = super.getPayloadProperties();
		map.put("IIDR_DNR_PTP", m_dnrPTP);
		map.put("IIDR_DNR_PUB_SUB", m_dnrPubSub);
		map.put("IIDR_MORE", new Boolean(m_more));
		map.put("IIDR_RESPONSE_REQUIRED", new Boolean(m_responseRequired));
		map.put("IIDR_SENDER_HAS_DOUBT", new Boolean(m_senderHasDoubt));
		map.put("IIDR_SUB_TYPE", new Byte(m_subType));
		map.put("IIDR_UGA_PTP", m_ugaPTP);
		map.put("IIDR_UGA_PUB_SUB", m_ugaPubSub);
		return (map);
	}
	
	/**
	 * Sets all the properties for this message based on the contents of the
	 * given map.
	 * 
	 * @param props
	 *            the Map of properties to use.
	 */
	public void setPayloadProperties(HashMap props)
	{
		// Each Boolean and Byte key must be present, because unboxing a missing value throws
		// NullPointerException; a missing list key just leaves that list null.
		super.setPayloadProperties(props);
		m_dnrPTP = (List) props.get("IIDR_DNR_PTP");
		m_dnrPubSub = (List) props.get("IIDR_DNR_PUB_SUB");
		m_more = ((Boolean) props.get("IIDR_MORE")).booleanValue();
		m_responseRequired = ((Boolean) props.get("IIDR_RESPONSE_REQUIRED")).booleanValue();
		m_senderHasDoubt = ((Boolean) props.get("IIDR_SENDER_HAS_DOUBT")).booleanValue();
		m_subType = ((Byte) props.get("IIDR_SUB_TYPE")).byteValue();
		m_ugaPTP = (List) props.get("IIDR_UGA_PTP");
		m_ugaPubSub = (List) props.get("IIDR_UGA_PUB_SUB");
	}
}
