/*
 * Holds three persistent long counters, the sequence number, the topic database size and the
 * message id, with plain getters and setters and no rules linking them. Each setter calls
 * ObjectStore.dirty before writing while bit 2 of the state byte is set. Each getter calls
 * ObjectStore.fetch first while the state byte is negative. The closing block copies the fields to
 * and from a GenericObject by field number and resets them on clear.
 */
package progress.message.dbsc.pse.pc.pubsub;

import com.odi.ClassInfo;
import com.odi.GenericObject;
import com.odi.IPersistent;
import com.odi.ObjectStore;
import com.odi.imp.ObjectReference;

public class PSECounters implements IPSECounters, IPersistent
{
  
  private long _SequenceNumber;
  private long _TopicDBSize;
  private long _MessageId;
  
  /**
   * All three counters start at zero, the Java default for long fields.
   */
  public PSECounters() { };
  
  public void setSequenceNumber(long seq) {
    // Does the dirty check before the write, as the other two setters also do.
    if ((ODIObjectState & 2) != 0)
      ObjectStore.dirty(this);
    _SequenceNumber = seq;
  }

  public void setTopicDBSize(long size) {
    if ((ODIObjectState & 2) != 0)
      ObjectStore.dirty(this);
    _TopicDBSize = size;
  }
  
  public void setMessageId(long id) {
    if ((ODIObjectState & 2) != 0)
      ObjectStore.dirty(this);
    _MessageId = id;
  }
  
  public long getMessageId() {
    if (ODIObjectState < 0) ObjectStore.fetch(this);
    return _MessageId;
  }
  
  public long getSequenceNumber() {
    if (ODIObjectState < 0) ObjectStore.fetch(this);
    return _SequenceNumber;
  }
  
  public long getTopicDBSize() {
    if (ODIObjectState < 0) ObjectStore.fetch(this);
    return _TopicDBSize;
  }
  
  /**
   * Reads through the getters, so an object that has not been loaded yet is fetched first.
   */
  public String toStringAll() {
    StringBuffer buf = new StringBuffer("PSECounters: ");
    buf.append("\tSeq: "      + getSequenceNumber());
    buf.append("\tSize: "     + getTopicDBSize());
    buf.append("\tMessageId: "+ getMessageId());
    return buf.toString();
  }

  // <css>
  static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();
  protected transient ObjectReference ODIref;
  public transient byte ODIObjectState;
  /**
   * Get the object reference associated with this object.
   */
  public ObjectReference ODIgetRef()
  {
      return ODIref;
  }
  /**
   * Set the object reference associated with this object.
   */
  public void ODIsetRef(ObjectReference objectreference)
  {
      ODIref = objectreference;
  }
  /**
   * Get the state of the object.
   */
  public byte ODIgetState()
  {
      return ODIObjectState;
  }
  /**
   * Set the state of the object.
   */
  public void ODIsetState(byte byte0)
  {
      ODIObjectState = byte0;
  }
  /**
   * Clone this object.
   */
  protected synchronized Object clone()
      throws CloneNotSupportedException
  {
      // Loads the fields before the copy; the copy then gets a null reference and a zero state.
      if ( ODIObjectState < 0 )
          ObjectStore.fetch( this );
      PSECounters psecounters = (PSECounters)super.clone();
      psecounters.ODIref = null;
      psecounters.ODIObjectState = 0;
      return psecounters;
  }
  /**
   * Initialize the object from a GenericObject.
   */
  public void initializeContents(GenericObject genericobject)
  {
      ClassInfo classinfo = myOdiClassInfoInstance;
      // Field 1 is the sequence number, field 2 the topic size and field 3 the message id;
      // flushContents must use the same numbers.
      _SequenceNumber = genericobject.getLongField( 1, classinfo );
      _TopicDBSize = genericobject.getLongField( 2, classinfo );
      _MessageId = genericobject.getLongField( 3, classinfo );
  }
  /**
   * Flush the fields of the object into a GenericObject.
   */
  public void flushContents(GenericObject genericobject)
  {
      ClassInfo classinfo = myOdiClassInfoInstance;
      genericobject.setLongField( 1, _SequenceNumber, classinfo );
      genericobject.setLongField( 2, _TopicDBSize, classinfo );
      genericobject.setLongField( 3, _MessageId, classinfo );
  }
  /**
   * Clear the fields of the object.
   */
  public void clearContents()
  {
      // Sets every counter back to zero, the same values a new object has.
      _SequenceNumber = 0L;
      _TopicDBSize = 0L;
      _MessageId = 0L;
  }
  /**
   * Get the class info for this class.
   */
  private static final ClassInfo getClassInfoInstance()
  {
      return ClassInfo.get( progress.message.dbsc.pse.pc.pubsub.PSECounters.class );
  }
  /**
   * Leaves all three counters at zero.
   */
  public PSECounters( ClassInfo classinfo )
  {
  }
  // </css>
}
