package progress.message.msg.v25;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;

import progress.message.msg.IExtendedTXNRequestHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.xa.XidImpl;
import progress.message.zclient.EMgramFormatError;

/**
 * XA transaction request object.  The <b>flags</b> field indicates whether the
 * member of the set (start, end, etc.) is chained and whether it is part of a
 * one-shot transaction.
 */
final class ExtendedTXNRequestPayload extends DefaultPayload implements IExtendedTXNRequestHandle {

/**
 * Denotes a transaction participant which is chained to another one.
 */
private static short EXTENDED_TX_REQUEST_MASK_CHAINED = 1;

/**
 * Denotes a transaction participant which is part of a one-shot transaction
 * (all operations done in one shot via one message).
 */
private static short EXTENDED_TX_REQUEST_MASK_XONCE = 2;

/**
 * Create an ExtendedTXNRequestPayload from a Mgram.
 */
public ExtendedTXNRequestPayload(Mgram mgram) {
    super(mgram);
}

/*
 *
 * typedef struct { int32 op; uint16 flags; uint32 replyTracking; int32 tid;
 * int64 clientId; xid xid; } ExtendedTXNRequestPayload;
 *
 */	
   
/**
 * Create or init this particular payload object from the
 * specified stream of bytes.
 */
protected void initPayloadFromStream(InputStream istream, StreamUtilCounter counter) 
    throws IOException, EMgramFormatError {

    super.initPayloadFromStream(istream, counter);

    // The base class must read the raw payload first, because this handle is backed by what
    // super.initPayloadFromStream loaded.
    DataInput in = getPayloadInputStreamHandle();

    // Field order must match sync(): op, flags, replyTracking, tid, clientId, then the xid body.
    // Any change here has to be made in both places.
    m_op = in.readInt();
    m_flags = in.readShort();
    m_replyTracking = in.readInt();
    m_tid = in.readInt();
    m_clientId = in.readLong();

    m_xid = new XidImpl();
    m_xid.readbody(in);
}

boolean m_syncd = false;

/**
 * Rebuild the byte array representation of this payload 
 * from its in-memory state.
 */
protected void sync() {

    // Once written, the fields are not serialized again; setters called after this point do not
    // reach the byte form.
    if (m_syncd) return;

    try {
        DataOutput out = getPayloadOutputStreamHandle();

        out.writeInt(m_op);
        out.writeShort(m_flags);
        out.writeInt(m_replyTracking);
        out.writeInt(m_tid);
        out.writeLong(m_clientId);

        m_xid.writebody(out);
    } catch(IOException e) {
    	e.printStackTrace();
    }

    // The flag is set before the base sync so that a re-entrant call does not write the fields
    // twice.
    m_syncd = true;

    super.sync();
}


private int m_op;
private short m_flags; 
private int m_replyTracking = 0;
/**
 * -1 is the tid until a value is read or set.
 */
private int m_tid = -1;
private long m_clientId;
private XidImpl m_xid;


/**
 * Return the op field
 */
public int getOp() {
    return m_op;
}

/**
 * Set the op field
 */
public void setOp(int op) {
    m_op = op;
}

public boolean isChained() {
    // Bit 1 of flags; setChained and setXonce change only their own bit, so both can be set at
    // once, for example flags 3.
    return (m_flags & EXTENDED_TX_REQUEST_MASK_CHAINED) == EXTENDED_TX_REQUEST_MASK_CHAINED;
}

public void setChained(boolean chained) {
    if (chained) {
        m_flags |= EXTENDED_TX_REQUEST_MASK_CHAINED;            
    } else {
        // The complement clears only the chained bit and leaves the xonce bit unchanged.
        m_flags &= ~EXTENDED_TX_REQUEST_MASK_CHAINED;
    }
}

public String opStr() {
    // The numeric codes are not in op order: 4 is join and 7 is abort. Unknown codes still give a
    // string for the log.
    switch(m_op) {
        case 0:              return "start";
        case 1:              return "end";
        case 2:              return "prepare";
        case 3:              return "commit";
        case 7:              return "abort";
        case 5:              return "resume";
        case 6:              return "suspend";
        case 4:              return "join";
        default:             return "??? " + m_op + " ???";
    }
}

public boolean isXonce() {
    return (m_flags & EXTENDED_TX_REQUEST_MASK_XONCE) == EXTENDED_TX_REQUEST_MASK_XONCE;
}

/**
 * Set the XONCE flag
 */
public void setXonce(boolean xonce) {
    if (xonce) {
        m_flags |= EXTENDED_TX_REQUEST_MASK_XONCE;
    } else {
        m_flags &= ~EXTENDED_TX_REQUEST_MASK_XONCE;
    }
}

/**
 * Return the replyTracking field
 */
public int getReplyTracking() {
    return m_replyTracking;
}

/**
 * Return the tid field
 */
public int getTID() {
    return m_tid;
}

/**
 * Return the clientId field
 */
public long getClientId() {
    return m_clientId;
}

/**
 * Return the xid field
 */
public XidImpl getXid() {
    return m_xid;
}

/**
 * Set the replyTracking field
 */
public void setReplyTracking(int replyTracking) {
    m_replyTracking = replyTracking;
}

/**
 * Set the tid field
 */
public void setTID(int tid) {
    m_tid = tid;
}

/**
 * Set the clientId field
 */
public void setClientId(long clientId) {
    m_clientId = clientId;
}

/**
 * Set the xid field
 */
public void setXid(XidImpl xid) {
    m_xid = xid;
}

    /**
     * Summarize this transaction request as a String for logging purposes
     */
     public String summaryString() {
        // replyTracking is shown as unsigned, so -1 prints as 4294967295.
        return 
            "tid=" + m_tid + 
            ",cid=" + m_clientId + 
            ",replyTracking=" + ((long) m_replyTracking & 0xffffffffL) +
            ",flags=" + m_flags + 
            "(" + opStr() + ((isChained()) ? ",chained" : "") + ((isXonce()) ? ",xo" : "") + ")";
     }

public IExtendedTXNRequestHandle getExtendedTXNRequestHandle() {
    return this;
}

}
