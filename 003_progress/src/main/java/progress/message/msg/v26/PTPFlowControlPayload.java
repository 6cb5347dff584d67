package progress.message.msg.v26;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.msg.IPTPFlowControlHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.EnhancedByteArrayOutputStream;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.ISubject;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * The payload of a PTP flow control mgram (type 37), by which a receiver blocks and resumes a
 * sender on one destination:
<pre>
sub-type     byte     1 block, 2 resume begin, 3 resume begin reply, 4 resume complete
pub/sub      boolean  the destination is a topic (GSA), not a queue
routing      boolean, then UTF if true   the routing node of the destination
subject      boolean, then the serialized subject if true
</pre>
 * Public because the broker's mgram creator builds these mgrams.
 */
public final class PTPFlowControlPayload extends Payload implements IPTPFlowControlHandle
{
    static final int s_ptpfcMemSize = MemoryUtil.estimateBaseSize(PTPFlowControlPayload.class);

    private byte m_subType;
    private boolean m_isPubSub;
    private String m_routing;
    private ISubject m_subject;

    public PTPFlowControlPayload(Mgram m)
    {
        super(m);
    }

    protected void dump()
    {
        PrintStream log = SessionConfig.getLog();
        synchronized (log)
        {
            log.println("PTP flow control: subtype=" + m_subType + ", pubsub=" + m_isPubSub
                        + ", routing=" + m_routing
                        + ", subject=" + (m_subject != null ? m_subject.getSubjectString() : null));
        }
    }

    /**
     * The fields are written directly, so there is no cached form to go stale.
     */
    protected boolean isDirty()
    {
        return false;
    }

    protected int memoryLength()
    {
        // The subject is a separate object, so its own size is added; with no subject only the
        // base size counts.
        return s_ptpfcMemSize + (m_subject != null ? m_subject.memoryLength() : 0);
    }

    protected void initPayloadFromStream(InputStream is, StreamUtilCounter sc)
        throws IOException, EMgramFormatError
    {
        // The field order must match writeToStream exactly.
        m_subType = StreamUtil.readByte(is);
        m_isPubSub = StreamUtil.readBoolean(is);
        // Each value is preceded by a presence flag; false means null, and nothing follows it.
        m_routing = StreamUtil.readBoolean(is) ? StreamUtil.readUTF(is) : null;
        m_subject = StreamUtil.readBoolean(is) ? Subject.createFromStream(is) : null;
    }

    public void writeToStream(OutputStream os) throws IOException
    {
        // OutputStream.write(int) sends the low 8 bits, one byte.
        os.write(m_subType);
        StreamUtil.writeBoolean(m_isPubSub, os);
        StreamUtil.writeBoolean(m_routing != null, os);
        if (m_routing != null)
            StreamUtil.writeUTF(m_routing, os);
        StreamUtil.writeBoolean(m_subject != null, os);
        if (m_subject != null)
            m_subject.writeToStream(os);
    }

    protected byte[] toByteArray()
    {
        // length() sizes the buffer up front, so it must agree with what writeToStream writes.
        EnhancedByteArrayOutputStream bos = new EnhancedByteArrayOutputStream(length());
        try
        {
            writeToStream(bos);
        }
        catch (IOException e)
        {
            // a byte array stream does not fail
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    public int length()
    {
        // Sub-type, pub/sub flag and the two presence flags always take 4 bytes; the routing
        // string and subject add their serialized lengths only when present. Example: no routing
        // and no subject gives 4.
        return 1 + 1 + 1 + (m_routing != null ? StringUtil.lengthUTF(m_routing) : 0)
               + 1 + (m_subject != null ? m_subject.getSerializedLength() : 0);
    }

    public byte getSubType()
    {
        return m_subType;
    }

    public void setSubType(byte subType)
    {
        // No serialized form is cached, so the setters need not mark anything for rewriting.
        m_subType = subType;
    }

    public boolean isPubSub()
    {
        return m_isPubSub;
    }

    public void setPubSub(boolean isPubSub)
    {
        m_isPubSub = isPubSub;
    }

    public String getRouting()
    {
        return m_routing;
    }

    public void setRouting(String routing)
    {
        m_routing = routing;
    }

    public ISubject getFlowSubject()
    {
        return m_subject;
    }

    public void setFlowSubject(ISubject subject)
    {
        m_subject = subject;
    }

    IPTPFlowControlHandle getPTPFlowControlHandle()
    {
        return this;
    }
}
