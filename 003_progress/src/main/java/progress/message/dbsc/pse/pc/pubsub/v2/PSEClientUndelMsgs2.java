/*
 * Keeps, for one client, the undelivered-message entries in an OSTreeSet indexed on
 * getMessageId(), together with a running total of their sizes. addUndel builds a single- or
 * multi-subject entry, adds it, registers the client as a recipient of the shared message and adds
 * the size. deleteUndel, deleteUndelLE and preDestroyPersistent remove entries and pass each one
 * to cleanupUndel, which subtracts the size, removes the recipient and destroys the entry.
 * deleteUndelAllNoCleanup removes entries in batches and skips that cleanup, resetting the total
 * only once the set is empty. Three fields are mapped to stored indexes 1 to 3.
 */
package progress.message.dbsc.pse.pc.pubsub.v2;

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

import progress.message.dbsc.pse.pc.pubsub.IPSEClientUndelMsgs;
import progress.message.dbsc.pse.pc.pubsub.IPSEMessage;
import progress.message.dbsc.pse.pc.pubsub.IPSEUndelMsg;
import progress.message.util.EAssertFailure;

/* ObjectStore Class - PSEClientUndelMsgs2 */
public class PSEClientUndelMsgs2 
    implements IPSEClientUndelMsgs, IPersistent, IPersistentHooks
{
    private long _ClientId;
    private long _totalSize;
    private OSTreeSet _undelMsgs;
    /**
     * Element type handed to each new OSTreeSet. If the lookup fails, a stack trace is printed and
     * this stays null.
     */
    private static Class msgClass;

    static 
    {
        String msgClassName = "progress.message.dbsc.pse.pc.pubsub.IPSEUndelMsg";
        try {
            msgClass = Class.forName(msgClassName);
        }
        catch (java.lang.ClassNotFoundException cnfe) {
            new EAssertFailure("Class Not Found: " + msgClassName).printStackTrace();
        }
    }

    public PSEClientUndelMsgs2(Database db, long cid) 
    {
        _ClientId = cid;
        // The primary index is on getMessageId(), so each message id appears at most once per
        // client, and lookups and the maximum key use that id.
        _undelMsgs = new OSTreeSet(db, msgClass, "getMessageId()");
    }

    public long getClientId() 
    {
        if (ODIObjectState < 0)
            ObjectStore.fetch(this); 
        
        return _ClientId;
    }
    
    public long getTotalSize() 
    {
        if (ODIObjectState < 0)
            ObjectStore.fetch(this); 
        
        return _totalSize;
    }

    public OSTreeSet getAllUndel()
    {
        if (ODIObjectState < 0)
            ObjectStore.fetch(this); 
        
        return _undelMsgs;
    }

    public boolean addUndel(long mid, long seq, int size,
			    boolean red, Date exp,
			    boolean frb,
			    boolean pers,
			    Collection undelSubjectIds,
			    IPSEMessage msg) {
	if (ODIObjectState < 0)
	    ObjectStore.fetch(this); 
        
        boolean added = false;
	try
        {
	    // A non-null subject collection, even an empty one, selects the multi-subject entry type.
	    if (undelSubjectIds != null) {
		added = _undelMsgs.add(new PSEMultiSubjectUndelMsg2(_ClientId, mid, seq, size, red, exp, frb, pers, undelSubjectIds, msg));
	    }
	    else {
		added = _undelMsgs.add(new PSEUndelMsg2(_ClientId, mid, seq, size, red, exp, frb, pers, msg));
	    }
	    // Recipient and size change only for a new entry. Adding the same mid twice returns false
	    // the second time, whether add answers false or throws the ignored DuplicateKeyException,
	    // and the total is unchanged.
	    if (added) {
                msg.addRecipient(_ClientId);
                updateTotalSize(size);
	    }
        }
        catch (DuplicateKeyException e) {}
        
        return added;
    }
    
    public IPSEUndelMsg getUndelMsg(long mid) 
    {
	if (ODIObjectState < 0)
	    ObjectStore.fetch(this); 

	// Looks up by the boxed id in the primary index. The result is null when the id is absent.
	IPSEUndelMsg cmsg = 
	    (IPSEUndelMsg)_undelMsgs.getFromPrimaryIndex(new Long(mid));

        return cmsg;
    }
    
    public boolean deleteUndel(long mid) 
    {
	if (ODIObjectState < 0)
	    ObjectStore.fetch(this); 
        
	IPSEUndelMsg undelmsg = getUndelMsg(mid);
	
	if (undelmsg == null)
            return false;

	boolean removed = _undelMsgs.remove(undelmsg);
	
	// Cleanup runs only if the set really removed the entry, so size and recipients are not
	// adjusted twice.
	if (removed)
            cleanupUndel(undelmsg);
	
	return removed;
    }

    /**
     * Relies on the primary index giving ids in ascending order. With ids 3, 5 and 9, mid 6 and
     * batchsize 10, it deletes 3 and 5 and returns 2. A batchsize of 0 or less never matches the
     * pre-incremented count, so it sets no limit.
     */
    public int deleteUndelLE(long mid, int batchsize) {
        Iterator it = getUndelIterator();
	int ctDeleted = 0;

        while (it.hasNext()) 
        {
            IPSEUndelMsg msg = (IPSEUndelMsg) it.next();
            
	    if (msg.getMessageId() > mid)
		break;
	    // The entry is removed from the set before cleanupUndel destroys it.
	    it.remove();
            cleanupUndel(msg);
	    if (++ctDeleted == batchsize)
		break;
        }
	
	return ctDeleted;
    }

    /**
     * Recipients and per-entry sizes are left as they are. Because the test is >=, a maxTxnSize of
     * 0 or less still deletes one entry before stopping.
     */
    public int deleteUndelAllNoCleanup(int maxTxnSize) 
    {
	if (ODIObjectState < 0)
	    ObjectStore.fetch(this); 
        
	int ctDeleted = 0;
	IndexIterator it = getUndelIterator();
	
	while (it.hasNext()) 
	{
	    // The iterator must be advanced before currentKey and currentValue refer to an entry.
	    it.advance(); 
	    Long msgId = (Long) it.currentKey(); 
	    IPSEUndelMsg undelMsg = null;

	    try 
            {
		undelMsg = (IPSEUndelMsg) it.currentValue();
	    }
	    catch (ObjectNotFoundException e) {/* entry without a value; only the index entry is removed */}
	    it.remove();
	    // Destroys only a value that was found and is not already destroyed. An index entry whose
	    // value is missing is still removed.
	    if (undelMsg != null && !ObjectStore.isDestroyed(undelMsg))
	        ObjectStore.destroy(undelMsg);
	    if (++ctDeleted >= maxTxnSize)
                break;
        }
	
        // A partial batch leaves _totalSize as it was. It is zeroed only when no entries remain.
        if (getUndelCount() == 0) 
        {
	    if ((ODIObjectState & 2) != 0)
		ObjectStore.dirty(this);
	    
	    _totalSize = 0;
	}
	
	return ctDeleted;
    }
    
    private void cleanupUndel(IPSEUndelMsg undelmsg) 
    {
        try 
        {
	    if (ODIObjectState < 0)
		ObjectStore.fetch(this); 
            
            // A store failure while reading the size is ignored, leaving the total unchanged for
            // this entry.
            updateTotalSize(-undelmsg.getMessageSize());
        } catch (ObjectStoreException e) {}
	
	boolean removed = false;

        try 
        {

            IPSEMessage msg = (IPSEMessage)undelmsg.getMessage();
            // Unregisters this client from the shared message. Failures are ignored, and the entry
            // is destroyed in either case.
            msg.removeRecipient(_ClientId);
	} 
        catch (ObjectStoreException e) 
	{
            /* ignored; the undelivered entry is destroyed regardless */
	}
        
        ObjectStore.destroy(undelmsg);
    }
    
    public long getMaxMessageId() 
    {
        if (ODIObjectState < 0)
            ObjectStore.fetch(this); 
        
	long max = 0;
	// The largest id in the index, or 0 when the set is empty.
	Long maxL = (Long)_undelMsgs.getMaxPrimaryKey();

	if (maxL != null)
	    max = maxL.longValue();
        
	return max;
    }
    
    /**
     * Negative sizes are used for removals. The int is widened before it is added to the long
     * total.
     */
    public void updateTotalSize(int size) 
    {
        if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
        _totalSize += (long) size;
    }

    public void preDestroyPersistent() 
    {
        if (ODIObjectState < 0)
            ObjectStore.fetch(this); 
        
        // Each entry is removed and cleaned up before the set itself is destroyed, so recipients
        // and the entries are released first.
        java.util.Iterator it = _undelMsgs.iterator(); 
        
        while (it.hasNext()) 
        {
            IPSEUndelMsg msg = (IPSEUndelMsg) it.next(); 
            it.remove(); 
            cleanupUndel(msg);
        }
        
        ObjectStore.destroy(_undelMsgs);
    }

    public IndexIterator getUndelIterator() 
    {
        if (ODIObjectState < 0)
            ObjectStore.fetch(this); 

        return _undelMsgs.primaryIndexIterator();
    }

    public IndexIterator getUndelIterator(long mid) 
    {
        if (ODIObjectState < 0)
            ObjectStore.fetch(this); 

        // A negative mid gives an iterator from the start of the index. Otherwise the iterator
        // starts at the key mid.
        if (mid >= 0)
            return _undelMsgs.primaryIndexIterator(new Long(mid));
        else
            return _undelMsgs.primaryIndexIterator();
    }
	
    public int getUndelCount() 
    {
        if (ODIObjectState < 0)
            ObjectStore.fetch(this); 

        return _undelMsgs.size();
    }
	
    public long getUndelSize() 
    {
        if (ODIObjectState < 0)
            ObjectStore.fetch(this); 
        
        // Returns the same running total as getTotalSize.
        return _totalSize;
    }

    public String toStringAll() {
      StringBuffer buf = new StringBuffer("PSEClientUndelMsgs2: ");
      buf.append("\tCid: " + this.getClientId());
      buf.append("\tSize: " + this.getUndelSize());
      buf.append("\tUndelCount: " + this.getUndelCount());
      return buf.toString();
  }

  public String toString() {
      if (ODIObjectState < 0) ObjectStore.fetch(this); 
      return "PSEClientUndelMsgs " + _ClientId;
  }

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
  
  protected synchronized Object clone() throws CloneNotSupportedException {
      if (ODIObjectState < 0) ObjectStore.fetch(this); 
      PSEClientUndelMsgs2 c = (PSEClientUndelMsgs2) super.clone();
      c.ODIref = null;
      c.ODIObjectState = 0;
      return c;
  }

  static ClassInfo myOdiClassInfoInstance;

  public void postInitializeContents() {
  }
  
  /**
   * Indexes 1 to 3 must stay in step with flushContents and clearContents.
   */
  public void initializeContents(GenericObject object) {
    _ClientId = (long) object.getLongField(1, myOdiClassInfoInstance);
    _totalSize = (long) object.getLongField(2, myOdiClassInfoInstance);
    _undelMsgs = ((OSTreeSet) object.getClassField(3, myOdiClassInfoInstance));
  }
  
  public void preFlushContents() {
  }
  
  public void flushContents(GenericObject object) {
    object.setLongField(1, _ClientId, myOdiClassInfoInstance);
    object.setLongField(2, _totalSize, myOdiClassInfoInstance);
    object.setClassField(3, _undelMsgs, myOdiClassInfoInstance);
  }
  
  public void preClearContents() {
  }
  
  public void clearContents() {
    _ClientId = 0L;
    _totalSize = 0L;
    _undelMsgs = null;
  }
  
  public PSEClientUndelMsgs2(ClassInfo info) {
  }
  
  private static final ClassInfo getClassInfoInstance() {
    return ClassInfo.get(PSEClientUndelMsgs2.class);
  }
  
  static  {
    myOdiClassInfoInstance = getClassInfoInstance();
  }
}
