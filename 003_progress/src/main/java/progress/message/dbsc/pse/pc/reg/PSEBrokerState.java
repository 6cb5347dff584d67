/*
 * Wraps one int, the last broker state, as a persistent ObjectStore object. getLastBrokerState
 * fetches when ODIObjectState is negative, setLastBrokerState calls ObjectStore.dirty when bit 2
 * of that state is set, and initializeContents and flushContents move the int through
 * GenericObject slot 1.
 */
package progress.message.dbsc.pse.pc.reg;

import com.odi.ClassInfo;
import com.odi.GenericObject;
import com.odi.IPersistent;
import com.odi.ObjectStore;
import com.odi.imp.ObjectReference;

/**
 * This is a wrapper class to house a single int value which is the last
 * PSE Broker State.
 */
public class PSEBrokerState implements IPersistent
{
  private int _LastBrokerState;
  protected transient ObjectReference ODIref;
  public transient byte ODIObjectState;

  public PSEBrokerState(int lastBrokerState)
    {
    // The value is stored as given; apart from the ClassInfo constructor, this class has no other
    // constructor.
    this._LastBrokerState = lastBrokerState;
  }

  public int getLastBrokerState()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    return this._LastBrokerState;
  }

  public void setLastBrokerState(int s)
  {
    // Marks the object dirty when bit 2 is set and then assigns; no fetch happens here.
    if ((ODIObjectState & 2) != 0) { ObjectStore.dirty((IPersistent)(this)); }
    this._LastBrokerState = s;
  }


  /**
   * Outputs a formatted string with all data member values for the PSEBrokerState object.
   * @returns a formatted string with all data member values for the PSEBrokerState object.
   */
  public String toStringAll() 
  {

    StringBuffer buf = new StringBuffer();

    buf.append("PSEBrokerState: ");
    // Produces a single line, e.g. "PSEBrokerState: \tLastBrokerState: 3".
    buf.append("\tLastBrokerState: " + getLastBrokerState());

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
    // Fetch before the shallow copy; the copy then gets a null reference and state 0, so it
    // neither fetches nor marks dirty.
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    PSEBrokerState obj = (PSEBrokerState) super.clone();
        obj.ODIref = null;
        obj.ODIObjectState = 0;
        return obj;
  }


  public void initializeContents(GenericObject ODIgo)
    {
    ClassInfo cl = myOdiClassInfoInstance;
    _LastBrokerState = ODIgo.getIntField(1, cl);
  }

  public void flushContents(GenericObject ODIgo)
    {
    ClassInfo cl = myOdiClassInfoInstance;
    ODIgo.setIntField(1, _LastBrokerState, cl);
  }

  public void clearContents()
    {
        // Resets to 0, the same value that the ClassInfo constructor leaves.
        _LastBrokerState = 0;
  }

  public PSEBrokerState(ClassInfo ODIgo)
    {
  }

  /**
   * Resolved once and used by both slot methods.
   */
  static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();

  private static final ClassInfo getClassInfoInstance()
    {
    return ClassInfo.get(PSEBrokerState.class);
  }

}
