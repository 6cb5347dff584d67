/*
 * Persistent record of one message awaiting delivery: message id, sequence number, the redelivery,
 * from-remote-broker and persistent flags, and a reference to an IPSEMessage that supplies size,
 * expiration, timestamp and the expiry test. Getters fetch the object from the store when
 * ODIObjectState is negative; setters call ObjectStore.dirty when bit 2 of that state is set, then
 * assign. initializeContents and flushContents copy the six fields to and from the store's
 * GenericObject by fixed field number, and clearContents resets them. This class stores no subject
 * ids.
 */
package progress.message.dbsc.pse.pc.pubsub.v2;

import com.odi.ClassInfo;
import com.odi.GenericObject;
import com.odi.IPersistent;
import com.odi.ObjectStore;
import com.odi.imp.ObjectReference;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

import progress.message.dbsc.pse.pc.pubsub.IPSEMessage;
import progress.message.dbsc.pse.pc.pubsub.IPSEUndelMsg;
import progress.message.util.EAssertFailure;

public class PSEUndelMsg2 implements IPSEUndelMsg, IPersistent {
    private long             _MessageId;
    private long             _SequenceNumber;
    private boolean          _Redelivery;
    private boolean          _FromRemoteBroker;
    private boolean          _Persistent;
    /**
     * getMessageSize, getExpiration, getTimestamp and isExpired all delegate to this message, so
     * it must be set before they are called.
     */
    private IPSEMessage      _Message;
    static ClassInfo         myOdiClassInfoInstance = getClassInfoInstance();

    public PSEUndelMsg2(long connInfo, long mid, long seq, int msgsize, boolean redeliv, Date exp, boolean frb, boolean persistent, 
            IPSEMessage theMessage) {
        _MessageId = mid;
        _SequenceNumber = seq;
        _Redelivery = redeliv;
        _FromRemoteBroker = frb;
        _Persistent = persistent;
        _Message = theMessage;
    }
    
    public long getMessageId() {
        if (!(ODIObjectState >= 0)) {
            ObjectStore.fetch(this);
        }
        return _MessageId;
    }
    
    public long getSequenceNumber() {
        if (!(ODIObjectState >= 0)) {
            ObjectStore.fetch(this);
        }
        return _SequenceNumber;
    }
    
    public boolean getRedelivery() {
        if (!(ODIObjectState >= 0)) {
            ObjectStore.fetch(this);
        }
        return _Redelivery;
    }
    
    public int getMessageSize() {
        if (!(ODIObjectState >= 0))  {
            ObjectStore.fetch(this);
        }
        return _Message.getMessageSize();
    }
    
    public Date getExpiration() {
        if (!(ODIObjectState >= 0)) {
            ObjectStore.fetch(this);
        }
        return _Message.getExpiration();
    }
    
    public boolean getFromRemoteBroker() {
        if (!(ODIObjectState >= 0)) {
            ObjectStore.fetch(this);
        }
        return _FromRemoteBroker;
    }
    
    public boolean getPersistent() {
        if (!(ODIObjectState >= 0)) {
            ObjectStore.fetch(this);
        }
        return _Persistent;
    }
    
    public IPSEMessage getMessage() {
        if (!(ODIObjectState >= 0)) {
            ObjectStore.fetch(this);
        }
        return _Message;
    }
    
    public boolean isExpired(long tte) {
        if (!(ODIObjectState >= 0)) {
            ObjectStore.fetch(this);
        }
        return (_Message.isExpired(tte));
    }
    
    /**
     * Setters do not fetch first; they call dirty only when bit 2 of ODIObjectState is set, so the
     * store knows the object has changed.
     */
    public void setRedelivery(boolean value) {
        if (!((ODIObjectState & 2) == 0)) {
            ObjectStore.dirty(this);
        }
        _Redelivery = value;
    }
    
    public void setSequenceNumber(long value) {
        if (!((ODIObjectState & 2) == 0)) {
            ObjectStore.dirty(this);
        }
        _SequenceNumber = value;
    }
    
    public void setFromRemote(boolean value) {
        if (!((ODIObjectState & 2) == 0)) {
            ObjectStore.dirty(this);
        }
        _FromRemoteBroker = value;
    }
    
    public void setPersistent(boolean value) {
        if (!((ODIObjectState & 2) == 0)) {
            ObjectStore.dirty(this);
        }
        _Persistent = value;
    }
    
    /**
     * Single-subject records hold no subject ids: null is accepted and ignored, while any non-null
     * collection, even an empty one, throws EAssertFailure.
     */
    public void setUndelSubjectIds(Collection undelSubjectIds) {
        if (undelSubjectIds != null) {
            throw new EAssertFailure("undelSubjectIds not supported for single subject messages.");
        }
    }
    
    public HashSet getUndelSubjectIds() {
        return null;
    }
    
    /**
     * Reads through the getters, so each value fetches the object when needed; size and expiration
     * come from the message.
     */
    public String toStringAll() {
        StringBuffer buf = new StringBuffer("PSEUndelMsg: ");
        buf.append("\tMid: " + getMessageId());
        buf.append("\tSeq: " + getSequenceNumber());
        buf.append("\tSize: " + getMessageSize());
        buf.append("\tRedeliv: " + getRedelivery());
        buf.append("\tExp: " + getExpiration());
        buf.append("\tfrb: " + getFromRemoteBroker());
        buf.append("\tPers: " + getPersistent());
        return buf.toString();
    }
    
    public Date getTimestamp() {
        if (!(ODIObjectState >= 0)) {
            ObjectStore.fetch(this);
        }
        return _Message.getTimestamp();
    }
    
    public String toString() {
        if (!(ODIObjectState >= 0)) {
            ObjectStore.fetch(this);
        }
        return "PSEUndelMsg: mid= " + _MessageId;
    }

    /**
     * The copy gets a null ODIref and state 0, detaching it from the stored object; super.clone is
     * shallow, so _Message is shared with the original.
     */
    protected synchronized Object clone() throws CloneNotSupportedException {
        if (!(ODIObjectState >= 0)) {
            ObjectStore.fetch(this);
        }
        PSEUndelMsg2 obj = (PSEUndelMsg2)super.clone();
        obj.ODIref = null;
        obj.ODIObjectState = 0;
        return obj;
    }

    /**
     * Field numbers 1 to 6 must match flushContents and this class's ClassInfo; changing the order
     * on one side alone would load values into the wrong fields.
     */
    public void initializeContents(GenericObject militem) {
        ClassInfo mcl = myOdiClassInfoInstance;
        _MessageId = militem.getLongField(1, mcl);
        _SequenceNumber = militem.getLongField(2, mcl);
        _Redelivery = militem.getBooleanField(3, mcl);
        _FromRemoteBroker = militem.getBooleanField(4, mcl);
        _Persistent = militem.getBooleanField(5, mcl);
        _Message = (IPSEMessage)militem.getInterfaceField(6, mcl);
    }

    public void flushContents(GenericObject militem) {
        ClassInfo mcl = myOdiClassInfoInstance;
        militem.setLongField(1, _MessageId, mcl);
        militem.setLongField(2, _SequenceNumber, mcl);
        militem.setBooleanField(3, _Redelivery, mcl);
        militem.setBooleanField(4, _FromRemoteBroker, mcl);
        militem.setBooleanField(5, _Persistent, mcl);
        militem.setInterfaceField(6, _Message, mcl);
    }

    public void clearContents() {
        _MessageId = 0L;
        _SequenceNumber = 0L;
        _Redelivery = false;
        _FromRemoteBroker = false;
        _Persistent = false;
        _Message = null;
    }

    /**
     * Does no setup; the fields receive their values from initializeContents.
     */
    public PSEUndelMsg2(ClassInfo info) {
    }

    private static final ClassInfo getClassInfoInstance() {
         return ClassInfo.get(progress.message.dbsc.pse.pc.pubsub.v2.PSEUndelMsg2.class); 
    }

    /**
     * Both are transient, so Java serialization skips them; the accessors read ODIObjectState,
     * where a negative value means fetch first and bit 2 set means call dirty before a write.
     */
    protected transient ObjectReference ODIref;
    public transient byte ODIObjectState;
}
