package progress.message.dbsc.pse.pc;

import com.odi.ClassInfo;
import com.odi.Database;
import com.odi.GenericObject;
import com.odi.IPersistent;
import com.odi.IPersistentHooks;
import com.odi.ObjectStore;
import com.odi.imp.ObjectReference;

/**
 * Persistent holder for a byte array. The array is migrated, evicted, fetched and destroyed
 * together with its wrapper through the hooks below.
 */
public class PSEByteArrayWrapper
    implements IPersistent, IPersistentHooks {

    private byte[] _Bytes;

    public byte[] getBytes() {
        // The wrapper is fetched when its state byte is negative, so that _Bytes is not read
        // before its contents are loaded.
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _Bytes;
    }

    public void postInitializeContents() {
        // When the PSEByteArrayWrapper is fetched, the byte array is
        // fetched as well.
        ObjectStore.fetch(_Bytes);
    }

    /**
     * A wrapper that is not persistent leaves its array alone. The array is migrated without
     * cascade into the wrapper's own database.
     */
    public void preFlushContents() {
        // Only a persistent wrapper needs its byte array handled.
        if (!ObjectStore.isPersistent((Object) this))
            return;

        // If this byte array has not been migrated, it needs to be
        // migrated.
        if (!ObjectStore.isPersistent(_Bytes)) {
            ObjectStore.migrate(_Bytes,
							    Database.of(this),
							    false // cascade
			                   );
        }
        // Now evict the byte array.
        ObjectStore.evict(_Bytes, 2);
    }

    public void preClearContents() {
    }

    public void preDestroyPersistent() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        // Ensure that the buffer is dirty in order that it be flushed
        // before being destroyed.
        if ((ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        // The array is destroyed with the wrapper, and the field is nulled so nothing refers to it
        // afterwards.
        ObjectStore.destroy(_Bytes);
        _Bytes = null;
    }

    protected synchronized Object clone()
        throws CloneNotSupportedException
    {
        // The wrapper is fetched first so the copy gets the loaded _Bytes.
        if (ODIObjectState < 0)
            ObjectStore.fetch(this);
        PSEByteArrayWrapper temp = (PSEByteArrayWrapper) super.clone();
        // The copy has no object reference and state 0, so it is not tied to the original's
        // storage. Both copies share the same array.
        temp.ODIref = null;
        temp.ODIObjectState = 0x00;
        return temp;
    }
    public void initializeContents(GenericObject obj) {
        // Field index 1 must match the index used in flushContents.
        _Bytes = (byte[]) obj.getArrayField(1, myOdiClassInfoInstance);
    }

    public void flushContents(GenericObject obj) {
        final ClassInfo myClass = myOdiClassInfoInstance;
        obj.setArrayField(1, _Bytes, myClass);
    }
    public void clearContents() {
        _Bytes = (byte[]) null;
    }
	
	 /**
	  * The caller's array is stored as is, not copied.
	  */
	 public PSEByteArrayWrapper(byte[] bytes) {
        _Bytes = bytes;
    }

    // ODI generated code from this point forward

    protected transient ObjectReference ODIref;
    public transient byte ODIObjectState;

    static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();

    /**
     * This constructor leaves _Bytes null until initializeContents fills it.
     */
    public PSEByteArrayWrapper(ClassInfo aClassInfo) {
    }

    public ObjectReference ODIgetRef() {
        return ODIref;
    }

    public void ODIsetRef(ObjectReference aRef) {
        ODIref = aRef;
    }


    public byte ODIgetState() {
        return ODIObjectState;
    }

    public void ODIsetState(byte aState) {
        ODIObjectState = aState;
    }

    private static final ClassInfo getClassInfoInstance() {
        return ClassInfo.get(PSEByteArrayWrapper.class);
    }
}
