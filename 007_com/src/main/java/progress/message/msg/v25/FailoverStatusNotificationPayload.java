package progress.message.msg.v25;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;

import progress.message.msg.IFailoverStatusNotificationHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;

/**
 * Failover Status Notification Payload.  Payload sent by a server indicating
 * state changes during failover.
 */
final class FailoverStatusNotificationPayload extends Payload implements IFailoverStatusNotificationHandle
{

/**
 * Dump this instance's contents appending them to the Log.
 */
protected void dump()
{
	PrintStream log = SessionConfig.getLog();

	synchronized(log) 
	{
		log.println("STATE: " + getState());

                // Each list is optional and may be null, so each one is checked on its own.
                if (m_urls != null)
                for (int i = 0; i < m_urls.length; i++)
		    log.println("REDUNDANT URL: " + m_urls[i]);

                if (m_localURLs != null)
                for (int i = 0; i < m_localURLs.length; i++)
		    log.println("LOCAL URL: " + m_localURLs[i]);

                if (m_standbyURLs != null)
                for (int i = 0; i < m_standbyURLs.length; i++)
		    log.println("STANDBY URL: " + m_standbyURLs[i]);
	}
}

/**
 * Construct a FailoverStatusNotificationPayload for the given Mgram.
 */
public FailoverStatusNotificationPayload(Mgram mgram)
{
    super(mgram);
}

/**
 * Do we have unwritten concrete fields in cached state.
 */
protected boolean isDirty()
{
    return m_isDirty;
}

/**
 * Estimated base memory size of an instance.
 */
static final int s_fsnPayloadMemSize = MemoryUtil.estimateBaseSize(FailoverStatusNotificationPayload.class);

/**
 * Determine how many bytes of memory it will take to represent this
 * instance in memory.  This is the size of just the outer structure
 * and does not account for referenced structures.
 * @return the number of bytes required in memory to represent this
 * instance.
 */
protected int memoryLength()
{
    return s_fsnPayloadMemSize;
}

/*
 * "Create" or init this particular payload object from the
 * specified stream of bytes.
 *
 * Layout: int32 state; int32 count; if count > 0, the local URLs
 * (int32 length followed by UTF strings) and then the standby URLs
 * in the same form.
 */
protected void initPayloadFromStream(InputStream istream, StreamUtilCounter counter) throws IOException, EMgramFormatError
{
    int num;

    m_state = StreamUtil.readInt(istream);
    
    // A non-zero count means the local and standby lists follow; zero means the payload ends after
    // the state.
    num = StreamUtil.readInt(istream);
    if (num > 0) {
        int nlocalURLs = StreamUtil.readInt(istream);
        m_localURLs = readURLs(istream, nlocalURLs);

        int nstandbyURLs = StreamUtil.readInt(istream);
        m_standbyURLs = readURLs(istream, nstandbyURLs);
    }

    // The state is kept as dirty so that the next sync rebuilds m_payload from the fields just
    // read.
    m_isDirty = true;
}

/*
 * Read up to count UTF strings from the stream, growing the result
 * only as strings are actually read.
 */
private static String[] readURLs(InputStream istream, int count) throws IOException
{
    // A negative count is rejected before any allocation.
    if (count < 0)
        throw new IOException("Invalid URL count: " + count);

    // The initial capacity is capped at 16 so a large claimed count does not reserve memory before
    // strings are actually read.
    ArrayList urls = new ArrayList(Math.min(count, 16));
    try {
        for (int i = 0; i < count; i++) {
            urls.add(StreamUtil.readUTF(istream));
        }
    } catch (IOException e) { }

    // The result can be shorter than count when the stream ends early.
    return (String[]) urls.toArray(new String[urls.size()]);
}

/**
 * Get a byte[] version of this payload
 */
protected byte[] toByteArray()
{
    sync();

    // Callers get a copy, so they cannot change the cached m_payload.
    byte [] data = new byte[m_payload.length];
    System.arraycopy(m_payload,0,data,0,m_payload.length);

    return data;
}

/*
 * Rebuild the byte array representation of this payload
 * from its in-memory state.
 */
protected void sync()
{
    // Build m_payload.
    if (!m_isDirty) return; // Why do more work than necessary.

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
        StreamUtil.writeInt(m_state, bos);
        // Redundant URLs (m_urls) are never written here; only local and standby lists go on the
        // wire.
        if (m_localURLs != null || m_standbyURLs != null) {
            // The marker written is 2 while the reader only tests for a value above 0.
            StreamUtil.writeInt(2, bos);
            StreamUtil.writeInt(m_localURLs == null ? 0 : m_localURLs.length, bos);
            for(int i = 0; m_localURLs != null && i < m_localURLs.length; i++) {
                StreamUtil.writeUTF(m_localURLs[i], bos);
            }
            StreamUtil.writeInt(m_standbyURLs == null ? 0 : m_standbyURLs.length, bos);
            for(int i = 0; m_standbyURLs != null && i < m_standbyURLs.length; i++) {
                StreamUtil.writeUTF(m_standbyURLs[i], bos);
            }
        } else {
            StreamUtil.writeInt(0, bos);
        }
    } catch(IOException ioe) {
        // Writing to an in-memory stream; ignored.
    }

    // m_payload is replaced as a whole, so callers holding the old array keep the old bytes.
    m_payload = bos.toByteArray();

    // Later length, toByteArray and writeToStream calls reuse m_payload until a setter marks the
    // payload dirty again.
    m_isDirty = false;
}

/*
 * Write out the Payload as raw bytes, in binary form to the
 * specified stream.
 */
public void writeToStream(OutputStream ostream) throws IOException
{
    // Likely to sync.
    sync();

    ostream.write(m_payload);
}

/**
 * Return the length (in bytes) of this Payload when it is written out
 * to a byte[] or a Stream.
 */
public int length()
{
    // Likely to sync.
    sync();

    return m_payload.length;
}

/**
 * State of the failover
 */
public void setState(int state)
{
    m_state = state;
    m_isDirty = true;
}

/**
 * Get the state of the failover
 */
public int getState()
{
    return m_state;
}

/**
 * Optional list of redundant URLs.
 */
public void setRedundantURLs(String[] urls)
{
    m_urls = urls;
    m_isDirty = true;
}

/**
 * Optional list of redundant URLs.
 */
public String[] getRedundantURLs()
{
    return m_urls;
}

/**
 * Optional list of local URLs.
 */
public void setLocalURLs(String[] urls)
{
    m_localURLs = urls;
    m_isDirty = true;
}

/**
 * Optional list of local URLs.
 */
public String[] getLocalURLs()
{
    return m_localURLs;
}

/**
 * Optional list of standby URLs.
 */
public void setStandbyURLs(String[] urls)
{
    m_standbyURLs = urls;
    m_isDirty = true;
}

/**
 * Optional list of standby URLs.
 */
public String[] getStandbyURLs()
{
    return m_standbyURLs;
}

/**
 * Return a summary of the content of this payload
 * Used for tracing output.
 */
public String summaryString() {
    StringBuffer buf = new StringBuffer();

    buf.append("state=" + m_state);

    if (m_urls != null && m_urls.length > 0) {
	buf.append(",redundants=");
	for (int i = 0; i < m_urls.length; ++i) {
	    if (i > 0)
		buf.append(",");
	    buf.append(m_urls[i]);
	}
    }

    if (m_localURLs != null && m_localURLs.length > 0) {
	buf.append(",local=");
	for (int i = 0; i < m_localURLs.length; ++i) {
	    if (i > 0)
		buf.append(",");
	    buf.append(m_localURLs[i]);
	}
    }

    if (m_standbyURLs != null && m_standbyURLs.length > 0) {
	buf.append(",standby=");
	for (int i = 0; i < m_standbyURLs.length; ++i) {
	    if (i > 0)
		buf.append(",");
	    buf.append(m_standbyURLs[i]);
	}
    }
    return buf.toString();
}

private boolean m_isDirty = true;
private byte[] m_payload = null;
private int m_state;
private String[] m_urls;
private String[] m_localURLs;
private String[] m_standbyURLs;

/**
 * Get a reference to the FailoverStatusNotificationHandle, to be used on the receiving side of a
 * Session.
 */
public IFailoverStatusNotificationHandle getFailoverStatusNotificationHandle()
{
    return this;
}

/**
 * Return properties of this payload.
 */
public HashMap getPayloadProperties()
{
	HashMap props = new HashMap();

	// The cached bytes and the dirty flag are carried over together so that a restored payload can
	// skip rebuilding. Local and standby lists are not included.
	props.put("FSN_IS_DIRTY",new Boolean(m_isDirty));
	props.put("FSN_PAYLOAD",m_payload);
	props.put("FSN_STATE",new Integer(m_state));
	props.put("FSN_URLS",m_urls);

	return props;
}
/**
 * Set payload properties of this failover status notification.
 *
 * @param props map of properties
 */
public void setPayloadProperties(HashMap props)
{
	// All four keys are expected; a missing flag or state throws when unboxed.
	m_isDirty = ((Boolean)props.get("FSN_IS_DIRTY")).booleanValue();
	m_payload = (byte[])props.get("FSN_PAYLOAD");
	m_state = ((Integer)props.get("FSN_STATE")).intValue();
	m_urls = (String [])props.get("FSN_URLS");
}
}
