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
 * class to build and read IDR payloads
 *
 * The payload holds a sub-type byte, followed (unless the sub-type is 3)
 * by three state flags and the tracking list entries, each written as a
 * mask byte and a tracking number.
 */

final class IDRPayload extends DefaultPayload
    implements IIDRHandle
{
    private boolean m_more, m_senderHasDoubt, m_responseRequired;
    private byte m_subType;
    private List m_dnrPubSub, m_dnrPTP, m_ugaPubSub, m_ugaPTP;

//------------------------------------------------------------------------

    public IDRPayload(Mgram m)
    {
        super(m);
    }

//------------------------------------------------------------------------

    // reads the sub-type, state flags and tracking lists from the stream
    protected void initPayloadFromStream(InputStream is, StreamUtilCounter sc)
        throws java.io.IOException, EMgramFormatError
    {
        DataInput dis = populateData(is,sc);
        // Sub-type 3 carries nothing after the sub-type byte, so the flags and tracking lists are
        // left as they are.
        if (m_subType == 3) {
            return;
        }

        // The lists must exist before addData, which appends to them without a null check.
        createList(dis);

        try {
            // The loop only ends by throwing, so the end of the stream is the normal way out.
            // Entries read before that are kept. A trailing entry cut short after its mask byte is
            // dropped.
            addData(dis);
        } catch (java.io.IOException e) {
            // the end of the stream ends the tracking list entries
        } // try & catch
    }

//------------------------------------------------------------------------

    private void addData(DataInput dis)
        throws java.io.IOException
    {
        // Each entry is 9 bytes: one mask byte and an 8-byte tracking number. The mask picks the
        // list, so entries may arrive in any order.
        while(true) {
            byte typ = dis.readByte();
            long tracking = dis.readLong();
            int domain = 1;

            // Any category other than PTP is taken as pub/sub.
            if ((typ & MgramConstants.MASK_CATEGORY)
                    == MgramConstants.MASK_PTP_VAL) {
                // Any list type other than DNR is taken as UGA.
                if ((typ & MgramConstants.MASK_LIST_TYPE)
                    == MgramConstants.MASK_DNR_VAL) {
                    m_dnrPTP.add(new Long(tracking));
                } else {
                    m_ugaPTP.add(new Long(tracking));
                }
            } else {
                if ((typ & MgramConstants.MASK_LIST_TYPE)
                    == MgramConstants.MASK_DNR_VAL) {
                    m_dnrPubSub.add(new Long(tracking));
                } else {
                    m_ugaPubSub.add(new Long(tracking));
                }
            }
        }
    }

//------------------------------------------------------------------------

    /**
     * reads the base payload and the sub-type, resetting the state flags
     * to their defaults.
     */
    private DataInput populateData(InputStream is, StreamUtilCounter sc)
        throws EMgramFormatError, java.io.IOException
    {
        // The base payload must be read first so that the payload input handle is positioned at
        // the sub-type byte.
        super.initPayloadFromStream(is, sc);

        DataInput dis = getPayloadInputStreamHandle();

        //init default values
        m_more = false;
        m_senderHasDoubt = false;
        m_responseRequired = false;

        // This must be the first byte after the base payload, matching the first write in sync().
        m_subType = dis.readByte();
        return dis;
    }

//------------------------------------------------------------------------

    /**
     * reads the state flags and creates empty tracking lists.
     */
    private void createList(DataInput dis)
        throws java.io.IOException
    {
        // read the state flags
        m_more = dis.readBoolean();
        m_senderHasDoubt = dis.readBoolean();
        m_responseRequired = dis.readBoolean();

        // The lists are replaced, not cleared, so lists handed out earlier by the getters keep
        // their old contents.
        m_dnrPubSub = new ArrayList();
        m_dnrPTP = new ArrayList();
        m_ugaPubSub = new ArrayList();
        m_ugaPTP = new ArrayList();
    }

//------------------------------------------------------------------------

    boolean m_syncd = false;

    /**
     * writes the sub-type, state flags and tracking lists to the payload
     * stream, once.
     */
    protected void sync()
    {
        // Writing twice would append a second copy of the payload to the output stream.
        if (m_syncd) {
            return;
        }

        DataOutput os = getPayloadOutputStreamHandle();
        Iterator it = null;
        byte mask = 0;
        long tracking = 0;
        
        try {
            // The sub-type always goes first, because the reader decides from it whether anything
            // follows.
            os.writeByte(m_subType);
            
            if (m_subType == 3) {
                // This matches the reader, which stops after the sub-type byte for sub-type 3.
                super.sync();
                m_syncd = true;
                return;
            }
                
            // put in state flags
            os.writeBoolean(m_more);
            os.writeBoolean(m_senderHasDoubt);
            os.writeBoolean(m_responseRequired);

            //write out the dnr pub/sub and ptp lists
            if ((m_dnrPubSub != null) && (!m_dnrPubSub.isEmpty())) {
                it = m_dnrPubSub.iterator();

                mask = (byte) (MgramConstants.MASK_PUBSUB_VAL |
                                MgramConstants.MASK_DNR_VAL);
                //write out the pub sub dnrs
                tracking = writeData(it,mask,os);
            }

            if ((m_dnrPTP != null) && (!m_dnrPTP.isEmpty())) {
                it = m_dnrPTP.iterator();
                mask = (byte) (MgramConstants.MASK_PTP_VAL |
                                MgramConstants.MASK_DNR_VAL);
                tracking = writeData2(it,mask,os);
            }

            //writeout the ugas
            writeData(os);
        } catch (java.io.IOException e) {
            // write errors are ignored
        } // try & catch
        // The payload is marked written even after a write error, so it is never retried.
        m_syncd = true;
        // The IDR bytes are written before the base sync.
        super.sync();
    } // sync()

//------------------------------------------------------------------------

    private void writeData(DataOutput os)
        throws java.io.IOException
    {
         Iterator it = null;
         byte mask = 0;
         long tracking = 0;

         // A null or empty list writes no entries.
         if ((m_ugaPubSub != null) && (!m_ugaPubSub.isEmpty())) {
            it = m_ugaPubSub.iterator();
            mask = (byte) (MgramConstants.MASK_PUBSUB_VAL |
                            MgramConstants.MASK_UGA_VAL);

            while(it.hasNext()) {
                tracking = ((Long) it.next()).longValue();
                os.writeByte(mask);
                os.writeLong(tracking);
            }
         }
         if ((m_ugaPTP != null) && (!m_ugaPTP.isEmpty())) {
            it = m_ugaPTP.iterator();
            mask = (byte) (MgramConstants.MASK_PTP_VAL |
                           MgramConstants.MASK_UGA_VAL);

            while(it.hasNext()) {
                tracking = ((Long) it.next()).longValue();
                os.writeByte(mask);
                os.writeLong(tracking);
            }
         }
    }

//------------------------------------------------------------------------

    private long writeData(Iterator it, byte mask, DataOutput os)
        throws java.io.IOException
    {
        return writeData2(it,mask,os);
    }

//------------------------------------------------------------------------

    private long writeData2(Iterator it, byte mask, DataOutput os)
        throws java.io.IOException
    {
        // The result stays 0 when there are no entries, so 0 cannot be told apart from a written
        // tracking number of 0.
        long tracking = 0;

        // Every element must be a Long, or the cast throws ClassCastException.
        while(it.hasNext()) {
             tracking = ((Long) it.next()).longValue();
             os.writeByte(mask);
             os.writeLong(tracking);
        }
        return tracking;
    }

//------------------------------------------------------------------------

    /**
     * used to specify what kind of IDR this payload contains.
     */
    public void setSubType(byte subType)
    {
        m_subType = subType;
    }

//------------------------------------------------------------------------

    /**
     * returns the IDR sub-type for this IDR
     */
    public byte getSubType()
    {
        return m_subType;
    }

//------------------------------------------------------------------------

    public void setMore(boolean more)
    {
        m_more = more;
    }

//------------------------------------------------------------------------

    public boolean getMore()
    {
        return m_more;
    }

//------------------------------------------------------------------------

    public void setSenderHasDoubt(boolean senderHasDoubt)
    {
        m_senderHasDoubt = senderHasDoubt;
    }

//------------------------------------------------------------------------

    public boolean getSenderHasDoubt()
    {
        return m_senderHasDoubt;
    }

//------------------------------------------------------------------------

    public void setResponseRequired(boolean responseRequired)
    {
        m_responseRequired = responseRequired;
    }

//------------------------------------------------------------------------

    public boolean getResponseRequired()
    {
        return m_responseRequired;
    }

//------------------------------------------------------------------------

    /**
     * Set a reference to the internal List(Long)
     * @param l the list
     */
    public void setUGAPubSub(List l)
    {
        m_ugaPubSub = l;
    }

//------------------------------------------------------------------------

    /**
     * Get a reference to the internal List(Long)
     * @return the list
     */
    public List getUGAPubSub()
    {
        return m_ugaPubSub;
    }

//------------------------------------------------------------------------

    /**
     * Set a reference to the internal List(Long)
     * @param l the list
     */
    public void setUGAPTP(List l)
    {
        m_ugaPTP = l;
    }

//------------------------------------------------------------------------

    /**
     * Get a reference to the internal List(Long)
     * @return the list
     */
    public List getUGAPTP()
    {
        return m_ugaPTP;
    }

//------------------------------------------------------------------------

    /**
     * Set a reference to the internal List(Long)
     * @param l the list
     */
    public void setDNRPubSub(List l)
    {
        m_dnrPubSub = l;
    }

//------------------------------------------------------------------------

    /**
     * Get a reference to the internal List(Long)
     * @return the list
     */
    public List getDNRPubSub()
    {
        return m_dnrPubSub;
    }

//------------------------------------------------------------------------

    /**
     * Set a reference to the internal List(Long)
     * @param l the list
     */
    public void setDNRPTP(List l)
    {
        m_dnrPTP = l;
    }

//------------------------------------------------------------------------

    /**
     * Get a reference to the internal List(Long)
     * @return the list
     */
    public List getDNRPTP()
    {
        return m_dnrPTP;
    }

//------------------------------------------------------------------------

    /**
     * Not supported by this type of payload; always throws
     */
    public void setPREQ(List l)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

//------------------------------------------------------------------------

    /**
     * Not supported by this type of payload; always throws
     */
    public List getPREQ()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

//------------------------------------------------------------------------

    /**
     * Not supported by this type of payload; always throws
     */
    public void setPREP(List l)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

//------------------------------------------------------------------------

    /**
     * Not supported by this type of payload; always throws
     */
    public List getPREP()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

//------------------------------------------------------------------------

    // returns this payload as its IDR handle
    public IIDRHandle getIDRHandle()
    {
        return (IIDRHandle)this;
    }

//------------------------------------------------------------------------

    public String summaryString()
    {
        // Builds a one-line description. For sub-type 3 it gives only the sub-type, and otherwise
        // the flags and any non-empty lists.
        StringBuffer sb = new StringBuffer();

        sb.append("subtype=" + getSubType());

        // For sub-type 3 the flags and lists carry no meaning, so they are left out.
        if (m_subType == 3) {
            return sb.toString();
        }

        sb.append(", senderDoubt=" + getSenderHasDoubt() +
                  ", more=" + getMore() +
                  ", resp required:" + getResponseRequired());

        // Null and empty lists are left out of the summary.
        if ((m_dnrPubSub != null) && (m_dnrPubSub.size() != 0)) {
            sb.append(", dnrPubSub=" + dumpList(m_dnrPubSub));
        }

        if ((m_dnrPTP != null) && (m_dnrPTP.size() != 0)) {
            sb.append(", dnrPTP=" + dumpList(m_dnrPTP));
        }

        if ((m_ugaPubSub != null) && (m_ugaPubSub.size() != 0)) {
            sb.append(", ugaPubSub=" + dumpList(m_ugaPubSub));
        }

        if ((m_ugaPTP != null) && (m_ugaPTP.size() != 0)) {
            sb.append(", ugaPTP=" + dumpList(m_ugaPTP));
        }
        return sb.toString();
    }

//------------------------------------------------------------------------

    private String dumpList(List l)
    {
        // Gives the values separated by commas. For example, [5, 7] becomes "5,7", and a null or
        // empty list gives "".
        if ((l != null) && (!l.isEmpty())) {
            StringBuffer sb = new StringBuffer();
            Iterator it = l.iterator();
          
            while(it.hasNext()) {
                // A comma goes before every value except the first.
                if (sb.length() != 0) {
                    sb.append(",");
                }
                sb.append("" + it.next());
            }
            return sb.toString();
        }
        return "";
    }

//------------------------------------------------------------------------

    /**
     * dump of the managed variables to a map for package protected loading
     * and unloading.
     */
    public HashMap getPayloadProperties()
    {
        // The lists go into the map by reference, so the map and this payload share them.
        HashMap result = super.getPayloadProperties();

        result.put("IIDR_DNR_PTP", m_dnrPTP);
        result.put("IIDR_DNR_PUB_SUB", m_dnrPubSub);
        result.put("IIDR_MORE", new Boolean(m_more));
        result.put("IIDR_RESPONSE_REQUIRED", new Boolean(m_responseRequired));
        result.put("IIDR_SENDER_HAS_DOUBT", new Boolean(m_senderHasDoubt));
        result.put("IIDR_SUB_TYPE", new Byte(m_subType));
        result.put("IIDR_UGA_PTP", m_ugaPTP);
        result.put("IIDR_UGA_PUB_SUB", m_ugaPubSub);

        return result;
    }

//------------------------------------------------------------------------

    public void setPayloadProperties(HashMap map)
    {
        // The map must hold the Boolean and Byte keys, or the unboxing below throws
        // NullPointerException. The list keys may be missing or null.
        super.setPayloadProperties(map);

        m_dnrPTP = (List)map.get("IIDR_DNR_PTP");
        m_dnrPubSub = (List)map.get("IIDR_DNR_PUB_SUB");
        m_more = ((Boolean)map.get("IIDR_MORE")).booleanValue();
        m_responseRequired = ((Boolean)map.get("IIDR_RESPONSE_REQUIRED")).booleanValue();
        m_senderHasDoubt = ((Boolean)map.get("IIDR_SENDER_HAS_DOUBT")).booleanValue();
        m_subType = ((Byte)map.get("IIDR_SUB_TYPE")).byteValue();
        m_ugaPTP = (List)map.get("IIDR_UGA_PTP");
        m_ugaPubSub = (List)map.get("IIDR_UGA_PUB_SUB");
    }

//------------------------------------------------------------------------

}
