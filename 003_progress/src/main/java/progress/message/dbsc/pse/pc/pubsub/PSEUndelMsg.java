/*
 * Holds a persistent record of one undelivered message for a single subject. It keeps the message
 * id, sequence number, three flags and a reference to the shared PSEMessage. Getters fetch the
 * object from the store when its state is negative before they read a field. Setters mark it dirty
 * under a state-bit test before they write. Size, expiration, timestamp and expiry checks are
 * taken from the referenced message, not stored here. Subject ids are not supported. The
 * persistence hooks map the six fields to stored field indexes 1 to 6 in the same order for load
 * and flush.
 */
package progress.message.dbsc.pse.pc.pubsub;

import com.odi.ClassInfo;
import com.odi.GenericObject;
import com.odi.IPersistent;
import com.odi.ObjectStore;
import com.odi.imp.ObjectReference;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

import progress.message.util.EAssertFailure;

/* ObjectStore Class - PSEUndelMsg */
public class PSEUndelMsg implements IPSEUndelMsg, IPersistent  {
    private long _MessageId;
    private long _SequenceNumber;
    private boolean _Redelivery;
    private boolean _FromRemoteBroker;
    private boolean _Persistent;
    /**
     * Shared with other entries for the same message. Size, expiration and timestamp are read
     * through it.
     */
    private PSEMessage _Message;

  /**
   * cid, size and exp are not stored, so getMessageSize and getExpiration report the message's
   * values, not these arguments. msg must be a PSEMessage or the cast fails.
   */
  public PSEUndelMsg(long cid, long mid, long seq, 
                     int size, boolean red, Date exp, 
                     boolean frb, boolean pers,
                     IPSEMessage msg) {
    _MessageId = mid;
    _SequenceNumber = seq;
    _Redelivery = red;
    _FromRemoteBroker = frb;
    _Persistent = pers;
    _Message = (PSEMessage) msg;
  }


  public long getMessageId() {
      if (ODIObjectState < 0) ObjectStore.fetch(this);
      return _MessageId;
  }

  public long getSequenceNumber() {
      if (ODIObjectState < 0) ObjectStore.fetch(this);
      return _SequenceNumber;
  }

  public boolean getRedelivery() {
      if (ODIObjectState < 0) ObjectStore.fetch(this);
      return _Redelivery;
  }

  public int getMessageSize() {
      if (ODIObjectState < 0) ObjectStore.fetch(this);
      // Needs a non-null _Message. After clearContents it is null and this call throws.
      return _Message.getMessageSize();
  }

  public Date getExpiration() {
      if (ODIObjectState < 0) ObjectStore.fetch(this);
      return _Message.getExpiration();
  }

  public boolean getFromRemoteBroker() {
      if (ODIObjectState < 0) ObjectStore.fetch(this);
      return _FromRemoteBroker;
  }

  public boolean getPersistent() {
      if (ODIObjectState < 0) ObjectStore.fetch(this);
      return _Persistent;
  }

  public IPSEMessage getMessage() {
      if (ODIObjectState < 0) ObjectStore.fetch(this);
      return _Message;
  }
  
  public Date getTimestamp() {
      if (ODIObjectState < 0) ObjectStore.fetch(this);
      return _Message.getTimestamp();
  }

  public boolean isExpired(long time) {
      if (ODIObjectState < 0) ObjectStore.fetch(this);
      // Expiry is decided entirely by the shared message for the given time.
      return _Message.isExpired(time);
  }

  public void setRedelivery(boolean value) {
      // The dirty call comes before the assignment so the store writes the new value back at the
      // next flush. The same pattern is used in each setter below.
      if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
      _Redelivery = value;
  }

  public void setSequenceNumber(long value) {
      if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
      _SequenceNumber = value;
  }

  public void setFromRemote(boolean value) {
      if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
      _FromRemoteBroker = value;
  }

  public void setPersistent(boolean value) {
      if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
      _Persistent = value;
  }

  public void setUndelSubjectIds(Collection undelSubjectIds) {
      // Only a non-null collection is rejected. Null is accepted and does nothing, and
      // getUndelSubjectIds always answers null.
      if (undelSubjectIds != null)
          throw new EAssertFailure("undelSubjectIds not supported for single subject messages.");
  }

  public HashSet getUndelSubjectIds() {
      return null;
  }

  public String toStringAll() {
      // Each value is read through its getter, and each getter fetches first, so this works on an
      // object not yet loaded.
      StringBuffer buf = new StringBuffer("PSEUndelMsg: ");
      buf.append("\tMid: " + this.getMessageId());
      buf.append("\tSeq: " + this.getSequenceNumber());
      buf.append("\tSize: " + this.getMessageSize());
      buf.append("\tRedeliv: " + this.getRedelivery());
      buf.append("\tExp: " + this.getExpiration());
      buf.append("\tfrb: " + this.getFromRemoteBroker());
      buf.append("\tPers: " + this.getPersistent());
      return buf.toString();
  }

  public String toString() {
      // Reads the field directly, so the fetch is needed here too.
      if (ODIObjectState < 0) ObjectStore.fetch(this); 
      return "PSEUndelMsg: mid= " + _MessageId;
  }

  /**
   * Runtime bookkeeping for the store. It is transient and neither flushContents nor
   * initializeContents touches it.
   */
  protected transient ObjectReference ODIref;
  public transient byte ODIObjectState;
  
  public ObjectReference ODIgetRef() {
    return this.ODIref;
  }
  
  public void ODIsetRef(ObjectReference r) {
    this.ODIref = r;
  }
  
  public byte ODIgetState() {
    return this.ODIObjectState;
  }
  
  public void ODIsetState(byte s) {
    this.ODIObjectState = s;
  }
  
  /**
   * Fetches so the copy gets loaded field values. Resetting the reference and state leaves the
   * copy unattached to the stored object. Object.clone is shallow, so the copy shares the same
   * _Message.
   */
  protected synchronized Object clone() throws CloneNotSupportedException {
      if (ODIObjectState < 0) ObjectStore.fetch(this); 
      PSEUndelMsg c = (PSEUndelMsg) super.clone();
      c.ODIref = null;
      c.ODIObjectState = 0;
      return c;
  }

  static ClassInfo myOdiClassInfoInstance;

  /**
   * Indexes 1 to 6 must match flushContents exactly. Adding a field means adding it at the same
   * index in both methods and in clearContents.
   */
  public void initializeContents(GenericObject object) {
    _MessageId = (long) object.getLongField(1, myOdiClassInfoInstance);
    _SequenceNumber = (long) object.getLongField(2, myOdiClassInfoInstance);
    _Redelivery = object.getBooleanField(3, myOdiClassInfoInstance);
    _FromRemoteBroker = object.getBooleanField(4, myOdiClassInfoInstance);
    _Persistent = object.getBooleanField(5, myOdiClassInfoInstance);
    _Message = ((PSEMessage) object.getClassField(6, myOdiClassInfoInstance));
  }
  
  public void flushContents(GenericObject object) {
    object.setLongField(1, _MessageId, myOdiClassInfoInstance);
    object.setLongField(2, _SequenceNumber, myOdiClassInfoInstance);
    object.setBooleanField(3, _Redelivery, myOdiClassInfoInstance);
    object.setBooleanField(4, _FromRemoteBroker, myOdiClassInfoInstance);
    object.setBooleanField(5, _Persistent, myOdiClassInfoInstance);
    object.setClassField(6, _Message, myOdiClassInfoInstance);
  }
  
  /**
   * Restores every field to its Java default. _Message becomes null, so the message-delegating
   * getters cannot be used until the object is loaded again.
   */
  public void clearContents() {
    _MessageId = 0L;
    _SequenceNumber = 0L;
    _Redelivery = false;
    _FromRemoteBroker = false;
    _Persistent = false;
    _Message = null;
  }
  
  /**
   * Leaves the fields at their defaults for the store to fill through initializeContents.
   */
  public PSEUndelMsg(ClassInfo info) {
  }
  
  private static final ClassInfo getClassInfoInstance() {
    return ClassInfo.get(PSEUndelMsg.class);
  }
  
  static  {
    myOdiClassInfoInstance = getClassInfoInstance();
  }

}
