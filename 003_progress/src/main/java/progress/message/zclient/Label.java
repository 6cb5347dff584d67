package progress.message.zclient;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;

/**
 * The delivery attributes of a message or a subscription: guaranteed,
 * persistent, non-stop, route limit, priority, reply priority and
 * expiration time.
 * <p>
 * Serialized form: a flags byte (1 guaranteed, 2 persistent, 4 non-stop,
 * 8 expiration), the route limit, the priority and the reply priority
 * (a byte each), then the expiration time (long; 0 when the flag is not
 * set), so that every label takes the same 12 bytes.
 */
public class Label implements Cloneable
{
    private static final int FLAG_GUARANTEED = 1;
    private static final int FLAG_PERSISTENT = 2;
    private static final int FLAG_NONSTOP = 4;
    private static final int FLAG_EXPIRATION = 8;

    /** route limit that lets a message go to every broker */
    private static final int ROUTE_LIMIT_GLOBAL = 7;

    private boolean m_guaranteed = false;
    private boolean m_persistent = false;
    private boolean m_nonStop = false;
    /**
     * A new label goes to every broker at priority 4, with reply priority 4 and no expiration.
     */
    private int m_routeLimit = ROUTE_LIMIT_GLOBAL;
    private byte m_priority = 4;
    private byte m_replyPriority = 4;
    /** expiration time in milliseconds; -1 when the label does not expire */
    private long m_expirationTime = -1L;

    public Label()
    {
    }

    public boolean isGuaranteed() { return m_guaranteed; }
    public void setGuaranteed(boolean guaranteed) { m_guaranteed = guaranteed; }

    public boolean isPersistent() { return m_persistent; }
    public void setPersistent(boolean persistent) { m_persistent = persistent; }

    public boolean isNonStop() { return m_nonStop; }
    public void setNonStop(boolean nonStop) { m_nonStop = nonStop; }

    public int getRouteLimit() { return m_routeLimit; }
    public void setRouteLimit(int routeLimit) { m_routeLimit = routeLimit; }

    public byte getPriority() { return m_priority; }
    public void setPriority(byte priority) { m_priority = priority; }

    public byte getReplyPriority() { return m_replyPriority; }
    public void setReplyPriority(byte priority) { m_replyPriority = priority; }

    /** @return the expiration time in milliseconds, -1 if none */
    public long getExpirationTime() { return m_expirationTime; }
    public void setExpirationTime(long time) { m_expirationTime = time; }

    /** @return the expiration as a time stamp, null if none */
    public Timestamp getExpiration()
    {
        // Any negative time counts as no expiration, not only -1.
        return (m_expirationTime < 0) ? null : new Timestamp(m_expirationTime);
    }

    public void setExpiration(Timestamp expiration)
    {
        m_expirationTime = (expiration == null) ? -1L : expiration.getTime();
    }

    /** Gives the visitor the attributes it counts. */
    public void visit(ILabelVisitor visitor)
    {
        // Priority, non-stop and expiration are not passed to the visitor.
        visitor.setGuaranteed(m_guaranteed);
        visitor.setPersistent(m_persistent);
        visitor.setRouteLimit(m_routeLimit);
    }

    /** the number of bytes serialize writes: the same for every label */
    private static final int LENGTH = 12;

    /** @return the number of bytes serialize writes (the same for every label) */
    public static int length()
    {
        // The 12 bytes are 1 flags byte, 3 single bytes and an 8-byte long.
        return LENGTH;
    }

    private int flags()
    {
        // Any expiration time of 0 or more sets the flag, including 0.
        return (m_guaranteed ? FLAG_GUARANTEED : 0) | (m_persistent ? FLAG_PERSISTENT : 0)
            | (m_nonStop ? FLAG_NONSTOP : 0) | ((m_expirationTime >= 0) ? FLAG_EXPIRATION : 0);
    }

    /**
     * @param convertToTTL  if true the expiration is written as the time left
     *                      (so it survives a move to another clock)
     */
    public void serialize(OutputStream os, boolean convertToTTL) throws IOException
    {
        DataOutputStream out = new DataOutputStream(os);
        long exp = m_expirationTime;
        // For example, an expiration 1500 ms ahead is written as 1500, and one already past is
        // written as 0, not a negative number.
        if (convertToTTL && exp >= 0)
            exp = Math.max(0L, exp - System.currentTimeMillis());
        write(out, exp);
        // The DataOutputStream is local, so flushing pushes its bytes to os before the method
        // returns.
        out.flush();
    }

    public void serialize(DataOutput out) throws IOException
    {
        write(out, m_expirationTime);
    }

    /** Writes the label into the body of a message. */
    public void serialize(Message msg) throws IOException
    {
        // Message implements DataOutput, so the same write code fills a message body.
        write(msg, m_expirationTime);
    }

    private void write(DataOutput out, long exp) throws IOException
    {
        out.writeByte(flags());
        out.writeByte(m_routeLimit);
        out.writeByte(m_priority);
        out.writeByte(m_replyPriority);
        // The time is written only when the label expires; otherwise 0 keeps the field width
        // fixed.
        out.writeLong((m_expirationTime >= 0) ? exp : 0L);
    }

    /**
     * @param convertFromTTL  if true the expiration was written as the time
     *                        left, and is made absolute again
     */
    public static Label unserialize(InputStream is, boolean convertFromTTL) throws IOException
    {
        Label lab = read(new DataInputStream(is));
        // A written 0 comes back as the current time and is still marked as expiring.
        if (convertFromTTL && lab.m_expirationTime >= 0)
            lab.m_expirationTime += System.currentTimeMillis();
        return lab;
    }

    public static Label unserialize(DataInput in) throws IOException
    {
        return read(in);
    }

    /** Reads a label from the body of a message. */
    public static Label unserialize(Message msg) throws IOException
    {
        return read(msg);
    }

    private static Label read(DataInput in) throws IOException
    {
        Label lab = new Label();
        int flags = in.readUnsignedByte();
        lab.m_guaranteed = (flags & FLAG_GUARANTEED) != 0;
        lab.m_persistent = (flags & FLAG_PERSISTENT) != 0;
        lab.m_nonStop = (flags & FLAG_NONSTOP) != 0;
        // The route limit is read as a signed byte, so values above 127 come back negative.
        lab.m_routeLimit = in.readByte();
        lab.m_priority = in.readByte();
        lab.m_replyPriority = in.readByte();
        long exp = in.readLong();
        // Without the flag the long is still read, which keeps the input aligned for the next
        // field.
        lab.m_expirationTime = ((flags & FLAG_EXPIRATION) != 0) ? exp : -1L;
        return lab;
    }

    public Object clone()
    {
        try
        {
            // All fields are primitives, so the shallow copy shares nothing with the original.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // This cannot be reached because the class implements Cloneable.
            throw new IllegalStateException(e.toString());
        }
    }

    public String toString()
    {
        return "Label[guar=" + m_guaranteed + ", pers=" + m_persistent + ", nonstop=" + m_nonStop
            + ", routeLimit=" + m_routeLimit + ", pri=" + m_priority + ", replyPri=" + m_replyPriority
            + ", exp=" + m_expirationTime + "]";
    }
}
