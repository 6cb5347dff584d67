package progress.message.dbsc.pse.pc.reg;

import com.odi.ClassInfo;
import com.odi.GenericObject;
import com.odi.IPersistent;
import com.odi.IPersistentHooks;
import com.odi.ObjectStore;
import com.odi.imp.ObjectReference;

import java.io.IOException;

import progress.message.util.EAssertFailure;
import progress.message.util.server.ByteBufferInputStream;
import progress.message.util.server.ByteBufferOutputStream;
import progress.message.zclient.ISubject;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * Implements the PSESubscriptionV7 persistent capable object.
 */
public class PSESubscriptionV7 implements IPSESubscription, IPersistent, IPersistentHooks
{
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////    
    /**
     * Creates a PSESubscriptionV7.
     * <p>
     * @param subject The Subject to which the Subscription is for; stored in serialized form.
     * @param expiration The expiration TTL of the Subscription.
     * @param tte The time-to-expire of the Subscription.
     * @param isGuaranteed true: Guaranteed delivery; false: Non-guaranteed delivery.
     * @param isSelectorAtBroker true: Selector filtering is at broker; false: Selector filtering
     * at client.
     * @param isUnfiltered true: This is an unfiltered Subscription.
     * @param virtualClock The virtual clock attribute of the Subscription.
     * @param creationTime The creation time of the Subscription.
     * @param previousBrokerClientId The previous broker client identifier on the Subscription.
     * @param restoreToBrokerClientId The broker client proxy id associated with this restore to
     * Subscription.
     * @param isSMOEnabled true: SMO is enabled for this Subscription; false: otherwise.
     * @param inDoubtProxies An in-doubt proxy array.
     * @param selectors An array of selector Strings on the Subscription.
     */

    public PSESubscriptionV7(ISubject subject,
                           long expiration,
                           long tte,
                           boolean isGuaranteed,
                           boolean isSelectorAtBroker,
                           boolean isUnfiltered,
                           long virtualClock,
                           long creationTime,
                           long previousBrokerClientId,
                           long restoreToBrokerClientId,
                           boolean isSMOEnabled,
                           long[] inDoubtProxies,
                           String[] selectors)
    {
        // Cache the array last fetched and last dirtied so each array is fetched or dirtied at
        // most once across the copy loop.
        String[] lastFetchedArray = null;
        String[] lastDirtiedArray = null;

        // The subject is stored as its serialized bytes; the buffer is sized from the subject's
        // own serialized length.
        ByteBufferOutputStream bbos = new ByteBufferOutputStream(subject.getSerializedLength());

        try
        {
            // A null subject throws NullPointerException at the length call before anything is
            // written.
            subject.writeToStream(bbos);
        }
        catch (IOException exception)
        {
            // A serialization failure aborts construction with an assertion failure rather than
            // storing a partial subject.
            throw new EAssertFailure("Error serializing subscription's subject.");
        }

        // The byte buffer becomes the stored subject; getSubject rebuilds the Subject from these
        // bytes.
        _Subject = bbos.getBuffer();

        // initialize fields
        _Expiration = expiration;
        _TimeToExpire = tte;
        _Guaranteed = isGuaranteed;
        _SelectorAtBroker = isSelectorAtBroker;
        _Unfiltered = isUnfiltered;
        _VirtualClock = virtualClock;
        _CreationTime = creationTime;
        _PreviousBrokerClientId = previousBrokerClientId;
        _RestoreToBrokerClientId = restoreToBrokerClientId;
        _IsSMOEnabled = isSMOEnabled;
        // The in-doubt proxy array is stored by reference, not copied, so the caller and this
        // object share it.
        _InDoubtProxies = inDoubtProxies;

        // copy the selectors
        String[] newSelectors = null;

        // A null or empty selector list leaves _Selectors null, so getSelectors returns null
        // rather than an empty array.
        if (selectors != null && selectors.length > 0)
        {
            newSelectors = new String[selectors.length];

            for (int idx = 0; idx < selectors.length; idx++)
            {
                // fetch the source array before reading, mark the copy dirty before writing
                if (selectors != lastFetchedArray)
                {
                    ObjectStore.fetch(selectors);
                    lastFetchedArray = selectors;
                }
                // Each selector is copied into its own String; a null element throws
                // NullPointerException here.
                String selector = new String(selectors[idx]);
                if (newSelectors != lastDirtiedArray)
                {
                    ObjectStore.dirty(newSelectors);
                    lastDirtiedArray = newSelectors;
                }
                newSelectors[idx] = selector;
            }
        }

        _Selectors = newSelectors;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // IPSESubscription Interface
    ///////////////////////////////////////////////////////////////////////////////////////////////    
    public ISubject getSubjectObj() 
    {
    	// Always returns null here; callers wanting the subject must use getSubject.
    	return null;
    }
    /**
     * Returns the Subject for this Subscription, deserialized from its stored form.
     * @return The Subject of this Subscription, or null if it cannot be read.
     */

    public ISubject getSubject()
    {
        // Load this object first, then fetch the subject byte array, which is a separate
        // persistent object.
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        ByteBufferInputStream bbis;

        if(_Subject != null)
        {
            ObjectStore.fetch(_Subject);
        }
        // The stream is built even when the bytes are null; failures while reading are handled
        // below.
        bbis = new ByteBufferInputStream(_Subject);

        try
        {
            // A new Subject is deserialized on every call, so callers never share an instance.
            return Subject.createFromStream(bbis);
        }
        catch (IOException exception)
        {
            // Read errors are logged as severe and reported by returning null, so callers must
            // allow a null subject.
            SessionConfig.logMessage("Error retrieving subscription subject."
                                    , SessionConfig.SEVERE);
            return null;
        }
    }

    /**
     * The expiration TTL of the Subscription.
     * @return The TTL of the Subscription.
     */

    public long getExpiration()
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _Expiration;
    }

    /**
     * The time-to-expire of the Subscription.
     * @return The TTE of the Subscription.
     */

    public long getTTE()
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _TimeToExpire;
    }

    /**
     * The Subscription guaranteed delivery attribute.
     * @return true: Guaranteed delivery; false: Non-guaranteed delivery.
     */

    public boolean getGuaranteed()
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _Guaranteed;
    }

    /**
     * The selector at broker attribute of the Subscription.
     * @return true: Selector filtering is at broker; false: Selector filtering at client.
     */

    public boolean getSelectorAtBroker()
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _SelectorAtBroker;
    }

    /**
     * The unfiltered attribute of the Subscription.
     * @return true: This is an unfiltered Subscription.
     */

    public boolean getUnfiltered()
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _Unfiltered;
    }

    /**
     * The virtual clock of the Subscription.
     * @return The virtual clock.
     */

    public long getVirtualClock()
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _VirtualClock;
    }

    /**
     * The creation time of the Subscription.
     * @return The creation time of the Subscription.
     */

    public long getCreationTime()
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _CreationTime;
    }
    
    /**
     * The previous broker client identifier of the Subscription.
     * @return The previous broker client identifier.
     */

    public long getPreviousBrokerClientId()
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _PreviousBrokerClientId;
    }     

    /**
     * The broker client proxy id associated with this restore to Subscription.
     * @return The broker client proxy id associated with this restore to Subscription.
     */

    public long getRestoreToBrokerClientId()
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _RestoreToBrokerClientId;
    }
    
    /**
     * Whether there is an SMO enabled for this Subscription.
     * @return true: SMO is enabled for this Subscription; false: otherwise.
     */

    public boolean getIsSMOEnabled()
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _IsSMOEnabled;
    }
    
    /**
     * Gets the in-doubt proxy array associated with the Subscription.
     * @return The in-doubt proxy ids.
     */

    public long[] getInDoubtProxies()
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        // Returns the stored array itself, so changes made by the caller write into the persistent
        // array.
        return _InDoubtProxies;
    }

    /**
     * Gets the array of selectors for the Subscription.
     * @return An array of selectors for the Subscription, or null if no selectors are defined.
     */

    public String[] getSelectors()
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _Selectors;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // IPersistentHooks Interface
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void postInitializeContents()
    {
        // Runs after the fields are loaded; the arrays and the subject bytes are separate
        // persistent objects and are fetched so they can be read.
        if (_InDoubtProxies != null)
        {
            ObjectStore.fetch(_InDoubtProxies);
        }
        if (_Selectors != null)
        {
            ObjectStore.fetch(_Selectors);
        }
        if (_Subject != null)
        {
            ObjectStore.fetch(_Subject);
        }
    }

    /**
     * Destroys the objects this subscription owns before the subscription itself is destroyed,
     * including the subject byte array.
     */
    public void preDestroyPersistent()
    {
        String[] lastFetchedArray = null;
        String[] lastDirtiedArray = null;

        // Load the fields first so the references to the owned objects are valid.
        if (ODIObjectState < 0) ObjectStore.fetch(this);

        // handle Subject

        if (_Subject != null)
        {
            ObjectStore.destroy(_Subject);
            // Bit 2 of the state is tested before dirtying this object, so clearing the field is
            // written back only in that state.
            if ((ODIObjectState & 2) != 0)
            {
                ObjectStore.dirty(this);
            }
            _Subject = null;
        }
        
        // handle in-doubt proxies

        if (_InDoubtProxies != null)
        {
            ObjectStore.destroy(_InDoubtProxies);
            if ((ODIObjectState & 2) != 0)
            {
                ObjectStore.dirty(this);
            }
            _InDoubtProxies = null;
        }

        // handle selectors

        if (_Selectors != null)
        {
            // delete the elements of the array
            String[] selectors;
            // Each selector string is destroyed and its slot cleared before the array holding them
            // is destroyed.
            for (int idx = 0; idx < _Selectors.length; idx++)
            {
                // The field is read again before each use, and the cache check keeps the fetch and
                // dirty calls to once each for the array.
                selectors = _Selectors;
                if (selectors != lastFetchedArray)
                {
                    ObjectStore.fetch(selectors);
                    lastFetchedArray = selectors;
                }
                ObjectStore.destroy(selectors[idx]);
                
                selectors = _Selectors;
                if (selectors != lastDirtiedArray)
                {
                    ObjectStore.dirty(selectors);
                    lastDirtiedArray = selectors;
                }
                selectors[idx] = null;
            }

            // The array is destroyed only after all its elements have been.
            ObjectStore.destroy(_Selectors);
            if ((ODIObjectState & 2) != 0)
            {
                ObjectStore.dirty(this);
            }
            _Selectors = null;            
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Implementation of toStringAll()
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public String toStringAll()
    {
        // The label printed here differs from the class name.
        StringBuffer buf = new StringBuffer("PSESubscriptionV6_2: ");

        // Prints null for the subject when it cannot be deserialized.
        buf.append("\n\tSubject: " + getSubject());
        buf.append("\tExpirationTTL: " + getExpiration());
        buf.append("\tTimeToExpire: " + getTTE());
        buf.append("\tGuaranteed: " + getGuaranteed());
        buf.append("\tSelectorAtBroker: " + getSelectorAtBroker());
        buf.append("\n\tUnfiltered: " + getUnfiltered());
        buf.append("\tVirtualClock: " + getVirtualClock());
        buf.append("\tCreationTime: " + getCreationTime());
        buf.append("\n\tPreviousBrokerClientId: " + getPreviousBrokerClientId());
        buf.append("\tRestoreToBrokerClientId: " + getRestoreToBrokerClientId());
        buf.append("\tIsSMOEnabled: " + getIsSMOEnabled());
        buf.append("\tCountInDoubtProxies: " + (getInDoubtProxies() == null ? null : ("" + getInDoubtProxies().length)));
        buf.append("\tCountSelectors: " + (getSelectors() == null ? null : ("" + getSelectors().length)));

        return buf.toString();
    }
    ///////////////////////////////////////////////////////////////////////////////////////////
    // variable declarations
    ///////////////////////////////////////////////////////////////////////////////////////////
    protected transient ObjectReference ODIref;
    /**
     * Negative values mean the fields must be fetched; bit 2 is tested before dirtying this object
     * during destroy.
     */
    public transient byte ODIObjectState;
    /* package */ static ClassInfo myOdiClassInfoInstance;
    /**
     * Holds the serialized subject bytes rather than a String.
     */
    private byte[]  _Subject;
    private long     _Expiration;
    private long     _TimeToExpire;
    private boolean  _Guaranteed;
    private boolean  _SelectorAtBroker;
    private boolean  _Unfiltered;
    private long     _VirtualClock;
    private long     _CreationTime;
    private long     _PreviousBrokerClientId;
    private long     _RestoreToBrokerClientId;
    private boolean  _IsSMOEnabled;
    private long[]   _InDoubtProxies;
    private String[] _Selectors;
    ///////////////////////////////////////////////////////////////////////////////////////////
    // methods
    ///////////////////////////////////////////////////////////////////////////////////////////
    public ObjectReference ODIgetRef()
    {
        return ODIref;
    }

    public void ODIsetRef(ObjectReference anodiref)
    {
        ODIref = anodiref;
    }

    public byte ODIgetState()
    {
        return ODIObjectState;
    }

    public void ODIsetState(byte newState)
    {
        ODIObjectState = newState;
    }

    /**
     * Fetches before copying so the clone gets loaded field values; the clone is detached from the
     * store with no reference and state 0.
     */
    protected synchronized Object clone() throws CloneNotSupportedException
    {
        if (ODIObjectState < 0)
        {
            ObjectStore.fetch(this);
        }

        // The copy is shallow, so the clone shares the subject bytes, proxy and selector arrays
        // with this one.
        PSESubscriptionV7 retval = (PSESubscriptionV7) super.clone();

        retval.ODIref = null;
        retval.ODIObjectState = 0;
        return retval;
    }

    public void preFlushContents()
    {
    }

    public void preClearContents()
    {
    }

    /**
     * used for ODI initialization of fields (should _not_ be private)
     */

    public void initializeContents(GenericObject genericObject)
    {
        ClassInfo info = myOdiClassInfoInstance;

        _Subject               = (byte[]) genericObject.getArrayField(1, info);
        _Expiration            = genericObject.getLongField(2, info);
        _TimeToExpire          = genericObject.getLongField(3, info);
        _Guaranteed            = genericObject.getBooleanField(4, info);
        _SelectorAtBroker      = genericObject.getBooleanField(5, info);
        _Unfiltered            = genericObject.getBooleanField(6, info);
        _VirtualClock          = genericObject.getLongField(7, info);
        _CreationTime          = genericObject.getLongField(8, info);
        _PreviousBrokerClientId= genericObject.getLongField(9, info);
        _RestoreToBrokerClientId= genericObject.getLongField(10, info);
        _IsSMOEnabled          = genericObject.getBooleanField(11, info);
        _InDoubtProxies        = (long[]) genericObject.getArrayField(12, info);
        _Selectors             = (String[]) genericObject.getArrayField(13, info);
    }

    /**
     * Writes the fields in the same numbered order that initializeContents reads them, with field
     * 1 as an array.
     */
    public void flushContents(GenericObject genericObject)
    {
        ClassInfo info = myOdiClassInfoInstance;

        genericObject.setArrayField(1, _Subject, info);
        genericObject.setLongField(2, _Expiration, info);
        genericObject.setLongField(3, _TimeToExpire, info);
        genericObject.setBooleanField(4, _Guaranteed, info);
        genericObject.setBooleanField(5, _SelectorAtBroker, info);
        genericObject.setBooleanField(6, _Unfiltered, info);
        genericObject.setLongField(7, _VirtualClock, info);
        genericObject.setLongField(8, _CreationTime, info);
        genericObject.setLongField(9, _PreviousBrokerClientId, info);
        genericObject.setLongField(10, _RestoreToBrokerClientId, info);
        genericObject.setBooleanField(11, _IsSMOEnabled, info);
        genericObject.setArrayField(12, _InDoubtProxies, info);
        genericObject.setArrayField(13, _Selectors, info);
    }

    /**
     * Resets every field to its default so the object holds no data until it is loaded again.
     */
    public void clearContents()
    {
        _Subject = null;
        _Expiration            = 0;
        _TimeToExpire          = 0;
        _Guaranteed            = false;
        _SelectorAtBroker      = false;
        _Unfiltered            = false;
        _VirtualClock          = 0;
        _CreationTime          = 0;
        _PreviousBrokerClientId= 0;
        _RestoreToBrokerClientId = 0;
        _IsSMOEnabled          = false;
        _InDoubtProxies        = null;
        _Selectors             = null;
    }

    private static final ClassInfo getClassInfoInstance()
    {
        return ClassInfo.get(PSESubscriptionV7.class);
    }

    /**
     * Used by the store to create an empty instance that initializeContents then fills in; it sets
     * no fields itself.
     */
    public PSESubscriptionV7(ClassInfo info)
    {
    }

    /**
     * The class info is looked up once at class load and shared by initializeContents and
     * flushContents.
     */
    static
    {
        myOdiClassInfoInstance = getClassInfoInstance();
    }
}
