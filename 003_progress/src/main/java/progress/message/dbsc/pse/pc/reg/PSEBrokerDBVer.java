/*
 * Persistent record of the broker database version: major and minor version, relative and absolute
 * database version, build number and release name. A new record starts with every number at 0 and
 * no name. Getters fetch from the store when ODIObjectState is negative; setters call
 * ObjectStore.dirty when bit 2 is set before assigning. The release name is destroyed when
 * replaced or when this object is destroyed, and initializeContents and flushContents map the six
 * fields by number to the store's GenericObject.
 */
package progress.message.dbsc.pse.pc.reg;

import com.odi.ClassInfo;
import com.odi.GenericObject;
import com.odi.IPersistent;
import com.odi.IPersistentHooks;
import com.odi.ObjectStore;
import com.odi.imp.ObjectReference;

public class PSEBrokerDBVer implements IPersistent, IPersistentHooks
{
    private int    _MajorVersion;
    private int    _MinorVersion;
    private int    _RelDBVersion;
    private int    _AbsDBVersion;
    private int    _BuildNumber;
    private String _ReleaseName;

    static ClassInfo        myOdiClassInfoInstance = getClassInfoInstance();


    public PSEBrokerDBVer() 
    {
      _MajorVersion = 0;
      _MinorVersion = 0;
      _RelDBVersion = 0;
      _AbsDBVersion = 0;
      _BuildNumber  = 0;
      _ReleaseName  = null;
    }


    // Getter functions
    public int getMajorVersion() {
        if (!(ODIObjectState >= 0)) {
            ObjectStore.fetch(this);
        }
        return _MajorVersion;
    }


    public int getMinorVersion() {
        if (!(ODIObjectState >= 0)) {
            ObjectStore.fetch(this);
        }
        return _MinorVersion;
    }

    
    public int getRelDBVersion() {
        if (!(ODIObjectState >= 0)) {
            ObjectStore.fetch(this);
        }
        return _RelDBVersion;
    }


    public int getAbsDBVersion() {
        if (!(ODIObjectState >= 0)) {
            ObjectStore.fetch(this);
        }
        return _AbsDBVersion;
    }


    public int getBuildNumber() {
        if (!(ODIObjectState >= 0)) {
            ObjectStore.fetch(this);
        }
        return _BuildNumber;
    }


    public String getReleaseName() {
        if (!(ODIObjectState >= 0)) {
            ObjectStore.fetch(this);
        }
        return _ReleaseName;
    }


    // Setter functions
    public void setMajorVersion(int v) {
        // Unlike setReleaseName, the numeric setters do not fetch first; they only mark the object
        // dirty when bit 2 of ODIObjectState is set.
        if (!((ODIObjectState & 2) == 0)) {
            ObjectStore.dirty(this);
        }
        _MajorVersion = v;
    }


    public void setMinorVersion(int v) {
        if (!((ODIObjectState & 2) == 0)) {
            ObjectStore.dirty(this);
        }
        _MinorVersion = v;
    }


    public void setRelDBVersion(int v) {
        if (!((ODIObjectState & 2) == 0)) {
            ObjectStore.dirty(this);
        }
        _RelDBVersion = v;
    }


    public void setAbsDBVersion(int v) {
        if (!((ODIObjectState & 2) == 0)) {
            ObjectStore.dirty(this);
        }
        _AbsDBVersion = v;
    }


    public void setBuildNumber(int n) {
        if (!((ODIObjectState & 2) == 0)) {
            ObjectStore.dirty(this);
        }
        _BuildNumber = n;
    }


    /**
     * Fetches first because it compares against the stored name; setting the same text again, such
     * as "A" over "A", returns without destroying or dirtying anything.
     */
    public void setReleaseName(String name) {
        if (!(ODIObjectState >= 0)) {
            ObjectStore.fetch(this);
        }

        String s1 = _ReleaseName;
        String s = name;

        if (s1 != null) {
            if(s1.equals(s)) {
                return;
            }
            // The old string is destroyed before the new one is stored.
            ObjectStore.destroy(s1);
        }

        if(!((ODIObjectState & 2) == 0)) {
            ObjectStore.dirty(this);
        }

        // Stores a new String copy rather than the caller's instance; name must be non-null here,
        // since new String(null) throws NullPointerException.
        _ReleaseName = new String(name);
    }

    public void postInitializeContents() {
    }

    
    public void preFlushContents() {
    }


    public void preClearContents() {
    }


    /**
     * Destroys the stored release name and clears the field, so the string does not outlive this
     * record; nothing happens when no name is set.
     */
    public void preDestroyPersistent()
    {
        if(!(ODIObjectState >= 0)) {
            ObjectStore.fetch(this);
        }

        if (_ReleaseName != null) {
            ObjectStore.destroy(_ReleaseName);
            if(!((ODIObjectState & 2) == 0)) {
                ObjectStore.dirty(this);
            }
            _ReleaseName = null;
        }
    }


    /**
     * Reads through the getters, so it fetches the object when needed; a missing name prints as
     * null.
     */
    public String toStringAll()
    {

        StringBuffer buf = new StringBuffer("PSEBrokerDBVer: ");
        buf.append("\tMajorVersion: " + getMajorVersion());
        buf.append("\tMinorVersion: " + getMinorVersion());
        buf.append("\tRelDBVersion: " + getRelDBVersion());
        buf.append("\tAbsDBVersion: " + getAbsDBVersion());
        buf.append("\tBuildNumber: "  + getBuildNumber());
        buf.append("\tReleaseName: "  + getReleaseName());

        return buf.toString();
    }

    /**
     * The copy gets a null ODIref and state 0, detaching it from the stored object; the release
     * name reference is shared with the original.
     */
    protected synchronized Object clone()
        throws CloneNotSupportedException
    {
        if(!(ODIObjectState >= 0)) {
            ObjectStore.fetch(this);
        }
        PSEBrokerDBVer obj = (PSEBrokerDBVer)super.clone();
        obj.ODIref = null;
        obj.ODIObjectState = 0;
        return obj;
    }


    /**
     * Field numbers 1 to 6 must stay in step with flushContents and with this class's ClassInfo.
     */
    public void initializeContents(GenericObject militem) {
        ClassInfo mcl = myOdiClassInfoInstance;
        _MajorVersion = militem.getIntField(1, mcl);
        _MinorVersion = militem.getIntField(2, mcl);
        _RelDBVersion = militem.getIntField(3, mcl);
        _AbsDBVersion = militem.getIntField(4, mcl);
        _BuildNumber = militem.getIntField(5, mcl);
        _ReleaseName = militem.getStringField(6, mcl);
    }

    
    public void flushContents(GenericObject militem) {
        ClassInfo mcl = myOdiClassInfoInstance;
        militem.setIntField(1, _MajorVersion, mcl);
        militem.setIntField(2, _MinorVersion, mcl);
        militem.setIntField(3, _RelDBVersion, mcl);
        militem.setIntField(4, _AbsDBVersion, mcl);
        militem.setIntField(5, _BuildNumber, mcl);
        militem.setStringField(6, _ReleaseName, mcl);
    }


    public void clearContents() {
         _MajorVersion = 0;
         _MinorVersion = 0;
         _RelDBVersion = 0;
         _AbsDBVersion = 0;
         _BuildNumber = 0;
         _ReleaseName = null;
    }


    /**
     * Does no setup; the fields get their values from initializeContents.
     */
    public PSEBrokerDBVer(ClassInfo classinfo)
    {
    }

    
    private static final ClassInfo getClassInfoInstance() {
        return ClassInfo.get(progress.message.dbsc.pse.pc.reg.PSEBrokerDBVer.class);
    }

    protected transient ObjectReference ODIref;
    public transient byte ODIObjectState;
}
