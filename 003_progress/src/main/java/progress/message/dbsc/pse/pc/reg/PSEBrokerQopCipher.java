/*
 * Holds six persistent strings through ObjectStore: a cipher provider name, version and
 * transformation, and a digest provider name, version and algorithm. Every getter and setter, and
 * preDestroyPersistent, first calls ObjectStore.fetch when ODIObjectState is negative, so fields
 * are loaded before they are read or compared. Setters and preDestroyPersistent destroy the string
 * being replaced, and they call ObjectStore.dirty only when bit 2 of ODIObjectState is set.
 * initializeContents and flushContents move the fields to and from a GenericObject by slot numbers
 * 1 to 6, using a ClassInfo resolved once in a static field.
 */
package progress.message.dbsc.pse.pc.reg;

import com.odi.ClassInfo;
import com.odi.GenericObject;
import com.odi.IPersistent;
import com.odi.IPersistentHooks;
import com.odi.ObjectStore;
import com.odi.imp.ObjectReference;

public class PSEBrokerQopCipher implements IPersistent, IPersistentHooks
{
  /**
   * The six string fields start null and stay null until a setter or initializeContents assigns
   * them; toStringAll prints a null one as "null".
   */
  private String _CipherProviderName;
  private String _CipherProviderVersion;
  private String _CipherTransformation;
  private String _DigestProviderName;
  private String _DigestProviderVersion;
  private String _DigestAlgorithm;
  /**
   * This and ODIObjectState are transient, so neither is written to a GenericObject slot; they are
   * read and set only through ODIgetRef, ODIsetRef, ODIgetState and ODIsetState.
   */
  protected transient ObjectReference ODIref;
  /**
   * A negative value makes each accessor call ObjectStore.fetch first, and a value with bit 2 set
   * makes each change call ObjectStore.dirty; a value of 0 triggers neither.
   */
  public transient byte ODIObjectState;

  /**
   * All six fields start null, so a getter on a new object returns null until the matching setter
   * runs.
   */
  public PSEBrokerQopCipher()
    {
    _CipherProviderName = null;
    _CipherProviderVersion = null;
    _CipherTransformation = null;
    _DigestProviderName = null;
    _DigestProviderVersion = null;
    _DigestAlgorithm = null;
    }


  public String getCipherProviderName()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    return this._CipherProviderName;
  }

  public String getCipherProviderVersion()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    return this._CipherProviderVersion;
  }

  public String getCipherTransformation()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    return this._CipherTransformation;
  }

  public String getDigestProviderName()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    return this._DigestProviderName;
  }

  public String getDigestProviderVersion()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    return this._DigestProviderVersion;
  }

  public String getDigestAlgorithm()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    return this._DigestAlgorithm;
  }

  public void setCipherProviderName(String s)
  {
    // Fetch first so that the comparison below sees the loaded value.
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    {
      String oldS = _CipherProviderName;
      String newS = s;
      // An equal stored value returns with no destroy, no dirty and no copy: stored "AES" with new
      // "AES" leaves the object untouched, while new "DES" destroys "AES", marks the object dirty
      // if bit 2 is set, and stores a copy of "DES". When the stored value is null, the equality
      // test is skipped, so the method always marks dirty and assigns.
      if (oldS!=null)
      {
        if (oldS.equals(newS))
          return;
        ObjectStore.destroy(oldS);
      }
      if ((ODIObjectState & 2) != 0) { ObjectStore.dirty((IPersistent)(this)); }
    }
    // Stores a new String built from the argument, so the field never holds the caller's instance.
    this._CipherProviderName = new String(s);
  }

  public void setCipherProviderVersion(String s)
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    {
      // Same replace pattern as setCipherProviderName: an equal value returns early, and a
      // different one destroys the old string before the copy is stored.
      String oldS = _CipherProviderVersion;
      String newS = s;
      if (oldS!=null)
      {
        if (oldS.equals(newS))
          return;
        ObjectStore.destroy(oldS);
      }
      if ((ODIObjectState & 2) != 0) { ObjectStore.dirty((IPersistent)(this)); }
    }
    this._CipherProviderVersion = new String(s);
  }

  public void setCipherTransformation(String s)
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    {
      String oldS = _CipherTransformation;
      String newS = s;
      if (oldS!=null)
      {
        if (oldS.equals(newS))
          return;
        ObjectStore.destroy(oldS);
      }
      if ((ODIObjectState & 2) != 0) { ObjectStore.dirty((IPersistent)(this)); }
    }
    this._CipherTransformation = new String(s);
  }

  public void setDigestProviderName(String s)
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    {
      String oldS = _DigestProviderName;
      String newS = s;
      if (oldS!=null)
      {
        if (oldS.equals(newS))
          return;
        ObjectStore.destroy(oldS);
      }
      if ((ODIObjectState & 2) != 0) { ObjectStore.dirty((IPersistent)(this)); }
    }
    this._DigestProviderName = new String(s);
  }

  public void setDigestProviderVersion(String s)
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    {
      String oldS = _DigestProviderVersion;
      String newS = s;
      if (oldS!=null)
      {
        if (oldS.equals(newS))
          return;
        ObjectStore.destroy(oldS);
      }
      if ((ODIObjectState & 2) != 0) { ObjectStore.dirty((IPersistent)(this)); }
    }
    this._DigestProviderVersion = new String(s);
  }

  public void setDigestAlgorithm(String s)
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    {
      String oldS = _DigestAlgorithm;
      String newS = s;
      if (oldS!=null)
      {
        if (oldS.equals(newS))
          return;
        ObjectStore.destroy(oldS);
      }
      if ((ODIObjectState & 2) != 0) { ObjectStore.dirty((IPersistent)(this)); }
    }
    this._DigestAlgorithm = new String(s);
  }

  public void preDestroyPersistent()
  {
    // Fetch first so that the null checks below test loaded values.
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    // Each non-null field is destroyed, the object is marked dirty when bit 2 is set, and the
    // field is nulled; null fields are skipped, so an object with only a digest algorithm destroys
    // just that one string.
    if (_CipherProviderName!=null){
        ObjectStore.destroy(_CipherProviderName);
        if ((ODIObjectState & 2) != 0) { ObjectStore.dirty((IPersistent)(this)); }
        _CipherProviderName = null;}
    if (_CipherProviderVersion!=null){
        ObjectStore.destroy(_CipherProviderVersion);
        if ((ODIObjectState & 2) != 0) { ObjectStore.dirty((IPersistent)(this)); }
        _CipherProviderVersion = null;}
    if (_CipherTransformation!=null){
        ObjectStore.destroy(_CipherTransformation);
        if ((ODIObjectState & 2) != 0) { ObjectStore.dirty((IPersistent)(this)); }
        _CipherTransformation = null;}
    if (_DigestProviderName!=null){
        ObjectStore.destroy(_DigestProviderName);
        if ((ODIObjectState & 2) != 0) { ObjectStore.dirty((IPersistent)(this)); }
        _DigestProviderName = null;}
    if (_DigestProviderVersion!=null){
        ObjectStore.destroy(_DigestProviderVersion);
        if ((ODIObjectState & 2) != 0) { ObjectStore.dirty((IPersistent)(this)); }
        _DigestProviderVersion = null;}
    if (_DigestAlgorithm!=null){
        ObjectStore.destroy(_DigestAlgorithm);
        if ((ODIObjectState & 2) != 0) { ObjectStore.dirty((IPersistent)(this)); }
        _DigestAlgorithm = null;}
  }

/**
   * Outputs a formatted string with all data member values for the PSEQopCipher object.
   * @returns a formatted string with all data member values for the PSEQopCipher object.
   */
  public String toStringAll() 
  {

    // Writes a header, then one newline-and-tab line per field, reading each through its getter so
    // the fetch check applies.
    StringBuffer buf = new StringBuffer();

    buf.append("PSEQopCipher: ");
    buf.append("\n\tCipherProviderName: " + getCipherProviderName());
    buf.append("\n\tCipherProviderVersion: " + getCipherProviderVersion());
    buf.append("\n\tCipherTransformation: " + getCipherTransformation());
    buf.append("\n\tDigestProviderName: " + getDigestProviderName());
    buf.append("\n\tDigestProviderVersion: " + getDigestProviderVersion());
    buf.append("\n\tDigestAlgorithm: " + getDigestAlgorithm());

    return buf.toString();
  }

  /**
   * These four accessors give ObjectStore the transient reference and state directly, with no
   * fetch or dirty check.
   */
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
    // Fetch before super.clone so that the shallow copy takes the loaded field values.
    if (ODIObjectState < 0)
      ObjectStore.fetch((IPersistent)(this));
    PSEBrokerQopCipher obj = (PSEBrokerQopCipher) super.clone();
        // The copy gets no reference and state 0, so its getters never fetch and its setters never
        // call dirty until a new state is set on it.
        obj.ODIref = null;
        obj.ODIObjectState = 0;
        return obj;
  }


  /**
   * These three hooks take no action in this class.
   */
  public void postInitializeContents() { }

  public void preFlushContents() { }

  public void preClearContents() { }

  public void initializeContents(GenericObject ODIgo)
    {
    ClassInfo cl = myOdiClassInfoInstance;
    // Reads slots 1 to 6 in the same order that flushContents writes them; a slot number changed
    // here must be changed there too.
    _CipherProviderName = (String)ODIgo.getStringField(1, cl);
    _CipherProviderVersion = (String)ODIgo.getStringField(2, cl);
    _CipherTransformation = (String)ODIgo.getStringField(3, cl);
    _DigestProviderName = (String)ODIgo.getStringField(4, cl);
    _DigestProviderVersion = (String)ODIgo.getStringField(5, cl);
    _DigestAlgorithm = (String)ODIgo.getStringField(6, cl);
  }

  public void flushContents(GenericObject ODIgo)
    {
    ClassInfo cl = myOdiClassInfoInstance;
    ODIgo.setStringField(1, _CipherProviderName, cl);
    ODIgo.setStringField(2, _CipherProviderVersion, cl);
    ODIgo.setStringField(3, _CipherTransformation, cl);
    ODIgo.setStringField(4, _DigestProviderName, cl);
    ODIgo.setStringField(5, _DigestProviderVersion, cl);
    ODIgo.setStringField(6, _DigestAlgorithm, cl);
  }

  public void clearContents()
    {
        // Nulls all six fields without destroying them, unlike preDestroyPersistent.
        _CipherProviderName = null;
        _CipherProviderVersion = null;
        _CipherTransformation = null;
        _DigestProviderName = null;
        _DigestProviderVersion = null;
        _DigestAlgorithm = null;
  }

  /**
   * The ClassInfo argument is ignored and nothing is assigned, so all fields keep their Java
   * defaults.
   */
  public PSEBrokerQopCipher(ClassInfo ODIgo)
    {
    }

  /**
   * Resolved once at class initialization and shared by initializeContents and flushContents.
   */
  static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();

  private static final ClassInfo getClassInfoInstance()
    {
    return ClassInfo.get(PSEBrokerQopCipher.class);
  }

}
