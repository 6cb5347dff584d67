/*
 * Keeps one client's undelivered messages in a persistent tree set keyed by message id, along with
 * a running total of their sizes. addUndel inserts an entry, registers the client as a recipient
 * of the shared message and adds the entry's size to the total. deleteUndel, deleteUndelLE and
 * preDestroyPersistent remove entries through cleanupUndel, which undoes those steps and destroys
 * the entry. deleteUndelAllNoCleanup only removes and destroys entries. Reads call
 * ObjectStore.fetch while the state byte is negative. Each write to _totalSize calls
 * ObjectStore.dirty while bit 2 of the state is set.
 */
package progress.message.dbsc.pse.pc.pubsub;

import com.odi.ClassInfo;
import com.odi.Database;
import com.odi.GenericObject;
import com.odi.IPersistent;
import com.odi.IPersistentHooks;
import com.odi.ObjectNotFoundException;
import com.odi.ObjectStore;
import com.odi.ObjectStoreException;
import com.odi.imp.ObjectReference;
import com.odi.util.DuplicateKeyException;
import com.odi.util.IndexIterator;
import com.odi.util.OSTreeSet;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import progress.message.util.EAssertFailure;

/**
 * The undelivered messages of one client.
 * 
 */

public class PSEClientUndelMsgs implements IPSEClientUndelMsgs, IPersistent, IPersistentHooks
{
  private long _ClientId;
  /**
   * The sizes added by addUndel minus those taken off by cleanupUndel; getTotalSize and
   * getUndelSize both return this value.
   */
  private long _totalSize;
  /**
   * Holds IPSEUndelMsg entries keyed by getMessageId(), so a message id can appear only once per
   * client.
   */
  private OSTreeSet _undelMsgs; 
  private static Class msgClass;
  
  static {
    // Resolves the element class once when the class loads; the constructor passes it to each new
    // tree set.
    String msgClassName = "progress.message.dbsc.pse.pc.pubsub.PSEUndelMsg";
    try {
      msgClass = Class.forName(msgClassName);
    }
    catch (java.lang.ClassNotFoundException cnfe) {
      new EAssertFailure("Class Not Found: " + msgClassName).printStackTrace();
    }
    
  }
  
  public PSEClientUndelMsgs(Database db, long cid) {
    _ClientId = cid;
    // The index expression getMessageId() becomes the primary key that getFromPrimaryIndex,
    // getMaxPrimaryKey and the primary index iterators use.
    _undelMsgs = new OSTreeSet(db, msgClass, "getMessageId()");  
  }
  
  public long getClientId() {
    if (ODIObjectState < 0) ObjectStore.fetch(this);
    return _ClientId;
  }

  public long getTotalSize() {
    if (ODIObjectState < 0) ObjectStore.fetch(this);
    return _totalSize;
  }

  public OSTreeSet getAllUndel() {
    if (ODIObjectState < 0) ObjectStore.fetch(this);
    return _undelMsgs;
  }
  
  public boolean addUndel(
    long mid, 
    long seq,
    int size,
    boolean red,
    Date exp,
    boolean frb,
    boolean pers,
    Collection undelSubjectIds,
    IPSEMessage msg) {
    
    if (ODIObjectState < 0) ObjectStore.fetch(this);
    boolean added = false;
    try {
      // A non-null subject collection selects the multi-subject entry type; null selects the plain
      // entry.
      if (undelSubjectIds != null) {
        added = _undelMsgs.add(
                  new PSEMultiSubjectUndelMsg(
                    _ClientId, 
                    mid, 
                    seq, 
                    size, 
                    red, 
                    exp, 
                    frb,
                    pers,
                    undelSubjectIds, 
                    msg));
      }
      else {
        added = _undelMsgs.add(
                  new PSEUndelMsg(
                    _ClientId, 
                    mid, 
                    seq, 
                    size, 
                    red, 
                    exp, 
                    frb, 
                    pers, 
                    msg));
      }
      // add myself as a recipient
      if (added) {
        // Runs only when the insert succeeded, so a repeated id changes neither the message's
        // recipients nor the total, whether add returns false or throws.
        msg.addRecipient(_ClientId);
        updateTotalSize(size);
      }
    } catch (DuplicateKeyException dke) {
      // already present: nothing added
    }
    return added;
  }
  
  
  public IPSEUndelMsg getUndelMsg(long mid) { 
    if (ODIObjectState < 0) ObjectStore.fetch(this);
    // Returns null when no entry has this id, and deleteUndel then returns false.
    IPSEUndelMsg cmsg = 
      (IPSEUndelMsg)_undelMsgs.getFromPrimaryIndex(new Long(mid));
    return cmsg;
  }
  
  public boolean deleteUndel(long mid) {
    if (ODIObjectState < 0) ObjectStore.fetch(this);
    IPSEUndelMsg undelmsg = getUndelMsg(mid);
    if (undelmsg == null)
      return false;;

    // cleanupUndel runs only when the set actually removed the entry.
    boolean removed = _undelMsgs.remove(undelmsg);
    
    if (removed)
      cleanupUndel(undelmsg);
    
    return removed;
  }

  
  /**
   * Walks the primary index and stops at the first id above mid or after batchsize deletions. For
   * example, with ids 3, 5 and 9, mid 5 and batchsize 10, it deletes 3 and 5 and returns 2; with
   * batchsize 1 it deletes only 3. A batchsize of zero or less never equals the count, so only mid
   * bounds the loop.
   */
  public int deleteUndelLE(long mid, int batchsize) {
    Iterator it = getUndelIterator();
    int ctDeleted = 0;
    while (it.hasNext()) {
      IPSEUndelMsg msg = (IPSEUndelMsg)it.next();
      if (msg.getMessageId() > mid)
        break;
      // Removes the entry through the iterator before cleanupUndel destroys it, so the iteration
      // stays in step with the set.
      it.remove();
      cleanupUndel(msg);
      if (++ctDeleted == batchsize)
        break;
    }
    return ctDeleted;
  }

  /**
   * Removes and destroys up to maxTxnSize entries without touching recipients or the total per
   * entry. Because the test is >=, a limit of 0 or 1 still deletes exactly one entry per call.
   */
  public int deleteUndelAllNoCleanup(int maxTxnSize) {
    
    if (ODIObjectState < 0) ObjectStore.fetch(this);
    
    int ctDeleted = 0;
    IndexIterator it = getUndelIterator();
    
    while (it.hasNext()) {
      it.advance();
      Long msgId = (Long)it.currentKey();
      IPSEUndelMsg undelMsg = null;
      try {
        undelMsg = (IPSEUndelMsg)it.currentValue();
      } 
      catch (ObjectNotFoundException o) {
        // the message is already gone, just remove it from the set and move on.
      }
      // The key is removed even when its value could not be loaded, and then only the destroy step
      // is skipped.
      it.remove();
      if (undelMsg != null && 
          !ObjectStore.isDestroyed(undelMsg)) {
        ObjectStore.destroy(undelMsg);
      }
      
      if (++ctDeleted >= maxTxnSize)  {
        break;
      }
    }
    
    // make sure total size is up to date
    if (getUndelCount() == 0) {
      if ((ODIObjectState & 2) != 0)
        ObjectStore.dirty(this);
      _totalSize = 0;
    }
    
    return ctDeleted;
  }
  
  /**
   * Reverses addUndel for one entry. Store errors in the size and recipient steps are caught, so
   * the entry is still destroyed.
   */
  private void cleanupUndel(IPSEUndelMsg undelmsg) {
    try {
      if (ODIObjectState < 0) ObjectStore.fetch(this);
      updateTotalSize(-undelmsg.getMessageSize());
    }
    catch (ObjectStoreException ose) {
    }
    
    boolean removed = false;
    try {
      IPSEMessage msg = undelmsg.getMessage();
      msg.removeRecipient(_ClientId);
    }
    catch (ObjectStoreException ose) {
    }
    ObjectStore.destroy(undelmsg);
  }
  
  public long getMaxMessageId() {
    if (ODIObjectState < 0) ObjectStore.fetch(this);
    // An empty set has no max key, so this returns 0.
    long max = 0;
    Long maxL = (Long)_undelMsgs.getMaxPrimaryKey();
    if (maxL != null)
      max = maxL.longValue();
    return max;
  }

  /**
   * size may be negative; cleanupUndel passes the negated entry size to lower the total.
   */
  public void updateTotalSize(int size) {
    if ((ODIObjectState & 2) != 0)
      ObjectStore.dirty(this);
    _totalSize += size;
  }
      
  // cleans up all undelivered messages before this object is destroyed
  public void preDestroyPersistent() {
    if (ODIObjectState < 0) ObjectStore.fetch(this);
    // remove through the iterator in order to keep the treeset in sync.
    Iterator it = _undelMsgs.iterator();
    while (it.hasNext()) {
      IPSEUndelMsg msg = (IPSEUndelMsg)it.next();
      it.remove();
      cleanupUndel(msg);
    }
    // now that the treeset is empty, we can destroy it.
    ObjectStore.destroy(_undelMsgs);
  }
    
  public IndexIterator getUndelIterator() {
    if (ODIObjectState < 0) ObjectStore.fetch(this);
    return _undelMsgs.primaryIndexIterator();
  }
  
  public IndexIterator getUndelIterator(long mid) {
    if (ODIObjectState < 0) ObjectStore.fetch(this);
    // A negative mid starts at the first entry; otherwise the iterator starts at key mid.
    if (mid >= 0)
      return _undelMsgs.primaryIndexIterator(new Long(mid));
    else
      return _undelMsgs.primaryIndexIterator();
  }

  public int getUndelCount() {
    if (ODIObjectState < 0) ObjectStore.fetch(this);
    return _undelMsgs.size();
  }
  
  public long getUndelSize() {
    if (ODIObjectState < 0) ObjectStore.fetch(this);
    return _totalSize;
  }
  
  public String toStringAll() {
    StringBuffer buf = new StringBuffer("PSEClientUndelMsgs: ");
    buf.append("\tCid: "   + getClientId());
    buf.append("\tSize: " + getUndelSize());
    buf.append("\tUndelCount: " + getUndelCount());
    return buf.toString();
  }
  
  public String toString() {
    if (ODIObjectState < 0) ObjectStore.fetch(this);
    return "PSEClientUndelMsgs " + _ClientId;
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
      // Loads the fields before the copy, then gives the copy a null reference and a zero state.
      if ( ODIObjectState < 0 )
          ObjectStore.fetch( this );
      PSEClientUndelMsgs pseclientundelmsgs = (PSEClientUndelMsgs)super.clone();
      pseclientundelmsgs.ODIref = null;
      pseclientundelmsgs.ODIObjectState = 0;
      return pseclientundelmsgs;
  }
  /**
   * Perform additional initialization.
   */
  public void postInitializeContents()
  {
  }
  public void preFlushContents()
  {
  }
  public void preClearContents()
  {
  }
  /**
   * Initialize the object from a GenericObject.
   */
  public void initializeContents(GenericObject genericobject)
  {
      // Field numbers 1 to 3 must match the ones flushContents writes.
      ClassInfo classinfo = myOdiClassInfoInstance;
      _ClientId = genericobject.getLongField( 1, classinfo );
      _totalSize = genericobject.getLongField( 2, classinfo );
      _undelMsgs = (OSTreeSet)genericobject.getClassField( 3, classinfo );
  }
  /**
   * Flush the fields of the object into a GenericObject.
   */
  public void flushContents(GenericObject genericobject)
  {
      ClassInfo classinfo = myOdiClassInfoInstance;
      genericobject.setLongField( 1, _ClientId, classinfo );
      genericobject.setLongField( 2, _totalSize, classinfo );
      genericobject.setClassField( 3, _undelMsgs, classinfo );
  }
  /**
   * Clear the fields of the object.
   */
  public void clearContents()
  {
      _ClientId = 0L;
      _totalSize = 0L;
      _undelMsgs = null;
  }
  /**
   * Get the class info for this class.
   */
  private static final ClassInfo getClassInfoInstance()
  {
      return ClassInfo.get( progress.message.dbsc.pse.pc.pubsub.PSEClientUndelMsgs.class );
  }
  public PSEClientUndelMsgs( ClassInfo classinfo )
  {
  }
  // </css>
}
