package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import progress.message.client.ESecurityGeneralException;
import progress.message.util.LongHashTable;
import progress.message.util.StreamUtil;
import progress.message.zclient.FastVector;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectFilter;

/**
 * The recipients of a guaranteed message whose GuarMsgEvt was logged before
 * they were known (transacted, batched or split publishes): the exactly-once
 * pub/sub recipients, the queue recipients and their tracking numbers, the
 * proxy and group-subscription mappings and the subject filters. On recovery
 * the list is joined back to the recovered message (RecoveryMgr.redoDeliveryList).
 * When asked to deliver on flush, the message goes out once the list is in the log.
 * <p>
 * Body: tracking (long), pub/sub recipients, proxy recipients, group
 * (LBS) proxy recipients (from type 180), queue recipients (with their
 * subject filter ids from type 155), subject filters (from type 110); the
 * recipient layouts are those of GuarMsgEvt.
 */
public class DeliveryListEvt extends LogEvent
{
    /** the layout the event was read with; new events use the current one */
    private short m_eventType = DELIVERY_LIST_TYPE;

    /**
     * The GuarMsgEvt of the message; the type-only constructor leaves it null, and then deliverMsg
     * does nothing and no tracked subject is given to the subject-filter size and write calls.
     */
    private GuarMsgEvt m_guarEvt;
    private long m_tracking;
    private FastVector m_guarRecips;
    private FastVector m_ptpRecips;
    private long[] m_ptpTrackingNums;
    private boolean m_deliverOnFlush;
    private LongHashTable m_proxyRecipsTable;
    private LongHashTable m_subjectFilters;
    private LongHashTable m_proxyLBSRecipsTable;

    /**
     * @param guarEvt the logged event of the message
     * @param tracking the message's tracking number (its log sequence number)
     * @param guarRecips the exactly-once pub/sub recipients, or null
     * @param ptpRecips the queue recipients
     * @param ptpTrackingNums the tracking numbers of the message in each queue
     * @param deliverOnFlush true to deliver the message once this event is flushed
     * @param proxyRecipsTable proxy client id -> clients it proxies for
     * @param subjectFilters client id -> subject filter; copied
     * @param proxyLBSRecipsTable proxy client id -> group subscription targets
     */
    DeliveryListEvt(GuarMsgEvt guarEvt, long tracking, RecipientVector guarRecips,
                    RecipientVector ptpRecips, long[] ptpTrackingNums, boolean deliverOnFlush,
                    LongHashTable proxyRecipsTable, LongHashTable subjectFilters,
                    LongHashTable proxyLBSRecipsTable)
    {
        m_guarEvt = guarEvt;
        m_tracking = tracking;
        // The recipient vectors are cloned, while ptpTrackingNums and the proxy tables are kept as
        // passed.
        m_guarRecips = (guarRecips != null) ? (FastVector) guarRecips.clone() : null;
        m_ptpRecips = (ptpRecips != null) ? (FastVector) ptpRecips.clone() : null;
        m_ptpTrackingNums = ptpTrackingNums;
        m_deliverOnFlush = deliverOnFlush;
        m_proxyRecipsTable = proxyRecipsTable;
        // An empty or null filter table is stored as null.
        m_subjectFilters = copySubjectFilters(subjectFilters);
        m_proxyLBSRecipsTable = proxyLBSRecipsTable;
    }

    /** An empty event of the given (possibly older) type, to be read from the log. */
    DeliveryListEvt(short type)
    {
        m_eventType = type;
    }

    /**
     * Copies each filter with protectedClone while holding the source table's monitor, so no put
     * or remove under that monitor can run during the enumeration.
     */
    private static LongHashTable copySubjectFilters(LongHashTable sft)
    {
        // Returning null rather than an empty table lets callers test only for null.
        if (sft == null || sft.isEmpty())
        {
            return null;
        }
        LongHashTable copy = new LongHashTable(sft.size());
        synchronized (sft)
        {
            Enumeration keys = sft.keys();
            while (keys.hasMoreElements())
            {
                long key = ((Long) keys.nextElement()).longValue();
                copy.put(key, ((ISubjectFilter) sft.get(key)).protectedClone());
            }
        }
        return copy;
    }

    /**
     * Always the current type, even for an event read with an older layout, because writeBody
     * always writes every section.
     */
    public short type()
    {
        return DELIVERY_LIST_TYPE;
    }

    public long getTracking()
    {
        return m_tracking;
    }

    public FastVector getGuarRecipients()
    {
        return m_guarRecips;
    }

    public FastVector getPtpRecipients()
    {
        return m_ptpRecips;
    }

    public long[] getPtpTrackingNums()
    {
        return m_ptpTrackingNums;
    }

    public LongHashTable getProxyRecipsTable()
    {
        return m_proxyRecipsTable;
    }

    public LongHashTable getSubjectFilters()
    {
        return m_subjectFilters;
    }

    public LongHashTable getProxyLBSRecips()
    {
        return m_proxyLBSRecipsTable;
    }

    /** Delivers the message to its recipients (once). */
    public void deliverMsg() throws ESecurityGeneralException
    {
        // With no GuarMsgEvt, as after reading from the log, there is nothing to deliver.
        if (m_guarEvt != null)
        {
            m_guarEvt.deliverMsg();
        }
    }

    /**
     * Delivery waits until the list is in the log, so a recovered message always finds its
     * recipients.
     */
    protected void onFlush()
    {
        if (m_deliverOnFlush)
        {
            try
            {
                deliverMsg();
            }
            catch (ESecurityGeneralException e)
            {
                // The failure is only logged; the flush of this and later events goes on.
                BrokerComponent.getComponentContext().logMessage("Error encrypting message", e, Config.SEVERE);
            }
        }
    }

    /**
     * Only events that deliver on flush need the action processor.
     */
    public boolean utilizeActionProcessor()
    {
        return m_deliverOnFlush;
    }

    /**
     * Null when there is no event or no message; the subject-filter size and write calls get the
     * same value, so the size matches the bytes written.
     */
    private ISubject trackedSubject()
    {
        return (m_guarEvt != null && m_guarEvt.getMessage() != null)
            ? m_guarEvt.getMessage().getSubject() : null;
    }

    protected int memSizeBody()
    {
        // Each pub/sub recipient counts 8 bytes and each queue recipient 16; for example, 3 and 2
        // recipients give 25 + 24 + 32 = 81.
        return 25
            + (m_guarRecips != null ? m_guarRecips.m_count * 8 : 0)
            + (m_ptpRecips != null ? m_ptpRecips.m_count * 16 : 0);
    }

    protected synchronized int serializedSizeBody()
    {
        // The leading 8 is the tracking long. The sections and their order must match writeBody.
        return 8
            + GuarMsgEvt.guarRecipSize(m_guarRecips)
            + GuarMsgEvt.proxyRecipSize(m_proxyRecipsTable)
            + GuarMsgEvt.proxyLBSRecipSize(m_proxyLBSRecipsTable)
            + GuarMsgEvt.ptpRecipSize(m_ptpRecips, m_ptpTrackingNums)
            + GuarMsgEvt.subjectFiltersSize(m_subjectFilters, trackedSubject());
    }

    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected void writeBodyToLog(OutputStream out, long maxbytes) throws IOException, ELogEventTooLong
    {
        // The size is checked before any byte is written, so an event that is too long leaves the
        // stream untouched.
        if (maxbytes < serializedSizeBody())
        {
            throw new ELogEventTooLong(this);
        }
        // Client-context information is left out of the log and written only to the stream.
        writeBody(out, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        writeBody(os, true);
    }

    /**
     * Synchronized like serializedSizeBody, so the fields are read under the same lock as the
     * size. The order of the sections is the on-disk layout and must match readBody.
     */
    private synchronized void writeBody(OutputStream os, boolean includeCCInformation) throws IOException
    {
        StreamUtil.writeLong(m_tracking, os);
        GuarMsgEvt.writeGuarRecips(os, m_guarRecips, m_tracking);
        GuarMsgEvt.writeProxyRecips(os, m_proxyRecipsTable, m_tracking, true);
        GuarMsgEvt.writeProxyLBSRecips(os, m_proxyLBSRecipsTable);
        GuarMsgEvt.writePtpRecips(os, m_ptpRecips, m_ptpTrackingNums, m_tracking, includeCCInformation);
        GuarMsgEvt.writeSubjectFilters(os, m_subjectFilters, trackedSubject());
    }

    protected void readBodyFromLog(InputStream in) throws IOException
    {
        readBody(in, false, false);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        readBody(in, tteTTLConvert, true);
    }

    private void readBody(InputStream in, boolean tteTTLConvert, boolean readCCInfo) throws IOException
    {
        // The tracking is read first because every later section is read against it.
        m_tracking = StreamUtil.readLong(in);
        m_guarRecips = GuarMsgEvt.readGuarRecips(in, tteTTLConvert, m_tracking);
        m_proxyRecipsTable = GuarMsgEvt.readProxyRecips(in, tteTTLConvert, m_tracking);
        // Layouts before type 180 have no group-subscription section.
        if (m_eventType >= 180)
        {
            m_proxyLBSRecipsTable = GuarMsgEvt.readProxyLBSRecips(in, m_tracking);
        }
        // From type 155 on, each queue recipient carries its subject filter id.
        Object[] ptp = GuarMsgEvt.readPtpRecips(in, tteTTLConvert, m_tracking, readCCInfo, m_eventType >= 155);
        // A null result leaves the queue fields as they were, which is null on an event made by
        // the type-only constructor.
        if (ptp != null)
        {
            m_ptpRecips = (FastVector) ptp[0];
            m_ptpTrackingNums = (long[]) ptp[1];
        }
        // Layouts before type 110 have no subject filters, so the table stays null.
        if (m_eventType >= 110)
        {
            m_subjectFilters = GuarMsgEvt.readSubjectFilters(in);
        }
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoDeliveryList(this);
    }

    public String toString()
    {
        // A null pub/sub list prints as -1 so that it can be told apart from an empty one; a null
        // queue list prints as 0.
        return super.toString() + " tracking= " + m_tracking
            + " guarRecips= " + (m_guarRecips != null ? m_guarRecips.m_count : -1)
            + " ptpRecips= " + (m_ptpRecips != null ? m_ptpRecips.m_count : 0)
            + " deliverOnFlush= " + m_deliverOnFlush;
    }
}
