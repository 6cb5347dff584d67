/*
 * Stores an undelivered-message entry that also records a set of subject ids, kept in the object
 * store as a separate short array. setUndelSubjectIds turns a Collection of Short values into a
 * new array and destroys the array it replaces. getUndelSubjectIds turns the array back into a
 * HashSet. initializeContents, flushContents and clearContents move the array between the Java
 * field and stored field 1, and pass the inherited fields to the superclass. preDestroyPersistent
 * destroys the array before the entry itself is destroyed.
 */
package progress.message.dbsc.pse.pc.pubsub;

import com.odi.ClassInfo;
import com.odi.GenericObject;
import com.odi.IPersistentHooks;
import com.odi.ObjectStore;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

public class PSEMultiSubjectUndelMsg extends PSEUndelMsg implements IPSEUndelMsg, IPersistentHooks {
  /**
   * Null means no subject set is recorded, and getUndelSubjectIds then returns null rather than an
   * empty set.
   */
  private short[] _UndelSubjectIds;
  public PSEMultiSubjectUndelMsg(long cid, long mid, long seq, 
                                 int size, boolean red, Date exp, 
                                 boolean frb, boolean pers,
                                 Collection undelSubjectIds,
				 IPSEMessage msg) {
    super(cid, mid, seq, size, red, exp, frb, pers, msg);
    // Goes through the setter, so the collection is copied into a store-managed array and never
    // held directly.
    setUndelSubjectIds(undelSubjectIds);
  }

  public void setUndelSubjectIds(Collection undelSubjectIds) {
      short[] val = null;
      short[] ss = null;
      
      if (ODIObjectState < 0) ObjectStore.fetch(this);
      
      // The old array is destroyed before the field is replaced or cleared, so a stored array is
      // not left with nothing referring to it.
      if (_UndelSubjectIds != null) ObjectStore.destroy(_UndelSubjectIds);
      if (undelSubjectIds == null) {
	  if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
	  _UndelSubjectIds = null;
	  return;
      }
      // The array has one slot per element. An empty collection gives a zero-length array, which
      // reads back as an empty set, not null.
      val = new short[undelSubjectIds.size()];

      Iterator i = undelSubjectIds.iterator();
      int count = 0;
      while (i.hasNext()) {
          // mark the new array dirty once, before its first write
          if (val != ss) {
              ObjectStore.dirty(val);
              ss = val;
          }
          // Each element must be a Short, or the cast throws ClassCastException partway through
          // the copy.
          val[count] = ((Short) i.next()).shortValue();
          count += 1;
      }
      if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
    
    _UndelSubjectIds = val;
  }

  public HashSet getUndelSubjectIds() {
    if (ODIObjectState < 0) ObjectStore.fetch(this);
    
      if (_UndelSubjectIds == null)
        return null;
      
      short[] val = null;
      // Duplicates collapse here: a List holding 3, 3, 5 is stored as three shorts but reads back
      // as the set {3, 5}.
      HashSet ret = new HashSet(_UndelSubjectIds.length);

      for (int i = 0; i < _UndelSubjectIds.length; i++) {
          // Fetches the array only on the first pass. A zero-length array is never fetched and
          // yields an empty set.
          if (_UndelSubjectIds != val) {
              ObjectStore.fetch(_UndelSubjectIds);
              val = _UndelSubjectIds;
          }
          ret.add(new Short(val[i]));
      }

      return ret;
  }

  public void postInitializeContents() {
      // Loads the array's contents right after this object is initialized, so later element reads
      // see stored values.
      if (_UndelSubjectIds != null) ObjectStore.fetch(_UndelSubjectIds);
  }

  public void preDestroyPersistent() {
    // The field must be fetched before it is read, or a stored array would not be seen and would
    // not be destroyed.
    if (ODIObjectState < 0) ObjectStore.fetch(this);
    
    if (_UndelSubjectIds != null) {
      ObjectStore.destroy(_UndelSubjectIds);
      if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
      
      _UndelSubjectIds = null;
    }
  }
  
  public String toStringAll() {
      if (ODIObjectState < 0) ObjectStore.fetch(this);
      
      String ret = super.toStringAll();
      
      ret += "\tUndelSubIds: " + getUndelSubjectIds();
      return ret;
  }

  public void preFlushContents() {
  }

  public void preClearContents() {
  }

  static ClassInfo myOdiClassInfoInstance;

  public void initializeContents(GenericObject object) {
    // Index 1 is looked up in this class's own ClassInfo, separate from the superclass's field
    // indexes, so both classes can use low indexes.
    _UndelSubjectIds = ((short[]) object.getArrayField(1, myOdiClassInfoInstance));
    super.initializeContents(object);
  }
  
  public void flushContents(GenericObject object) {
    object.setArrayField(1, _UndelSubjectIds, myOdiClassInfoInstance);
    super.flushContents(object);
  }
  
  public void clearContents() {
    _UndelSubjectIds = null;
    super.clearContents();
  }

  public PSEMultiSubjectUndelMsg(ClassInfo info) {
    super(info);
  }
  
  private static final ClassInfo getClassInfoInstance() {
    return ClassInfo.get(PSEMultiSubjectUndelMsg.class);
  }
  
  static  {
    // Resolved once when the class loads, because every field read and write above passes this
    // instance.
    myOdiClassInfoInstance = getClassInfoInstance();
  }

}
