/*
 * Persistent ObjectStore record of one client keyed by a long id. It holds user and application
 * ids, an interbroker flag, a last-connected time, a security context inside a
 * PSEByteArrayWrapper, and an OSVector of subscriptions created on first use. Getters and the
 * object-valued setters fetch when ODIObjectState is negative, and all setters call
 * ObjectStore.dirty when bit 2 is set. Replaced strings and wrappers are destroyed in ObjectStore.
 * preDestroyPersistent destroys the owned values and then calls removeAllSubscriptions, which
 * destroys each subscription and then the vector. Fields map to GenericObject slots 1 to 7.
 */
package progress.message.dbsc.pse.pc.reg;

import com.odi.ClassInfo;
import com.odi.GenericObject;
import com.odi.IPersistent;
import com.odi.IPersistentHooks;
import com.odi.ObjectStore;
import com.odi.imp.ObjectReference;
import com.odi.util.OSVector;

import java.util.Collection;
import java.util.Iterator;

import progress.message.dbsc.pse.pc.PSEByteArrayWrapper;

public class PSEClient implements IPersistent, IPersistentHooks
{
  /**
   * No setter exists for the id; only the constructor, initializeContents and clearContents assign
   * it.
   */
  private long _ClientId;
  private String _UserId;
  private String _AppId;
  private boolean _Interbroker;
  private long _LastConnectedTime;
  private PSEByteArrayWrapper _SecContext;
  /**
   * Null until the first addSubscription and again after removeAllSubscriptions; getSubscriptions
   * returns this collection itself.
   */
  private Collection _Subscriptions;
  protected transient ObjectReference ODIref;
  public transient byte ODIObjectState;

  public PSEClient(long clientID)
    {
    // Only the id comes from the caller; the other fields start null, false or 0.
    this._ClientId = clientID;
    this._UserId = null;
    this._AppId = null;
    this._Interbroker = false;
    this._LastConnectedTime = 0L;
    this._SecContext = null;
    this._Subscriptions = null;
  }

  public long getClientId()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    return this._ClientId;
  }

  public String getUserId()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    return this._UserId;
  }

  public String getAppId()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    return this._AppId;
  }

  public boolean getInterbroker()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    return this._Interbroker;
  }

  public long getLastConnectedTime()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    return this._LastConnectedTime;
  }

  public byte[] getSecContext()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    // Unwraps the stored wrapper, returning null when no context has been set.
    return _SecContext == null ? null : _SecContext.getBytes();
  }

  public Collection getSubscriptions()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    return this._Subscriptions;
  }

  public void setUserId(String s)
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    {
      String oldS = _UserId;
      String newS = s;
      // Same replace pattern as the other string setters: an equal stored value returns early, and
      // a null stored value always leads to dirty and a new copy.
      if (oldS!=null)
      {
        if (oldS.equals(newS))
          return;
        ObjectStore.destroy(oldS);
      }
      if ((ODIObjectState & 2) != 0) { ObjectStore.dirty((IPersistent)(this)); }
    }
    this._UserId = new String(s);
  }

  public void setAppId(String s)
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    {
      String oldS = _AppId;
      String newS = s;
      if (oldS!=null)
      {
        if (oldS.equals(newS))
          return;
        ObjectStore.destroy(oldS);
      }
      if ((ODIObjectState & 2) != 0) { ObjectStore.dirty((IPersistent)(this)); }
    }
    this._AppId = new String(s);
  }

  public void setInterbroker(boolean b)
  {
    // The two primitive setters mark the object dirty when bit 2 is set but do not fetch first.
    if ((ODIObjectState & 2) != 0) { ObjectStore.dirty((IPersistent)(this)); }
    this._Interbroker = b;
  }

  public void setLastConnectedTime(long time)
  {
    if ((ODIObjectState & 2) != 0) { ObjectStore.dirty((IPersistent)(this)); }
    this._LastConnectedTime = time;
  }

  public void setSecContext(byte bytes[])
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    // The old wrapper is destroyed before the new one replaces it, and a new wrapper is built even
    // when the bytes are unchanged.
    if (this._SecContext != null)
      ObjectStore.destroy((Object)_SecContext);
    if ((ODIObjectState & 2) != 0) { ObjectStore.dirty((IPersistent)(this)); }
    this._SecContext =  new PSEByteArrayWrapper(bytes);
  }

  public void addSubscription(IPSESubscription s)
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    // The vector is created only on the first add, which is when the field itself changes and so
    // the object is marked dirty; later adds change only the vector.
    if (_Subscriptions == null)
    {
      if ((ODIObjectState & 2) != 0) { ObjectStore.dirty((IPersistent)(this)); }
        _Subscriptions = new OSVector();
    }
    this._Subscriptions.add(s);
  }

  public void removeAllSubscriptions()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    // With no vector there is nothing to destroy, and the object is not marked dirty.
    if (_Subscriptions == null)
      return;

    IPSESubscription sub;
    Iterator iter = _Subscriptions.iterator();
    while (iter.hasNext()) 
    {
      sub = (IPSESubscription)iter.next();
      // The entry is removed through the iterator before it is destroyed, so iterator removal is
      // the only change made to the vector during the loop.
      iter.remove();
      ObjectStore.destroy(sub);
    }

    ObjectStore.destroy(_Subscriptions);     // Destroy the vector

    if ((ODIObjectState & 2) != 0) { ObjectStore.dirty((IPersistent)(this)); }
    // Nulling the field lets a later addSubscription create a fresh vector.
    _Subscriptions=null;
  }

  public void preDestroyPersistent()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    // Destroys the two strings and the wrapper; removeAllSubscriptions then runs its own fetch and
    // dirty checks.
    if (_UserId!=null){
        ObjectStore.destroy(_UserId);
        if ((ODIObjectState & 2) != 0) { ObjectStore.dirty((IPersistent)(this)); }
        _UserId = null;}
    if (_AppId!=null){
        ObjectStore.destroy(_AppId);
        if ((ODIObjectState & 2) != 0) { ObjectStore.dirty((IPersistent)(this)); }
        _AppId = null;}
    if (_SecContext!=null){
        ObjectStore.destroy((Object)_SecContext);
        if ((ODIObjectState & 2) != 0) { ObjectStore.dirty((IPersistent)(this)); }
        _SecContext = null;}

    removeAllSubscriptions();
  }

  /**
   * Outputs a formatted string with all data member values for the PSEClient object.
   * @returns a formatted string with all data member values for the PSEClient object.
   */
  public String toStringAll() 
  {

    StringBuffer buf = new StringBuffer();

    buf.append("PSEClient: ");
    // Fields are separated by tabs, with a newline only before Interbroker; a missing value prints
    // "null", and a 16-byte context prints "SecContext: Size= 16".
    buf.append("\tClientId: " + getClientId());
    buf.append("\tUserId: " + getUserId());
    buf.append("\tAppId: " + getAppId());
    buf.append("\n\tInterbroker: " + getInterbroker());
    buf.append("\tLastConnectedTime: " + getLastConnectedTime());
    buf.append("\tSecContext: " + (getSecContext() == null ? null : ("Size= " + getSecContext().length)));
    buf.append("\tCountSubscriptions: " + (getSubscriptions() == null ? null : ("" + getSubscriptions().size() )));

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
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    // The shallow copy shares _SecContext and _Subscriptions with the original, but gets a null
    // reference and state 0.
    PSEClient obj = (PSEClient) super.clone();
        obj.ODIref = null;
        obj.ODIObjectState = 0;
        return obj;
  }


  public void postInitializeContents() { }

  public void preFlushContents() { }

  public void preClearContents() { }

  public void initializeContents(GenericObject ODIgo)
    {
    ClassInfo cl = myOdiClassInfoInstance;
    _ClientId = ODIgo.getLongField(1, cl);
    _UserId = (String)ODIgo.getStringField(2, cl);
    _AppId = (String)ODIgo.getStringField(3, cl);
    _Interbroker = ODIgo.getBooleanField(4, cl);
    _LastConnectedTime = ODIgo.getLongField(5, cl);
    // Slot 6 is read as a class field and slot 7 as an interface field, in the same order that
    // flushContents writes them.
    _SecContext = (PSEByteArrayWrapper)ODIgo.getClassField(6, cl);
    _Subscriptions = (Collection)ODIgo.getInterfaceField(7, cl);
  }

  public void flushContents(GenericObject ODIgo)
    {
    ClassInfo cl = myOdiClassInfoInstance;
    ODIgo.setLongField(1, _ClientId, cl);
    ODIgo.setStringField(2, _UserId, cl);
    ODIgo.setStringField(3, _AppId, cl);
    ODIgo.setBooleanField(4, _Interbroker, cl);
    ODIgo.setLongField(5, _LastConnectedTime, cl);
    ODIgo.setClassField(6, _SecContext, cl);
    ODIgo.setInterfaceField(7, _Subscriptions, cl);
  }

  public void clearContents()
    {
        // Resets every field without destroying the strings, wrapper or vector.
        _ClientId = 0L;
        _UserId = null;
        _AppId = null;
        _Interbroker = false;
        _LastConnectedTime = 0L;
        _SecContext = null;
        _Subscriptions = null;
  }

  /**
   * The ClassInfo argument is ignored and no field is assigned.
   */
  public PSEClient(ClassInfo ODIgo)
    {
  }

  static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();

  private static final ClassInfo getClassInfoInstance()
    {
    return ClassInfo.get(PSEClient.class);
  }

}
