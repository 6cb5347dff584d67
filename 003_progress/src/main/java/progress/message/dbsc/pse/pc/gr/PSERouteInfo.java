/*
 * Holds the settings of one route to a named broker as a persistent object in an ObjectStore
 * database: connection URLs, user name and password bytes, load-balance, sequential, timeout and
 * routing flags, connection and sending broker names, creation time and hop count. Getters call
 * ObjectStore.fetch when the state byte is negative, and setters call ObjectStore.dirty when bit 2
 * of that byte is set. Replaced strings and a replaced password array are passed to
 * ObjectStore.destroy. initializeContents and flushContents move all thirteen fields to and from a
 * GenericObject by matching field numbers, and clearContents resets them.
 */
package progress.message.dbsc.pse.pc.gr;

import com.odi.ClassInfo;
import com.odi.GenericObject;
import com.odi.IPersistent;
import com.odi.IPersistentHooks;
import com.odi.ObjectStore;
import com.odi.imp.ObjectReference;

import java.util.Date;

import progress.message.db.pse.PSEBrokerDb;

public class PSERouteInfo implements IPersistent, IPersistentHooks {

    /**
     * No setter exists for this field; it is assigned only in the constructor, initializeContents
     * and clearContents.
     */
    private String _BrokerName;
    private String _ConnectionURLs;
    private String _UserName;
    /**
     * Kept as its own persistent array, so it is fetched in postInitializeContents and destroyed
     * when replaced or when this object is destroyed.
     */
    private byte[] _UserPassword;
    private boolean _LoadBalance;
    private boolean _Sequential;
    private int _Timeout;
    private boolean _ForwardRoutings;
    private boolean _StaticRouting;
    private String _ConnectionBrokerName;
    /**
     * Milliseconds from Date.getTime, with PSEBrokerDb.PSE_NULL_DATE standing for a null date.
     */
    private long _CreateTime;
    private int _NetworkHops;
    private String _SendingBrokerName;

    public PSERouteInfo (String brokerName) {

        // Copies the name into a new String that this object owns and preDestroyPersistent later
        // destroys; a null brokerName throws NullPointerException from the String copy
        // constructor.
        _BrokerName = new String (brokerName);
    }


    public String getBrokerName () {
        // A negative state byte makes fetch load the fields before they are read; every getter
        // repeats this check.
        if (ODIObjectState < 0)
            ObjectStore.fetch (this);
        return _BrokerName;
    }


    public void setConnectionURLs (String connectionURLs) {

        if (ODIObjectState < 0)
            ObjectStore.fetch (this);

        String oldS;
        String newS;

        oldS = _ConnectionURLs;
        newS = connectionURLs;
        // Setting the same text again returns early with no destroy and no dirty, so old "a" and
        // new "a" leaves the field untouched. A null old value skips the comparison, so null to
        // null still goes on to dirty the object.
        if (oldS != null) {
            if (oldS.equals(newS))
                return;

            // The old string is destroyed in the store before the field is pointed at the new
            // copy.
            ObjectStore.destroy (oldS);
        }

        // Bit 2 of the state byte decides whether the object is marked dirty before the write, so
        // the change reaches the store on flush.
        if ((ODIObjectState & 2) != 0)
            ObjectStore.dirty (this);
        _ConnectionURLs = (connectionURLs == null) ? null : new String (connectionURLs);
    }


    public void setUserName (String userName) {

        if (ODIObjectState < 0)
            ObjectStore.fetch (this);

        String oldS;
        String newS;

        oldS = _UserName;
        newS = userName;
        if (oldS != null) {
            if (oldS.equals(newS))
                return;

            ObjectStore.destroy (oldS);
        }

        // Both branches dirty the object; they differ only in storing a fresh copy or null.
        if (newS != null) {
            if ((ODIObjectState & 2) != 0)
                ObjectStore.dirty (this);
            _UserName = new String (newS);
        }
        else {
            if ((ODIObjectState & 2) != 0)
                ObjectStore.dirty (this);
            _UserName = null;
        }
    }


    public void setUserPassword (byte[] pw) {

        if (ODIObjectState < 0)
            ObjectStore.fetch (this);

        // Builds a private copy: null stays null, a zero-length array becomes a new empty array
        // with no store calls, and a 3-byte array gives a new 3-byte array filled only after
        // fetching the source and dirtying the copy.
        byte[] newBytes = null;
        if (pw != null) {
            newBytes = new byte [pw.length];
            if (pw.length > 0) {
                ObjectStore.fetch ((Object)pw);     // fetch persistent array obj
                ObjectStore.dirty ((Object)newBytes);
                System.arraycopy (pw, 0, newBytes, 0, pw.length);
            }
        }

        // The previous array is destroyed even when its bytes equal pw, since unlike the string
        // setters there is no early return on equal values.
        if (_UserPassword != null)
            ObjectStore.destroy (_UserPassword);

        if ((ODIObjectState & 2) != 0)
            ObjectStore.dirty (this);

        _UserPassword = newBytes;   // replaces the prior byte array
   }


    public void setLoadBalance (boolean loadBalance) {

        // A primitive field has no old value to destroy, so only the dirty step comes before the
        // write.
        if ((ODIObjectState & 2) != 0)
            ObjectStore.dirty (this);

        _LoadBalance = loadBalance;
    }


    public void setSequential (boolean sequential) {

        if ((ODIObjectState & 2) != 0)
            ObjectStore.dirty (this);

        _Sequential = sequential;
    }


    public void setTimeout (int timeout) {

        if ((ODIObjectState & 2) != 0)
            ObjectStore.dirty (this);

        _Timeout = timeout;
    }


    public void setForwardRoutings (boolean forwardRoutings) {

        if ((ODIObjectState & 2) != 0)
            ObjectStore.dirty (this);

        _ForwardRoutings = forwardRoutings;
    }

    public void setStaticRouting (boolean staticRouting) {

        if ((ODIObjectState & 2) != 0)
            ObjectStore.dirty (this);

        _StaticRouting = staticRouting;
    }

    /**
     * Same steps as setUserName: an equal value returns early, the old string is destroyed, and a
     * copy or null is stored after dirtying.
     */
    public void setConnectionBrokerName (String connectionBrokerName) {

        if (ODIObjectState < 0)
            ObjectStore.fetch (this);

        String oldS;
        String newS;

        oldS = _ConnectionBrokerName;
        newS = connectionBrokerName;
        if (oldS != null) {
            if (oldS.equals(newS))
                return;

            ObjectStore.destroy (oldS);
        }

        if (newS != null) {
            if ((ODIObjectState & 2) != 0)
                ObjectStore.dirty (this);
            _ConnectionBrokerName = new String (connectionBrokerName);
        }
        else {
            if ((ODIObjectState & 2) != 0)
                ObjectStore.dirty (this);
            _ConnectionBrokerName = null;
        }
    }

    public void setCreateTime (Date createTime) {

        if (ODIObjectState < 0)
            ObjectStore.fetch (this);

        // A null date is stored as PSEBrokerDb.PSE_NULL_DATE so it fits the long field;
        // getCreateTime maps that value back to null.
        if (createTime == null) {
            if ((ODIObjectState & 2) != 0)
                ObjectStore.dirty (this);
            _CreateTime = PSEBrokerDb.PSE_NULL_DATE;
        }
        else {
            if ((ODIObjectState & 2) != 0)
                ObjectStore.dirty (this);
            _CreateTime = createTime.getTime();
        }
    }

    public void setNetworkHops (int networkHops) {

        if ((ODIObjectState & 2) != 0)
            ObjectStore.dirty (this);
        _NetworkHops = networkHops;
    }

    public void setSendingBrokerName (String sendingBrokerName) {

        if (ODIObjectState < 0)
            ObjectStore.fetch (this);

        String oldS;
        String newS;

        oldS = _SendingBrokerName;
        newS = sendingBrokerName;
        if (oldS != null) {
            if (oldS.equals(newS))
                return;

            ObjectStore.destroy (oldS);
        }

        if (newS != null) {
            if ((ODIObjectState & 2) != 0)
                ObjectStore.dirty (this);
            _SendingBrokerName = new String (newS);
        }
        else {
            if ((ODIObjectState & 2) != 0)
                ObjectStore.dirty (this);
            _SendingBrokerName = null;
        }
    }


    public String getConnectionURLs () {
        if (ODIObjectState < 0)
            ObjectStore.fetch (this);
        return _ConnectionURLs;
    }


    public String getUserName () {
        if (ODIObjectState < 0)
            ObjectStore.fetch (this);
        return _UserName;
    }


    public byte[] getUserPassword () {
        if (ODIObjectState < 0)
            ObjectStore.fetch (this);
        // Returns the stored array itself, not a copy, so a caller that changes its bytes changes
        // this field's contents.
        return _UserPassword;
    }


    public boolean getLoadBalance () {
        if (ODIObjectState < 0)
            ObjectStore.fetch (this);
        return _LoadBalance;
    }


    public boolean getSequential () {
        if (ODIObjectState < 0)
            ObjectStore.fetch (this);
        return _Sequential;
    }


    public int getTimeout () {
        if (ODIObjectState < 0)
            ObjectStore.fetch (this);
        return _Timeout;
    }


    public boolean getForwardRoutings () {
        if (ODIObjectState < 0)
            ObjectStore.fetch (this);
        return _ForwardRoutings;
    }

    public boolean getStaticRouting () {
        if (ODIObjectState < 0)
            ObjectStore.fetch (this);
        return _StaticRouting;
    }

    public String getConnectionBrokerName () {
        if (ODIObjectState < 0)
            ObjectStore.fetch (this);
        return _ConnectionBrokerName;
    }

    public Date getCreateTime () {
        if (ODIObjectState < 0)
            ObjectStore.fetch (this);
        // Each call builds a new Date from the stored milliseconds, so callers cannot change the
        // stored time through the returned object.
        if (_CreateTime == PSEBrokerDb.PSE_NULL_DATE)
            return null;
        else
            return new Date(_CreateTime);
    }

    public int getNetworkHops () {
        if (ODIObjectState < 0)
            ObjectStore.fetch (this);
        return _NetworkHops;
    }

    public String getSendingBrokerName () {
        if (ODIObjectState < 0)
            ObjectStore.fetch (this);
        return _SendingBrokerName;
    }

    // **************************************************************************************
    // Object Database interface methods
    // **************************************************************************************


    /**
     *  Byte array members must be fetched before their contents are accessed.
     */
    public void postInitializeContents() {

        // Runs after initializeContents has set the field from the GenericObject, so the array's
        // contents are loaded before any getter hands it out.
        if (_UserPassword != null)
            ObjectStore.fetch (_UserPassword);      // fetch persistent array obj
    }

    /**
     * Nothing is prepared before a flush, as flushContents writes every field directly.
     */
    public void preFlushContents() {
    }


    public void preDestroyPersistent() {

        // Fetches first so the destroy calls below act on the stored references.
        if (ODIObjectState < 0)
            ObjectStore.fetch (this);

        // Each owned string and the password array is destroyed along with this object; the
        // boolean, int and long fields need no destroy.
        ObjectStore.destroy (_BrokerName);
        ObjectStore.destroy (_ConnectionURLs);
        ObjectStore.destroy (_UserName);
        ObjectStore.destroy (_UserPassword);
        ObjectStore.destroy (_ConnectionBrokerName);
        ObjectStore.destroy(_SendingBrokerName);
    }

    public void preClearContents() {
    }


    /**
     * @return String
     */
    public String toStringAll () {
        // Builds the text through the getters rather than the fields, so each value is fetched if
        // needed.
        StringBuffer buf = new StringBuffer ("PSERouteInfo: ");
        buf.append ("\tBrokerName: " + getBrokerName());
        buf.append ("\tConnURLS: " + getConnectionURLs());

        buf.append ("\n\tUserName: " + getUserName());
        // Reports only the password's byte count, such as Size= 8, and never its bytes.
        buf.append ("\tPW: " + ((getUserPassword() == null) ? null : ("Size= " + getUserPassword().length)));
        buf.append ("\tLB: " + getLoadBalance());
        buf.append ("\tSeq: " + getSequential());
        buf.append ("\tTimeout: " + getTimeout());

        buf.append ("\n\tForwardRoutings: " + getForwardRoutings());
        buf.append ("\tStaticRouting: " + getStaticRouting());
        buf.append ("\tConnBrokerName: " + getConnectionBrokerName());
        // Prints null when the stored time is the null-date marker.
        buf.append ("\tCreateTime: " + getCreateTime());
        buf.append ("\tNetworkHops: " + getNetworkHops());
        buf.append ("\tSendingBrokerName: " + getSendingBrokerName());
        return buf.toString();
    }

    // **************************************************************************************
    // semi ODI interface methods
    // **************************************************************************************
    protected transient ObjectReference ODIref;
    /**
     * Set through ODIsetState and read by every fetch and dirty check above: a negative value
     * leads to a fetch, and bit 2 set leads to a dirty call.
     */
    public    transient byte    ODIObjectState;


    /**
     * Plain accessors through which the store attaches its reference and state to this object.
     */
    public ObjectReference ODIgetRef() {
        return ODIref;
    }

    public void ODIsetRef(ObjectReference proposedref) {
        ODIref = proposedref;
    }

    public byte ODIgetState() {
        return ODIObjectState;
    }

    public void ODIsetState(byte proposedstate) {
        ODIObjectState = proposedstate;
    }


    /**
     * @return Object
     * @exception CloneNotSupportedException
     */
    protected synchronized Object clone() throws CloneNotSupportedException {
        // Fetches before cloning so the copy carries the loaded field values.
        if (ODIObjectState < 0)
            ObjectStore.fetch(this);
        PSERouteInfo obj = (PSERouteInfo) super.clone();
        // The copy gets no store reference and state 0, so it is not tied to the stored object;
        // super.clone is shallow, so it shares the same String and byte[] references as the
        // original.
        obj.ODIref = null;
        obj.ODIObjectState = 0;
        return obj;
    }


    // **************************************************************************************
    // Object Database user methods
    // **************************************************************************************


    /**
     * @param ocp com.odi.GenericObject
     */
    public void initializeContents(GenericObject ocp) {
        // Reads the thirteen fields by number using the class info built once in the static block;
        // numbers 1 to 13 must match flushContents, so field 4 is the password array in both.
        ClassInfo C = myOdiClassInfoInstance;

        _BrokerName = ocp.getStringField (1, C);
        _ConnectionURLs = ocp.getStringField (2, C);
        _UserName = ocp.getStringField (3, C);
        _UserPassword = (byte[]) ocp.getArrayField (4, C);      // getArrayField returns Object
        _LoadBalance = ocp.getBooleanField (5, C);
        _Sequential = ocp.getBooleanField (6, C);
        _Timeout = ocp.getIntField (7, C);
        _ForwardRoutings = ocp.getBooleanField (8, C);
        _StaticRouting = ocp.getBooleanField (9, C);
        _ConnectionBrokerName = ocp.getStringField (10, C);
        _CreateTime = ocp.getLongField (11, C);
        _NetworkHops = ocp.getIntField (12, C);
        _SendingBrokerName = ocp.getStringField (13, C);
    }

    /**
     * Writes the same thirteen fields back under the same numbering, so adding a field means
     * adding it here, in initializeContents and in clearContents.
     */
    public void flushContents(GenericObject ocp) {
        ClassInfo C = myOdiClassInfoInstance;

        ocp.setStringField (1, _BrokerName, C);
        ocp.setStringField (2, _ConnectionURLs, C);
        ocp.setStringField (3, _UserName, C);
        ocp.setArrayField  (4, _UserPassword, C);
        ocp.setBooleanField(5, _LoadBalance, C);
        ocp.setBooleanField(6, _Sequential, C);
        ocp.setIntField    (7, _Timeout, C);
        ocp.setBooleanField(8, _ForwardRoutings, C);
        ocp.setBooleanField(9, _StaticRouting, C);
        ocp.setStringField (10, _ConnectionBrokerName, C);
        ocp.setLongField   (11, _CreateTime, C);
        ocp.setIntField    (12, _NetworkHops, C);
        ocp.setStringField (13, _SendingBrokerName, C);
    }


    /**
     * Resets every field to its Java default, including _CreateTime to 0.
     */
    public void clearContents() {
        _BrokerName = null;
        _ConnectionURLs = null;
        _UserName = null;
        _UserPassword = null;
        _LoadBalance = false;
        _Sequential = false;
        _Timeout = 0;
        _ForwardRoutings = false;
        _StaticRouting = false;
        _ConnectionBrokerName = null;
        _CreateTime = 0;
        _NetworkHops = 0;
        _SendingBrokerName = null;
    }

    // **************************************************************************************
    // ODI ClassDef interface methods
    // **************************************************************************************
    static ClassInfo myOdiClassInfoInstance;     // safe; only changes in static init

    static {
        // Looked up once when the class loads and shared by initializeContents and flushContents.
        myOdiClassInfoInstance = getClassInfoInstance();
    }

    /**
     * Sets no fields; they are left for initializeContents to fill from a GenericObject.
     */
    public PSERouteInfo (ClassInfo info) {
    }

    /**
     * @return ClassInfo
     */
    private static final ClassInfo getClassInfoInstance() {

        // ClassInfo.get returns the store's description of this class, looked up by its Class
        // object.
        return ClassInfo.get(PSERouteInfo.class);
    }
}
