package progress.message.msg.v26;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import progress.message.msg.IIDRHandle;
import progress.message.msg.MgramConstants;
import progress.message.msg.StreamUtilCounter;
import progress.message.zclient.EMgramFormatError;

/**
 * The payload of an in-doubt resolution mgram (type 23). Its fields live in the body of a
 * default payload: a sub-type byte (1 request, 2 reply, 3 ack) and, unless the sub-type is 3,
 * the flags more, sender-has-doubt and response-required (booleans), then the tracking number
 * lists, one entry per number: a mask byte naming the list and the tracking number (long).
 * The mask of the do-not-resend / unguaranteed lists is MgramConstants' category (pub/sub or
 * PTP) or'ed with its list type (DNR or UGA); the pending request and reply lists have the
 * PENDING bit set, and the list type bit tells a reply from a request.
 * The body is rewritten from the fields on sync after any field changed.
 */
final class IDRPayload extends DefaultPayload implements IIDRHandle
{
    /** mask bit of the entries of the pending request (PREQ) and reply (PREP) lists */
    private static final byte MASK_PENDING = 0x04;

    /**
     * With this sub-type the body ends after the sub-type byte: no flags and no lists are read or
     * written.
     */
    private static final byte ACK_SUBTYPE = 3;

    private byte m_subType;
    private boolean m_more;
    private boolean m_senderHasDoubt;
    private boolean m_responseRequired;
    /**
     * They stay null until parsed or set; writeList and appendList skip a null list.
     */
    private List m_dnrPubSub, m_dnrPTP, m_ugaPubSub, m_ugaPTP, m_preq, m_prep;

    /** false when a field changed since the body was last written */
    private boolean m_syncd = false;

    IDRPayload(Mgram m)
    {
        super(m);
    }

    /**
     * COPY CONSTRUCTOR
     */
    private IDRPayload(IDRPayload p, Mgram m)
    {
        super(p, m);
        m_subType = p.m_subType;
        m_more = p.m_more;
        m_senderHasDoubt = p.m_senderHasDoubt;
        m_responseRequired = p.m_responseRequired;
        // The lists are shared with the source, not copied, so a change to a list through one
        // payload shows in the other.
        m_dnrPubSub = p.m_dnrPubSub;
        m_dnrPTP = p.m_dnrPTP;
        m_ugaPubSub = p.m_ugaPubSub;
        m_ugaPTP = p.m_ugaPTP;
        m_preq = p.m_preq;
        m_prep = p.m_prep;
        // The copy takes over the sync state, so a copy with pending field changes still rewrites
        // its body on sync.
        m_syncd = p.m_syncd;
    }

    /*
     * The clones keep this class, so the copy still answers for its handle.
     */

    public Object clone(Mgram m) throws CloneNotSupportedException
    {
        IDRPayload p = new IDRPayload(this, m);
        cloneInternalData(p);
        return p;
    }

    public Object shallowClone(Mgram m) throws CloneNotSupportedException
    {
        IDRPayload p = new IDRPayload(this, m);
        shallowCloneInternalData(p);
        return p;
    }

    public Object protectedClone(Mgram m) throws CloneNotSupportedException
    {
        protectAll();
        IDRPayload p = new IDRPayload(this, m);
        protectedCloneInternalData(p);
        return p;
    }

    protected void initPayloadFromStream(InputStream is, StreamUtilCounter sc)
        throws IOException, EMgramFormatError
    {
        super.initPayloadFromStream(is, sc);
        DataInput dis = getPayloadInputStreamHandle();
        m_subType = dis.readByte();
        // Reset before the sub-type test, so an ack does not keep flags from an earlier parse.
        m_more = false;
        m_senderHasDoubt = false;
        m_responseRequired = false;
        // The body just read matches the fields, so sync need not rewrite it until a setter runs.
        m_syncd = true;
        if (m_subType == ACK_SUBTYPE)
            return;

        m_more = dis.readBoolean();
        m_senderHasDoubt = dis.readBoolean();
        m_responseRequired = dis.readBoolean();
        // Fresh lists on every parse; each entry goes to the list its mask names, in the order
        // read.
        m_dnrPubSub = new ArrayList();
        m_dnrPTP = new ArrayList();
        m_ugaPubSub = new ArrayList();
        m_ugaPTP = new ArrayList();
        m_preq = new ArrayList();
        m_prep = new ArrayList();
        // the entries run to the end of the body
        while (true)
        {
            byte mask;
            try
            {
                // Running out of bytes at a mask is the normal end; running out inside the long
                // that follows is not caught and reaches the caller.
                mask = dis.readByte();
            }
            catch (EOFException e)
            {
                break;
            }
            listFor(mask).add(Long.valueOf(dis.readLong()));
        }
    }

    private List listFor(byte mask)
    {
        // Pending entries are written with no category bits, so the pending bit is tested first.
        // Example: MASK_PENDING | MASK_DNR_VAL goes to m_prep, MASK_PENDING | MASK_UGA_VAL to
        // m_preq.
        boolean listTypeBit = (mask & MgramConstants.MASK_LIST_TYPE) == MgramConstants.MASK_DNR_VAL;
        if ((mask & MASK_PENDING) != 0)
            return listTypeBit ? m_prep : m_preq;
        if ((mask & MgramConstants.MASK_CATEGORY) == MgramConstants.MASK_PTP_VAL)
            return listTypeBit ? m_dnrPTP : m_ugaPTP;
        return listTypeBit ? m_dnrPubSub : m_ugaPubSub;
    }

    private static void writeList(List l, int mask, DataOutput os) throws IOException
    {
        if (l == null)
            return;
        for (Iterator it = l.iterator(); it.hasNext(); )
        {
            // One mask byte precedes every number, so the lists can be written in any order and
            // still parse back; an empty list writes nothing.
            os.writeByte(mask);
            os.writeLong(((Long) it.next()).longValue());
        }
    }

    protected void syncPayload()
    {
        // The body is rewritten only when a setter ran since the last parse or sync.
        if (!m_syncd)
        {
            try
            {
                DataOutput os = getPayloadOutputStreamHandle();
                // The layout must match initPayloadFromStream: sub-type, then for non-acks three
                // booleans and the entries.
                os.writeByte(m_subType);
                if (m_subType != ACK_SUBTYPE)
                {
                    os.writeBoolean(m_more);
                    os.writeBoolean(m_senderHasDoubt);
                    os.writeBoolean(m_responseRequired);
                    writeList(m_dnrPubSub, MgramConstants.MASK_PUBSUB_VAL | MgramConstants.MASK_DNR_VAL, os);
                    writeList(m_dnrPTP, MgramConstants.MASK_PTP_VAL | MgramConstants.MASK_DNR_VAL, os);
                    writeList(m_ugaPubSub, MgramConstants.MASK_PUBSUB_VAL | MgramConstants.MASK_UGA_VAL, os);
                    writeList(m_ugaPTP, MgramConstants.MASK_PTP_VAL | MgramConstants.MASK_UGA_VAL, os);
                    writeList(m_preq, MASK_PENDING | MgramConstants.MASK_UGA_VAL, os);
                    writeList(m_prep, MASK_PENDING | MgramConstants.MASK_DNR_VAL, os);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            m_syncd = true;
        }
        // The superclass sync runs after the body is written, and also when nothing changed here.
        super.syncPayload();
    }

    public void setSubType(byte subType)
    {
        m_subType = subType;
        m_syncd = false;
    }

    public void setMore(boolean more)
    {
        m_more = more;
        m_syncd = false;
    }

    public void setSenderHasDoubt(boolean senderHasDoubt)
    {
        m_senderHasDoubt = senderHasDoubt;
        m_syncd = false;
    }

    public void setResponseRequired(boolean responseRequired)
    {
        m_responseRequired = responseRequired;
        m_syncd = false;
    }

    /**
     * The lists hold Long tracking numbers; the payload keeps a reference to each list given.
     */
    public void setDNRPubSub(List l)
    {
        m_dnrPubSub = l;
        m_syncd = false;
    }

    public void setDNRPTP(List l)
    {
        m_dnrPTP = l;
        m_syncd = false;
    }

    public void setUGAPubSub(List l)
    {
        m_ugaPubSub = l;
        m_syncd = false;
    }

    public void setUGAPTP(List l)
    {
        m_ugaPTP = l;
        m_syncd = false;
    }

    public void setPREQ(List l)
    {
        m_preq = l;
        m_syncd = false;
    }

    public void setPREP(List l)
    {
        m_prep = l;
        m_syncd = false;
    }

    public byte getSubType()
    {
        return m_subType;
    }

    public List getDNRPubSub()
    {
        return m_dnrPubSub;
    }

    public List getDNRPTP()
    {
        return m_dnrPTP;
    }

    public List getUGAPubSub()
    {
        return m_ugaPubSub;
    }

    public List getUGAPTP()
    {
        return m_ugaPTP;
    }

    public List getPREQ()
    {
        return m_preq;
    }

    public List getPREP()
    {
        return m_prep;
    }

    IIDRHandle getIDRHandle()
    {
        return this;
    }

    public String summaryString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("subtype=").append(m_subType);
        if (m_subType == ACK_SUBTYPE)
            return sb.toString();
        sb.append(", senderDoubt=").append(m_senderHasDoubt)
          .append(", more=").append(m_more)
          .append(", resp required:").append(m_responseRequired);
        appendList(sb, "dnrPubSub", m_dnrPubSub);
        appendList(sb, "dnrPTP", m_dnrPTP);
        appendList(sb, "ugaPubSub", m_ugaPubSub);
        appendList(sb, "ugaPTP", m_ugaPTP);
        appendList(sb, "preq", m_preq);
        appendList(sb, "prep", m_prep);
        return sb.toString();
    }

    private static void appendList(StringBuffer sb, String name, List l)
    {
        // Null and empty lists are left out of the summary alike.
        if (l != null && !l.isEmpty())
            sb.append(", ").append(name).append('=').append(l);
    }
}
