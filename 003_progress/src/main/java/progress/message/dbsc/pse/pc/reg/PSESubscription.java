package progress.message.dbsc.pse.pc.reg;

import com.odi.ClassInfo;
import com.odi.GenericObject;
import com.odi.IPersistent;
import com.odi.IPersistentHooks;
import com.odi.ObjectStore;
import com.odi.imp.ObjectReference;

import progress.message.zclient.ISubject;
import progress.message.zclient.Subject;

/**
 * Implements the PSESubscription persistent capable object.
 */
public class PSESubscription implements IPSESubscription, IPersistent, IPersistentHooks
{
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////    
    /**
     * Creates a PSESubscription.
     * <p>
     * @param subject The Subject to which the Subscription is for, as a String.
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

    public PSESubscription(String subject,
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

        // initialize fields
        _Subject = new String(subject);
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
            // The stored array is a fresh copy, so later changes to the caller's array do not
            // reach the persistent object.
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
     * Returns the Subject for this Subscription.
     * @return The Subject of this Subscription.
     */

    public ISubject getSubject()
    {
        // A negative state means the persistent fields are not loaded yet; every accessor fetches
        // before reading a field.
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        // A new Subject is built on every call from the stored string.
        return new Subject(_Subject);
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
        // Returns the stored array itself, which is null when the subscription was created with no
        // selectors.
        return _Selectors;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // IPersistentHooks Interface
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void postInitializeContents()
    {
        // Runs after the fields are loaded; the arrays are separate persistent objects and are
        // fetched here so their contents can be read.
        if (_InDoubtProxies != null)
        {
            ObjectStore.fetch(_InDoubtProxies);
        }
        if (_Selectors != null)
        {
            ObjectStore.fetch(_Selectors);
        }
    }

    /**
     * Destroys the objects this subscription owns before the subscription itself is destroyed; the
     * owned objects would be left behind in the store otherwise.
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
        StringBuffer buf = new StringBuffer("PSESubscription: ");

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
        // Prints null when there are no in-doubt proxies, otherwise their count.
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
    private String   _Subject;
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

        // The copy is shallow, so the clone shares the subject, proxy and selector objects with
        // this one.
        PSESubscription retval = (PSESubscription) super.clone();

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

        _Subject               = genericObject.getStringField(1, info);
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
     * Writes the fields in the same numbered order that initializeContents reads them.
     */
    public void flushContents(GenericObject genericObject)
    {
        ClassInfo info = myOdiClassInfoInstance;

        genericObject.setStringField(1, _Subject, info);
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
        return ClassInfo.get(PSESubscription.class);
    }

    /**
     * Used by the store to create an empty instance that initializeContents then fills in; it sets
     * no fields itself.
     */
    public PSESubscription(ClassInfo info)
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
