/*
 * Holds a persisted routing entry: a routing node name, a global name and an ObjectStore vector of
 * PSERouteInfo objects. When routes are added only through addRoute, the vector holds at most one
 * route per broker name. addRoute first calls removeRoute with the new entry's broker name, which
 * removes and destroys any matching routes, and then appends the new entry. Each name and route
 * method fetches the object when its state is negative. preDestroyPersistent empties and destroys
 * the routes, then destroys the vector and both names.
 */
package progress.message.dbsc.pse.pc.gr;


public class PSERouteHolder implements com.odi.IPersistent, com.odi.IPersistentHooks
{
  static com.odi.ClassInfo myOdiClassInfoInstance = getClassInfoInstance();
  
  private static final com.odi.ClassInfo getClassInfoInstance() {
    if (myOdiClassInfoInstance == null) {
      myOdiClassInfoInstance=com.odi.ClassInfo.get(PSERouteHolder.class);
    }
    return myOdiClassInfoInstance;
  }

  /**
   * Copies both names into new String objects and starts with an empty route vector. A null name
   * throws NullPointerException from the String constructor.
   */
  public PSERouteHolder(String routingNodeName, String globalName)
  {
    this._RoutingNodeName = new String(routingNodeName);
    this._GlobalName = new String(globalName);
    this._routes = new com.odi.util.OSVector (); 
  }

  public String getRoutingNodeName()
  {
    if (ODIObjectState<0) {
        com.odi.ObjectStore.fetch(this);
      }

		return (this._RoutingNodeName);
  }

  public String getGlobalName()
  {
		if (ODIObjectState<0) {
        com.odi.ObjectStore.fetch(this);
      }

    return(this._GlobalName);
  }

  public void preDestroyPersistent() 
	{
		if (ODIObjectState<0) {
        com.odi.ObjectStore.fetch(this);
      }

    // Routes are taken out and destroyed through the vector first; after that, the vector itself
    // and the two names are destroyed.
    removeAllRoutes();
		com.odi.ObjectStore.destroy((Object)_routes);
    com.odi.ObjectStore.destroy((Object)_GlobalName);  
    com.odi.ObjectStore.destroy((Object)_RoutingNodeName);  
  }

	public void removeAllRoutes()
	{
		if (ODIObjectState<0) {
        com.odi.ObjectStore.fetch(this);
      }

		if (!this._routes.isEmpty())
		{
			// Each entry is removed from the vector through the iterator before it is destroyed,
			// so the vector never holds a destroyed route.
			java.util.Iterator c = this._routes.iterator();
			while (c.hasNext())
			{
				Object od = c.next();
				c.remove();
				com.odi.ObjectStore.destroy(od);
			}
		}
	}

	public int getCountRoutes()
	{
		if (ODIObjectState<0) {
        com.odi.ObjectStore.fetch(this);
      }

		return this._routes.size();
	}

	/**
	 * Returns the iterator of the stored vector itself, so calling remove on it changes the held
	 * routes directly.
	 */
	public java.util.Iterator getRoutes()
	{
	  if (ODIObjectState<0) {
        com.odi.ObjectStore.fetch(this);
      }

	  return this._routes.iterator();
  }

	public boolean addRoute(PSERouteInfo newri) 
	{ 
    if (ODIObjectState<0) {
        com.odi.ObjectStore.fetch(this);
      }

		// Example: with routes for brokers b1 and b2, adding a new b1 route removes and destroys
		// the old b1 entry and appends the new one, leaving b2 then b1. The result is always true.
		String broker = newri.getBrokerName(); 
		removeRoute(broker);
		this._routes.addElement(newri); 
    return true; 
  }

	public int removeRoute(String broker)
	{
		if (ODIObjectState<0) {
        com.odi.ObjectStore.fetch(this);
      }

		int ct = 0;
		if (!this._routes.isEmpty())
		{
			java.util.Iterator c = this._routes.iterator();
			while (c.hasNext())
			{
				PSERouteInfo ri = (PSERouteInfo) c.next();
				// A null broker matches only routes whose broker name is null; otherwise names are
				// compared with equals. Every match is removed and destroyed, and the returned
				// count is zero when none match.
				if ((ri.getBrokerName() == null && broker == null) ||
					  (ri.getBrokerName() != null && ri.getBrokerName().equals(broker)))
				{
					c.remove();
					com.odi.ObjectStore.destroy((Object) ri);
					ct++;
				}
			}
		}

		return ct;
	}

  public String toStringAll()
  {
	  // Reports the route count, not the routes themselves; each value comes through a getter, so
	  // it is fetched if needed.
	  StringBuffer buf = new StringBuffer("PSERouteHolder: ");
    buf.append("\tRoutingNodeName: "+getRoutingNodeName());
    buf.append("\tGlobalName: "+getGlobalName());
    buf.append("\tCountRoutes: "+getCountRoutes());
    return buf.toString();
  }

  private String _RoutingNodeName;
  private String _GlobalName;
  private com.odi.util.OSVector _routes;

  /**
   * Leaves all fields null; initializeContents fills them.
   */
  public PSERouteHolder(com.odi.ClassInfo ClassInfo) {
  }


  /**
   * The copy gets a null reference and a zero state, but it shares the original's route vector and
   * name strings, since Object.clone copies references.
   */
  protected synchronized Object clone() throws CloneNotSupportedException {
    if (ODIObjectState<0) {
      com.odi.ObjectStore.fetch(this);
    }

    PSERouteHolder PSERouteHolderClone=(PSERouteHolder)super.clone();
    PSERouteHolderClone.ODIref=null;
    PSERouteHolderClone.ODIObjectState=0;
    return PSERouteHolderClone;

  }


  public void postInitializeContents()
  {
  }

  public void preFlushContents()
  {
  }

  public void preClearContents()
  {
  }


  public void initializeContents( com.odi.GenericObject odiDatabaseStreamIn )
  {
    com.odi.ClassInfo ClassInfo = myOdiClassInfoInstance;
    _RoutingNodeName = odiDatabaseStreamIn.getStringField( 1, ClassInfo );
    _GlobalName = odiDatabaseStreamIn.getStringField( 2, ClassInfo );
    // Field numbers 1 to 3 must match flushContents; the route vector is read as a class field and
    // cast to OSVector.
    _routes = ( com.odi.util.OSVector ) odiDatabaseStreamIn.getClassField( 3, ClassInfo );

  }

  public void flushContents( com.odi.GenericObject odiDatabaseStreamOut )
  {
    com.odi.ClassInfo ClassInfo = myOdiClassInfoInstance;
    odiDatabaseStreamOut.setStringField( 1, _RoutingNodeName, ClassInfo );
    odiDatabaseStreamOut.setStringField( 2, _GlobalName, ClassInfo );
    odiDatabaseStreamOut.setClassField( 3, _routes, ClassInfo );
  }

  public void clearContents()
  {
    _RoutingNodeName = null;
    _GlobalName = null;
    _routes = null;
  }


  protected transient com.odi.imp.ObjectReference ODIref;

  public com.odi.imp.ObjectReference ODIgetRef() 
	{
    return ODIref;
  }

  public void ODIsetRef(com.odi.imp.ObjectReference reference) 
	{
    ODIref = reference;
  }

  /**
   * Store-managed flags; a negative value makes the name and route methods fetch before touching
   * the fields.
   */
  public transient byte ODIObjectState;

  public byte ODIgetState() 
	{
    return ODIObjectState;
  }

  public void ODIsetState(byte state) {
    ODIObjectState = state;
  }
}
