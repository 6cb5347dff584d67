/*
 * Keeps a file number and a position as an object that the com.odi persistence layer can store.
 * The getters load the fields first when the state byte is negative. The setters call
 * `ObjectStore.dirty` first when bit 2 of that byte is set. `initializeContents` and
 * `flushContents` copy the two fields to and from a `GenericObject` by field index, using the
 * class info cached in a static field. `clone` gives the copy no reference and a zero state.
 */
package progress.message.dbsc.pse.pc.reg;

import com.odi.ClassInfo;
import com.odi.GenericObject;
import com.odi.IPersistent;
import com.odi.ObjectStore;
import com.odi.imp.ObjectReference;

public class PSESyncPoint 
	implements IPersistent
{

    /**
     * Builds an instance in memory; the state byte keeps its default 0, so the getters never fetch
     * and the setters never mark it dirty.
     */
    public PSESyncPoint(int fileId, long pos)
    {
    	_FileNumber = fileId;
    	_Position = pos;
    }
	
	/**
	 * Leaves both fields at their defaults; their values come in later through
	 * `initializeContents`.
	 */
	public PSESyncPoint(ClassInfo classinfo)
	{
	}

	public int getFileNumber()
	{
		// A byte is negative only when its top bit is set, e.g. a state of (byte)0x80 is -128, so
		// the fields are fetched before they are read.
		if(ODIObjectState < 0)
			ObjectStore.fetch(this);
		
        return _FileNumber;
	}
	
	public long getPos()
	{
		if(ODIObjectState < 0)
			ObjectStore.fetch(this);
		
        return _Position;
	}

	/**
	 * Reads the fields through the getters, so an object that has not been loaded is fetched
	 * before it is formatted.
	 */
	public String toStringAll()
    {
        StringBuffer stringbuffer = new StringBuffer("");
        stringbuffer.append("PSESyncPoint: ");
        stringbuffer.append("\tFileNumber: " + getFileNumber());
        stringbuffer.append("\tPosition: " + getPos());

        return stringbuffer.toString();
    }
	
	public void setFileNumber(int fileId)
	{
		// Tests bit 2: a state of 2 or 3 gives a nonzero result and the object is marked dirty
		// before the change; a state of 1 gives 1 & 2 = 0 and nothing is called.
		if((ODIObjectState & 2) != 0)
			ObjectStore.dirty(this);
		
		_FileNumber = fileId;
	}
	
	public void setPos(long pos)
	{
		if((ODIObjectState & 2) != 0)
			ObjectStore.dirty(this);
		
		_Position = pos;
	}
	
    /**
     * Both fields are transient, so Java serialization skips them.
     */
    protected transient ObjectReference ODIref; // The odref that represents this obj
    public transient byte ODIObjectState;    // The object's current bitwise state
    private int _FileNumber;
    private long _Position;
	
    /////////////////////////////////////////////////////////////////////////
	// return the object reference associated with this object.
    /////////////////////////////////////////////////////////////////////////
    public ObjectReference ODIgetRef()
    {
        return ODIref;
    } // end method ODIgetRef

    /////////////////////////////////////////////////////////////////////////
    // set the object reference associated with this object.
    /////////////////////////////////////////////////////////////////////////
    public void ODIsetRef(ObjectReference ref)
    {
        ODIref = ref;
    } // end method ODIsetRef

    /////////////////////////////////////////////////////////////////////////
    // return the object's state.
    /////////////////////////////////////////////////////////////////////////
    public byte ODIgetState()
    {
        return ODIObjectState;
    } // end method ODIgetState

    /////////////////////////////////////////////////////////////////////////
    // set the object's state
    /////////////////////////////////////////////////////////////////////////
    public void ODIsetState(byte state)
    {
        ODIObjectState = state;
    } // end method ODIsetState


    ////////// Object cloning methods /////////

	protected synchronized Object clone()
        throws CloneNotSupportedException
    {
		// Fetching before `super.clone` makes the copy get the loaded field values rather than
		// unloaded defaults.
		if(ODIObjectState < 0)
			ObjectStore.fetch(this);
		
        PSESyncPoint psesyncpoint = (PSESyncPoint)super.clone();
        // With the reference cleared and the state at 0, the copy passes neither the
        // negative-state test nor the dirty-bit test.
        psesyncpoint.ODIref = null;
        psesyncpoint.ODIObjectState = 0;
        
        return psesyncpoint;
    }

    /////////////////////////////////////////////////////////////////////////
	// initializeContents method. Copies the field values in from the
	// generic object.
    /////////////////////////////////////////////////////////////////////////
	public void initializeContents(GenericObject odi_obj)
	{
		final ClassInfo ODI_MY_CLASS_INFO = PSESyncPoint.myOdiClassInfoInstance;
		
		// Index 1 is the file number and index 2 the position; `flushContents` must use the same
		// indexes, or the values land in the wrong fields.
		_FileNumber = odi_obj.getIntField(1, ODI_MY_CLASS_INFO);
		_Position = odi_obj.getLongField(2, ODI_MY_CLASS_INFO);
	}

    /////////////////////////////////////////////////////////////////////////
	// flushContents method. Copies the field values out to the
	// generic object.
    /////////////////////////////////////////////////////////////////////////
	public void flushContents(GenericObject odi_obj)
	{
		final ClassInfo ODI_MY_CLASS_INFO = PSESyncPoint.myOdiClassInfoInstance;
		
		odi_obj.setIntField(1, _FileNumber, ODI_MY_CLASS_INFO);
		odi_obj.setLongField(2, _Position, ODI_MY_CLASS_INFO);
	}

    /////////////////////////////////////////////////////////////////////////
	// The ODI-required clear method
    /////////////////////////////////////////////////////////////////////////
    public void clearContents() 
    {
		// Resets both fields to zero; the reference and the state byte are left as they are.
		_FileNumber = 0;
		_Position = 0;
    }

	/**
	 * Set once when the class loads; `initializeContents` and `flushContents` both read this
	 * cached value.
	 */
	static ClassInfo myOdiClassInfoInstance = PSESyncPoint.getClassInfoInstance();

	private final static ClassInfo getClassInfoInstance() { 
		return ClassInfo.get(PSESyncPoint.class);
	}

}
