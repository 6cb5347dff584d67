/*
 * Holds one persisted remote-broker entry in an ObjectStore database. It has a client id set by
 * the constructor, plus a URL, an FT peer URL, a node, a broker, a user name and a password byte
 * array. Each setter fetches the object when its state is negative and returns early if the new
 * value equals a non-null stored one. Otherwise the setter destroys the old stored value, marks
 * the object dirty when state bit value 2 is set, and stores the new value. The getters fetch the
 * same way before reading. initializeContents and flushContents map the seven fields to stored
 * field numbers 1 to 7.
 */
package progress.message.dbsc.pse.pc.gr;


public class PSERemoteBroker implements com.odi.IPersistent, com.odi.IPersistentHooks
{
  /**
   * Class descriptor looked up once, when the class loads; initializeContents and flushContents
   * pass it with every field access.
   */
  static com.odi.ClassInfo myOdiClassInfoInstance = getClassInfoInstance();
  
  private static final com.odi.ClassInfo getClassInfoInstance() {
    if (myOdiClassInfoInstance == null) {
      myOdiClassInfoInstance=com.odi.ClassInfo.get(PSERemoteBroker.class);
    }
    return myOdiClassInfoInstance;
  }

  public void setURL(String url)
  {
    if (ODIObjectState<0) {
      com.odi.ObjectStore.fetch(this);
    }

	  String oldS = _URL;
	  String newS = url;

		// Example: with _URL "a", setURL("a") returns here without marking the object dirty, while
		// setURL("b") destroys "a" first. When _URL is null, no comparison is made and the value
		// is always written.
		if (oldS != null)
		{
			if (oldS.equals(newS))
				return;
			else
				com.odi.ObjectStore.destroy((Object) oldS);
		}

    if ((this.ODIObjectState & 2) != 0) {
      com.odi.ObjectStore.dirty(this);
    }

	  // Stores a fresh String copy rather than the caller's reference.
	  _URL = new String(url);
  }
  
  public void setFTPeerURL(String ftPeerURL)
  {
    if (ODIObjectState<0) {
      com.odi.ObjectStore.fetch(this);
    }

    String oldS = _FTPeerURL;
    String newS = ftPeerURL;

    if (oldS != null)
    {
      if (oldS.equals(newS))
        return;
      else
        com.odi.ObjectStore.destroy((Object) oldS);
    }
    
    // A null argument clears the field, and a non-null one is stored as a new String copy. Both
    // branches mark the object dirty first.
    if (newS != null)
    {
      if ((this.ODIObjectState & 2) != 0) {
        com.odi.ObjectStore.dirty(this);
      }
      
      _FTPeerURL = new String(newS);
    }
    else
    {
      if ((this.ODIObjectState & 2) != 0) {
        com.odi.ObjectStore.dirty(this);
      }
    
      _FTPeerURL = null;
    }
  }

  /**
   * Same steps as setURL: an equal value returns early; otherwise the old string is destroyed and
   * a copy of the new one is stored. setBroker and setUserName do likewise.
   */
  public void setNode(String node)
  {
    if (ODIObjectState<0) {
      com.odi.ObjectStore.fetch(this);
    }

	  String oldS = _Node;
	  String newS = node;

		if (oldS != null)
		{
			if (oldS.equals(newS))
				return;
			else
				com.odi.ObjectStore.destroy((Object) oldS);
		}

    if ((this.ODIObjectState & 2) != 0) {
      com.odi.ObjectStore.dirty(this);
    }

	  _Node = new String(node);
  }

  public void setBroker(String broker)
  {
    if (ODIObjectState<0) {
      com.odi.ObjectStore.fetch(this);
    }

	  String oldS = _Broker;
	  String newS = broker;

		if (oldS != null)
		{
			if (oldS.equals(newS))
				return;
			else
				com.odi.ObjectStore.destroy((Object) oldS);
		}

    if ((this.ODIObjectState & 2) != 0) {
      com.odi.ObjectStore.dirty(this);
    }

	  _Broker=new String(broker);
  }

  public void setUserName(String userName)
  {
    if (ODIObjectState<0) {
      com.odi.ObjectStore.fetch(this);
    }

	  String oldS = _UserName;
	  String newS = userName;

		if (oldS != null)
		{
			if (oldS.equals(newS))
				return;
			else
				com.odi.ObjectStore.destroy((Object) oldS);
		}

    if ((this.ODIObjectState & 2) != 0) {
      com.odi.ObjectStore.dirty(this);
    }

	  _UserName=new String(userName);
  }

  public void setUserPassword(byte[] pw)
  {
    if (ODIObjectState<0) {
      com.odi.ObjectStore.fetch(this);
    }

	  byte[] oldBytes = _UserPassword;
	  byte[] newBytes = pw;

		// Arrays are compared by identity, not by content. Passing the same array object returns
		// early, while an equal but distinct array still destroys the stored one.
		if (oldBytes != null)
		{
			if (oldBytes == newBytes)
				return;
			else
				com.odi.ObjectStore.destroy((Object) oldBytes);
		}

    if ((this.ODIObjectState & 2) != 0) {
      com.odi.ObjectStore.dirty(this);
    }

	  // Stored as given, without a copy, so the caller's array and this field are the same object.
	  _UserPassword = pw;
  }

	/**
	 * The client id is set only here among the public methods; no setter changes it later.
	 */
	public PSERemoteBroker(long cid)
	{
	  _ClientID = cid;
	}

	public long getClientId()
	{
  if (ODIObjectState<0) {
        com.odi.ObjectStore.fetch(this);
      }

  return ( this._ClientID );
	}

	public String getURL()
	{
  if (ODIObjectState<0) {
      com.odi.ObjectStore.fetch(this);
    }

  return (this._URL);
  }
  
  public String getFTPeerURL()
  {
    if (ODIObjectState<0) {
      com.odi.ObjectStore.fetch(this);
    }

    return (this._FTPeerURL);
  }

	public String getNode()
	{
  if (ODIObjectState<0) {
      com.odi.ObjectStore.fetch(this);
    }

  return (this._Node);
  }

	public String getBroker()
	{
  if (ODIObjectState<0) {
      com.odi.ObjectStore.fetch(this);
    }

  return (this._Broker);
  }

	public String getUserName()
	{
  if (ODIObjectState<0) {
      com.odi.ObjectStore.fetch(this);
    }

  return (this._UserName);
  }

	public byte[] getUserPassword()
	{
		if (ODIObjectState<0) {
      com.odi.ObjectStore.fetch(this);
    }

  return (this._UserPassword);
  }

  /**
   * Right after the fields are read, a non-null password array is fetched as well.
   */
  public void postInitializeContents()
  {
    if (this._UserPassword != null) {
      com.odi.ObjectStore.fetch((Object) this._UserPassword);
    }
  }

  /**
   * Fetches first so every field holds its stored value, then destroys the five strings and the
   * password array. The client id is a primitive and needs no destroy.
   */
  public void preDestroyPersistent()
  {
		if (ODIObjectState<0) {
      com.odi.ObjectStore.fetch(this);
    }

    com.odi.ObjectStore.destroy((Object) this._URL);
    com.odi.ObjectStore.destroy((Object) this._FTPeerURL);
    com.odi.ObjectStore.destroy((Object) this._Node);
    com.odi.ObjectStore.destroy((Object) this._Broker);
    com.odi.ObjectStore.destroy((Object) this._UserName);
    com.odi.ObjectStore.destroy((Object) this._UserPassword);
  }

  public String toStringAll()
  {
	if (ODIObjectState<0) {
      com.odi.ObjectStore.fetch(this);
    }

	StringBuffer buf = new StringBuffer("PSERemoteBroker: ");
    buf.append("\tCid: "+getClientId());
    buf.append("\tURL: "+getURL());
    buf.append("\tFTPeerURL: "+getFTPeerURL());
    buf.append("\n\tNode: "+getNode());
    buf.append("\tBroker: "+getBroker());
    buf.append("\tUserName: "+getUserName());
    // The password is shown only as its length, or as null, never as its bytes.
    buf.append("\tPassword: "+ (this._UserPassword == null ? null:"Size= "+this._UserPassword.length));
    return buf.toString();
  }


	private long _ClientID;
	private String _URL;
	private String _FTPeerURL;
	private String _Node;
	private String _Broker;
	private String _UserName;
	private byte[] _UserPassword;

  /**
   * Leaves all fields at their defaults; initializeContents fills them.
   */
  public PSERemoteBroker(com.odi.ClassInfo ClassInfo) {
  }


  /**
   * The copy gets a null reference and a zero state. Its strings and password array are the same
   * objects as the original's, since Object.clone copies references.
   */
  protected synchronized Object clone() throws CloneNotSupportedException {
    if (ODIObjectState<0) {
      com.odi.ObjectStore.fetch(this);
    }

    PSERemoteBroker PSERemoteBrokerClone=(PSERemoteBroker)super.clone();
    PSERemoteBrokerClone.ODIref=null;
    PSERemoteBrokerClone.ODIObjectState=0;
    return PSERemoteBrokerClone;

  }
  
  protected transient com.odi.imp.ObjectReference ODIref;
  /**
   * Store-managed flags read by the accessors: a negative value triggers fetch, and bit value 2
   * triggers dirty before a write.
   */
  public transient byte ODIObjectState;

  public com.odi.imp.ObjectReference ODIgetRef() {
    return ODIref;
  }

  public void ODIsetRef(com.odi.imp.ObjectReference reference) {
    ODIref=reference;
  }

  public byte ODIgetState() {
    return ODIObjectState;
  }

  public void ODIsetState(byte state) {
    ODIObjectState=state;
  }

  public void preFlushContents()
  {
  }

  public void preClearContents()
  {
  }

  /**
   * Field numbers 1 to 7 must match flushContents; the password is read as an array field and cast
   * to byte[].
   */
  public void initializeContents( com.odi.GenericObject odiDatabaseStreamIn )
  {
    com.odi.ClassInfo ClassInfo = myOdiClassInfoInstance;
    _ClientID = odiDatabaseStreamIn.getLongField( 1, ClassInfo );
    _URL = odiDatabaseStreamIn.getStringField( 2, ClassInfo );
    _FTPeerURL = odiDatabaseStreamIn.getStringField( 3, ClassInfo );
    _Node = odiDatabaseStreamIn.getStringField( 4, ClassInfo );
    _Broker = odiDatabaseStreamIn.getStringField( 5, ClassInfo );
    _UserName = odiDatabaseStreamIn.getStringField( 6, ClassInfo );
    _UserPassword = ( byte[] ) odiDatabaseStreamIn.getArrayField( 7, ClassInfo );

  }

  public void flushContents( com.odi.GenericObject odiDatabaseStreamOut )
  {
    com.odi.ClassInfo ClassInfo = myOdiClassInfoInstance;
    odiDatabaseStreamOut.setLongField( 1, _ClientID, ClassInfo );
    odiDatabaseStreamOut.setStringField( 2, _URL, ClassInfo );
    odiDatabaseStreamOut.setStringField( 3, _FTPeerURL, ClassInfo );
    odiDatabaseStreamOut.setStringField( 4, _Node, ClassInfo );
    odiDatabaseStreamOut.setStringField( 5, _Broker, ClassInfo );
    odiDatabaseStreamOut.setStringField( 6, _UserName, ClassInfo );
    odiDatabaseStreamOut.setArrayField( 7, _UserPassword, ClassInfo );
  }

  /**
   * Resets the client id to zero and every reference field to null.
   */
  public void clearContents()
  {
    _ClientID = 0L;
    _URL = null;
    _FTPeerURL = null;
    _Node = null;
    _Broker = null;
    _UserName = null;
    _UserPassword = null;

  }


}
