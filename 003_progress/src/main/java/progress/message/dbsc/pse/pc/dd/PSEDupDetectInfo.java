/*
 * Holds one persisted duplicate-detection record in an ObjectStore database: a commit id, a
 * channel id, a status, a creation time and an end-of-life time. Each getter first calls
 * ObjectStore.fetch when ODIObjectState is negative. Each setter calls ObjectStore.dirty when bit
 * value 2 of that state is set. initializeContents and flushContents move the five fields to and
 * from the stored form by field number. preDestroyPersistent destroys the two string fields along
 * with the record.
 */
package progress.message.dbsc.pse.pc.dd;

public class PSEDupDetectInfo
    implements com.odi.IPersistent, com.odi.IPersistentHooks {

  private String _channelId;
  private long _creationTime;
  private long _endOfLife;
  private int _status;
  private String _commitId;

  /**
   * Class descriptor looked up once, when the class loads, through getClassInfoInstance. Every
   * field read in initializeContents and every field write in flushContents passes it along.
   */
  static com.odi.ClassInfo myOdiClassInfoInstance = getClassInfoInstance();

  private static final com.odi.ClassInfo getClassInfoInstance() {
    if (myOdiClassInfoInstance == null) {
      myOdiClassInfoInstance = com.odi.ClassInfo.get(PSEDupDetectInfo.class);
    }
    return myOdiClassInfoInstance;
  }

  /**
   * Parameters arrive in a different order than the fields are declared. The order in which fields
   * are stored is fixed by the numbers in flushContents, not by this constructor.
   */
  public PSEDupDetectInfo(String commitId, long end_of_life, long creationTime,
                          int status, String channelId) {
    _endOfLife = end_of_life;
    _commitId = commitId;
    _channelId = channelId;
    _status = status;
    _creationTime = creationTime;
  }

  /**
   * A negative ODIObjectState triggers ObjectStore.fetch before the field is read; the other
   * getters and clone use the same check.
   */
  public long getEndOfLife() {
    if (ODIObjectState < 0) {
      com.odi.ObjectStore.fetch(this);
    }

    return this._endOfLife;
  }

  public long getCreationTime() {
    if (ODIObjectState < 0) {
      com.odi.ObjectStore.fetch(this);
    }

    return this._creationTime;
  }

  public String getCommitID() {
    if (ODIObjectState < 0) {
      com.odi.ObjectStore.fetch(this);
    }

    return this._commitId;
  }

  public String getChannelID() {
    if (ODIObjectState < 0) {
      com.odi.ObjectStore.fetch(this);
    }

    return this._channelId;
  }

  public int getStatus() {
    if (ODIObjectState < 0) {
      com.odi.ObjectStore.fetch(this);
    }

    return this._status;
  }

  /**
   * When bit value 2 is set in ODIObjectState, the object is marked dirty before the field
   * changes; setStatus and setChannelId take the same step.
   */
  public void setEndOfLife(long end_of_life) {
    if ( (this.ODIObjectState & 2) != 0) {
      com.odi.ObjectStore.dirty(this);
    }

    this._endOfLife = end_of_life;
  }

  public void setStatus(int status) {
    if ( (this.ODIObjectState & 2) != 0) {
      com.odi.ObjectStore.dirty(this);
    }

    this._status = status;
  }

  public void setChannelId(String channelId) {
    if ( (this.ODIObjectState & 2) != 0) {
      com.odi.ObjectStore.dirty(this);
    }
    // The old value is kept so it can be destroyed after the new one is in place.
    String ochan = _channelId;
    _channelId = channelId;

    // Only a non-null old string that ObjectStore reports as persistent is destroyed; a null or
    // non-persistent one is just dropped.
    if (ochan != null && com.odi.ObjectStore.isPersistent(ochan)) {
      com.odi.ObjectStore.destroy(ochan);
    }
  }

  /**
   * Fetches first so _commitId and _channelId hold their stored values before both are destroyed.
   */
  public void preDestroyPersistent() {
    if (ODIObjectState < 0) {
      com.odi.ObjectStore.fetch(this);
    }

    com.odi.ObjectStore.destroy(_commitId);
    com.odi.ObjectStore.destroy(_channelId);
  }

  /**
   * Built through the getters, so each value is fetched if needed; the fields are separated by
   * tabs.
   */
  public String toStringAll() {
    StringBuffer buf = new StringBuffer("PSEDupDetectInfo: ");
    buf.append("\tEndOfLife: " + getEndOfLife());
    buf.append("\tCreationTime: " + getCreationTime());
    buf.append("\tCommitId: " + getCommitID());
    buf.append("\tStatus: " + getStatus());
    buf.append("\tChannel: " + getChannelID());
    return buf.toString();
  }

  protected transient com.odi.imp.ObjectReference ODIref;

  public com.odi.imp.ObjectReference ODIgetRef() {
    return ODIref;
  }

  public void ODIsetRef(com.odi.imp.ObjectReference reference) {
    ODIref = reference;
  }

  /**
   * Store-managed flags: a negative value makes the getters fetch, and bit value 2 makes the
   * setters mark the object dirty.
   */
  public transient byte ODIObjectState;

  public byte ODIgetState() {
    return ODIObjectState;
  }

  public void ODIsetState(byte state) {
    ODIObjectState = state;
  }


  /**
   * The copy gets a null reference and a zero state, so it carries none of the original's store
   * bookkeeping. Its field values, including the string references, come from Object.clone.
   */
  protected synchronized Object clone() throws CloneNotSupportedException {
    if (ODIObjectState < 0) {
      com.odi.ObjectStore.fetch(this);
    }

    PSEDupDetectInfo PSEDupDetectInfoClone = (PSEDupDetectInfo) super.clone();
    PSEDupDetectInfoClone.ODIref = null;
    PSEDupDetectInfoClone.ODIObjectState = 0;
    return PSEDupDetectInfoClone;

  }


  public void postInitializeContents() {
  }

  public void preFlushContents() {
  }

  public void preClearContents() {
  }


  /**
   * Field numbers 1 to 5 must match those written in flushContents. They follow this order (end of
   * life, creation time, commit id, status, channel), not the declaration order.
   */
  public void initializeContents(com.odi.GenericObject odiDatabaseStreamIn) {
    com.odi.ClassInfo ClassInfo = myOdiClassInfoInstance;
    _endOfLife = odiDatabaseStreamIn.getLongField(1, ClassInfo);
    _creationTime = odiDatabaseStreamIn.getLongField(2, ClassInfo);
    _commitId = odiDatabaseStreamIn.getStringField(3, ClassInfo);
    _status = odiDatabaseStreamIn.getIntField(4, ClassInfo);
    _channelId = odiDatabaseStreamIn.getStringField(5, ClassInfo);

  }

  public void flushContents(com.odi.GenericObject odiDatabaseStreamOut) {
    com.odi.ClassInfo ClassInfo = myOdiClassInfoInstance;
    odiDatabaseStreamOut.setLongField(1, _endOfLife, ClassInfo);
    odiDatabaseStreamOut.setLongField(2, _creationTime, ClassInfo);
    odiDatabaseStreamOut.setStringField(3, _commitId, ClassInfo);
    odiDatabaseStreamOut.setIntField(4, _status, ClassInfo);
    odiDatabaseStreamOut.setStringField(5, _channelId, ClassInfo);
  }

  /**
   * Resets every field to its Java default: zero for the numbers, null for the strings.
   */
  public void clearContents() {
    _endOfLife = 0L;
    _creationTime = 0L;
    _commitId = null;
    _status = 0;
    _channelId = null;

  }

  /**
   * Leaves all fields at their defaults; initializeContents fills them.
   */
  public PSEDupDetectInfo(com.odi.ClassInfo ClassInfo) {
  }

}
