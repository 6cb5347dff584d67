/*
 * Wraps one long log time as a persistent ObjectStore object; getLogTime fetches when
 * ODIObjectState is negative, setLogTime marks the object dirty when bit 2 is set, and the long
 * moves through GenericObject slot 1.
 */
package progress.message.dbsc.pse.pc.reg;

import com.odi.ClassInfo;
import com.odi.GenericObject;
import com.odi.IPersistent;
import com.odi.ObjectStore;
import com.odi.imp.ObjectReference;

/**
 * This is a wrapper class to house a single log time value.
 */
public class PSELogTime implements IPersistent
{
  private long _LogTime;
  protected transient ObjectReference ODIref;
  public transient byte ODIObjectState;

  public PSELogTime(long lastLogTime)
    {
    // The value is stored as given.
    this._LogTime = lastLogTime;
  }

  public long getLogTime()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    return this._LogTime;
  }

  public void setLogTime(long s)
  {
    // Marks the object dirty when bit 2 is set and then assigns, without a fetch.
    if ((ODIObjectState & 2) != 0) { ObjectStore.dirty((IPersistent)(this)); }
    this._LogTime = s;
  }


  /**
   * Outputs a formatted string with all data member values for the PSELogTime object.
   * @returns a formatted string with all data member values for the PSELogTime object.
   */
  public String toStringAll() 
  {

    StringBuffer buf = new StringBuffer();

    buf.append("PSELogTime: ");
    // After clearContents this prints "PSELogTime: \tLogTime: 0".
    buf.append("\tLogTime: " + getLogTime());

    return buf.toString();
  }

  public ObjectReference ODIgetRef()
    {
    return this.ODIref;
  }

    public void ODIsetRef(ObjectReference ODIref)
    {
    this.ODIref = ODIref;
  }

    public byte ODIgetState()
    {
    return this.ODIObjectState;
  }

    public void ODIsetState(byte ODIObjectState)
    {
    this.ODIObjectState = ODIObjectState;
  }

    protected synchronized Object clone()
	throws CloneNotSupportedException
    {
    // Fetch before the shallow copy; the copy then has a null reference and state 0, so it neither
    // fetches nor marks dirty.
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    PSELogTime obj = (PSELogTime) super.clone();
        obj.ODIref = null;
        obj.ODIObjectState = 0;
        return obj;
  }


  public void initializeContents(GenericObject ODIgo)
    {
    ClassInfo cl = myOdiClassInfoInstance;
    _LogTime = ODIgo.getLongField(1, cl);
  }

  public void flushContents(GenericObject ODIgo)
    {
    ClassInfo cl = myOdiClassInfoInstance;
    ODIgo.setLongField(1, _LogTime, cl);
  }

  public void clearContents()
    {
        // Resets to 0, the value that the ClassInfo constructor also leaves.
        _LogTime = 0L;
  }

  public PSELogTime(ClassInfo ODIgo)
    {
  }

  /**
   * Resolved once and shared by initializeContents and flushContents.
   */
  static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();

  private static final ClassInfo getClassInfoInstance()
    {
    return ClassInfo.get(PSELogTime.class);
  }

}
