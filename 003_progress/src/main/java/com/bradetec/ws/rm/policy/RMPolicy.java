/*
 * Holds one reliable-messaging policy: ordering, sequence creation, backoff, expiry, inactivity
 * timeout, acknowledgement and retransmission intervals, delivery assurance and a required flag,
 * each with a field default. toLogStream writes these settings in a fixed order behind a version
 * byte, and fromLogStream reads them back in the same order, so the two methods define one stream
 * format that memsize and serSize measure. copy builds a new policy that carries over some
 * settings and leaves the rest at their defaults. toString gives a compact one-line form for
 * logging.
 */
package com.bradetec.ws.rm.policy;

public class RMPolicy
{
    /**
     * Static tokens naming policy elements; only the base retransmission token passes a name,
     * "Milliseconds", in its array, the others pass empty arrays.
     */
    public static final RMPolicyToken baseRetransmissionIterval  = new RMPolicyToken( "BaseRetransmissionInterval", 2, new String[] {"Milliseconds"} );
    public static final RMPolicyToken acknowledgementInterval    = new RMPolicyToken( "AcknowledgementInterval", 2, new String[0] );
    public static final RMPolicyToken exponentialBackoff         = new RMPolicyToken( "ExponentialBackoff", 2, new String[0] );
    public static final RMPolicyToken inactiveTimeout            = new RMPolicyToken( "InactivityTimeout", 2, new String[0] );

    /**
     * Written as the first stream byte; fromLogStream reads it but decodes every version the same
     * way.
     */
    private static final byte CURRENT_VERSION = 0;
    
    private boolean m_inOrder                      = true;
    private boolean m_sequenceCreation             = true;
    private boolean m_exponentialBackoff           = false;
    /**
     * Null means no expiry: toString prints NEVER for it and toLogStream writes 0 in its place.
     */
    private java.util.Date    m_expires            = null;
    private long    m_inactivityTimeout            = 0; // msecs
    private long    m_acknowledgementInterval      = 2000;
    private long    m_baseRetransmissionInterval   = 5000;
    /**
     * Starts at ATLEASTONCE (0); the field is public, so it can also change without
     * setDeliveryAssurance.
     */
    public  short   m_deliveryAssurance            = Constants.ATLEASTONCE;
    private boolean m_rmPolicyRequired             = false;

    /**
     * Fixed at 39, the byte count written by toLogStream: version 1, three booleans 3, four longs
     * 32, short 2, required flag 1 = 39, assuming one byte per boolean. Any field added to the
     * stream must change both sizes.
     */
    public int memsize()
    {
        return 39;
    }
    
    /**
     * Same fixed count as memsize; both follow the field layout of toLogStream, so a field added
     * there must be counted in both.
     */
    public int serSize()
    {
        return 39;
    }

    public void toLogStream(java.io.OutputStream out) throws java.io.IOException
    {
        // The write order here is the stream format: fromLogStream reads fields in exactly this
        // sequence, so moving or adding a field in one method without the other shifts every later
        // value.
        progress.message.util.StreamUtil.writeByte(CURRENT_VERSION, out);
        progress.message.util.StreamUtil.writeBoolean(m_inOrder, out);
        progress.message.util.StreamUtil.writeBoolean(m_sequenceCreation, out);
        progress.message.util.StreamUtil.writeBoolean(m_exponentialBackoff, out);
        // a missing expiry date is written as 0
        if (m_expires == null)
            progress.message.util.StreamUtil.writeLong(0, out);
        else
            progress.message.util.StreamUtil.writeLong(m_expires.getTime(), out);
        // The three durations go out as plain longs with no unit marker; the reader must treat
        // them with the same units they were set with.
        progress.message.util.StreamUtil.writeLong(m_inactivityTimeout, out);
        progress.message.util.StreamUtil.writeLong(m_acknowledgementInterval, out);
        progress.message.util.StreamUtil.writeLong(m_baseRetransmissionInterval, out);
        // Written as given, with no check that it is one of the Constants codes.
        progress.message.util.StreamUtil.writeShort(m_deliveryAssurance, out);
        progress.message.util.StreamUtil.writeBoolean(m_rmPolicyRequired, out);
    }
    
    public void fromLogStream(java.io.InputStream in) throws java.io.IOException
    {
        // Reading the version consumes the first byte; skipping this read would misalign every
        // field after it.
        byte version = progress.message.util.StreamUtil.readByte(in);
        // Handle version-specific code if ever needed.
        m_inOrder = progress.message.util.StreamUtil.readBoolean(in);
        m_sequenceCreation = progress.message.util.StreamUtil.readBoolean(in);
        m_exponentialBackoff = progress.message.util.StreamUtil.readBoolean(in);
        long expiresTime = progress.message.util.StreamUtil.readLong(in);
        // Round trip: a null expiry written as 0 reads back as null, a stored 1000 becomes new
        // Date(1000), and any negative value also becomes null, so a date before 1970 is lost.
        if (expiresTime <= 0)
            m_expires = null;
        else
            m_expires = new java.util.Date(expiresTime);
        m_inactivityTimeout = progress.message.util.StreamUtil.readLong(in);
        m_acknowledgementInterval = progress.message.util.StreamUtil.readLong(in); 
        m_baseRetransmissionInterval = progress.message.util.StreamUtil.readLong(in);
        // Restores whatever short was written, including values outside the Constants codes.
        m_deliveryAssurance = progress.message.util.StreamUtil.readShort(in);
        m_rmPolicyRequired = progress.message.util.StreamUtil.readBoolean(in);
    }

    // Getters & Setters    
    public short getDeliveryAssurance()
    {
        return m_deliveryAssurance;
    }

    public boolean getInOrder()
    {
        return m_inOrder;
    }

    public boolean getSequenceCreation()
    {
        return m_sequenceCreation;
    }

    public java.util.Date getExpires()
    {
        return m_expires;
    }

    public long getInactivityTimeout()
    {
        return m_inactivityTimeout;
    }

    public long getAcknowledgementInterval()
    {
        return m_acknowledgementInterval;
    }

    public long getBaseRetransmissionInterval()
    {
        return m_baseRetransmissionInterval;
    }

    public boolean getExponentialBackoff()
    {
        return m_exponentialBackoff;
    }

    /**
     * No range check, so any short is stored and later serialized unchanged.
     */
    public void setDeliveryAssurance(short deliveryAssurance)
    {
        m_deliveryAssurance = deliveryAssurance;
    }

    public void setInOrder(boolean inOrder)
    {
        m_inOrder = inOrder;
    }

    public void setSequenceCreation(boolean sequenceCreation)
    {
        m_sequenceCreation = sequenceCreation;
    }

    /**
     * Stores the passed Date object itself, and getExpires returns that same object, so changing
     * the Date afterwards changes this policy's expiry.
     */
    public void setExpires(java.util.Date expires)
    {
        m_expires = expires;
    }

    public void setInactivityTimeout(long inactivityTimeout)
    {
        m_inactivityTimeout = inactivityTimeout;
    }

    public void setAcknowledgementInterval(long acknowledgementInterval)
    {
        m_acknowledgementInterval = acknowledgementInterval;
    }

    public void setBaseRetransmissionInterval(long baseRetransmissionInterval)
    {
        m_baseRetransmissionInterval = baseRetransmissionInterval;
    }

    public void setExponentialBackoff(boolean value)
    {
        m_exponentialBackoff = value;
    }
    
    public void setRMPolicyRequired(boolean value)
    {
        m_rmPolicyRequired = value;
    }
    
    public boolean isRMPolicyRequired()
    {
        return m_rmPolicyRequired;
    }
    
    /** 
     * Return a copy of this RMPolicy object.
     * Only the interval, backoff, timeout and required settings are copied.
     */
    public RMPolicy copy()
    {
        // The new policy starts from the field defaults, so its inOrder and sequenceCreation are
        // true, expires is null and deliveryAssurance is ATLEASTONCE whatever the source holds.
        RMPolicy copy = new RMPolicy();
        copy.setAcknowledgementInterval(getAcknowledgementInterval());
        copy.setExponentialBackoff(getExponentialBackoff());
        copy.setInactivityTimeout(getInactivityTimeout());
        copy.setBaseRetransmissionInterval(getBaseRetransmissionInterval());
        copy.setRMPolicyRequired(isRMPolicyRequired());
        return copy;
    }
    
    public String toString()
    {
        // With all defaults this yields "TTF,NEVER,0,2000,5000F": the three flags as T or F, then
        // expiry, timeout and both intervals, and the required flag directly after the last
        // number.
        return new StringBuffer()
            .append(m_inOrder ? "T" : "F")
            .append(m_sequenceCreation ? "T" : "F")
            .append(m_exponentialBackoff ? "T" : "F")
            .append(",")
            .append(m_expires!=null ? m_expires.toString() : "NEVER")
            .append(",")
            .append(m_inactivityTimeout)
            .append(",")
            .append(m_acknowledgementInterval)
            .append(",")
            .append(m_baseRetransmissionInterval)
            .append(m_rmPolicyRequired ? "T" : "F")
            .toString();
    }
}

// eof
