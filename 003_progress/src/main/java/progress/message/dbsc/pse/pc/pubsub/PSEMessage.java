package progress.message.dbsc.pse.pc.pubsub;

import com.odi.ClassInfo;
import com.odi.Database;
import com.odi.GenericObject;
import com.odi.IPersistent;
import com.odi.IPersistentHooks;
import com.odi.ObjectStore;
import com.odi.imp.ObjectReference;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import progress.message.broker.MgramSerializer;
import progress.message.db.pse.PSEBrokerDb;
import progress.message.dbsc.pse.pc.PSEByteArrayWrapper;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.server.ByteBufferInputStream;
import progress.message.zclient.EMgramFormatError;

/**
 * A persisted pub/sub message of the stores before version 7.0.2 (the "Messages" root of those
 * stores holds PSEMessages of these; UpgradeHelperV7ToV702 moves them to PSEMessage2). It keeps
 * no timestamp, and its recipient ids are stored as one long[], kept in memory in the transient
 * _RecipsSet while in use.
 */
public class PSEMessage implements IPSEMessage, IPersistent, IPersistentHooks {

    private long _MessageId;
    private long _SequenceNumber;
    private int _MessageSize;
    private long _Expiration;
    private String _JMSMessageId;

    private PSEByteArrayWrapper _MessageBody;

    private long[] _Recips;

    private transient HashSet _RecipsSet = null;
    private transient boolean _RecipsChange;

    private transient boolean deleted;

    /**
     * A null exp is stored as PSE_NULL_DATE. A null body leaves the message without a body until
     * setMessageBodyIfNull or setMessageBody supplies one.
     */
    public PSEMessage(long mid, long seq, int size,
                      Date exp, String jmsId, byte[] msgBody) {

        _MessageId = mid;
        _SequenceNumber = seq;
        _MessageSize = size;

        // A fresh String is made so this message owns its id object, which setJMSMessageId and
        // preDestroyPersistent later destroy.
        if (jmsId != null)
            _JMSMessageId = new String(jmsId);

        if (exp == null) {
            _Expiration = PSEBrokerDb.PSE_NULL_DATE;
        } else
            _Expiration = exp.getTime();

        if (msgBody != null)
            _MessageBody = new PSEByteArrayWrapper(msgBody);
    }

    /**
     * An expiration equal to time does not count as expired yet. Both values are milliseconds as
     * from Date.getTime.
     */
    public boolean isExpired(long time) {
        // Accessors fetch the object first when ODIObjectState is negative, so persistent fields
        // are read before they are used.
        if (ODIObjectState < 0) ObjectStore.fetch(this);

        // PSE_NULL_DATE marks "no expiration", so such a message never expires whatever the time.
        if (_Expiration == PSEBrokerDb.PSE_NULL_DATE)
            return false;
        else
            return (_Expiration < time);
    }

    public boolean addRecipient(long id) {
        boolean added = false;
        initRecipsSet();
        // Boxing to Long compares by value, so the same id is held only once.
        added = _RecipsSet.add(new Long(id));
        // Only a real change to the set marks the object dirty, so adding a duplicate id or
        // removing an absent one writes nothing.
        return setReceipschangeAndDirty(added);
    }


    public boolean removeRecipient(long id) {
        initRecipsSet();
        boolean removed = _RecipsSet.remove(new Long(id));
        return setReceipschangeAndDirty(removed);
    }

    /**
     * The parameter means "changed" for both add and remove; preFlushContents rebuilds the stored
     * arrays only when _RecipsChange is set.
     */
    private boolean setReceipschangeAndDirty(boolean added) {
        if (added) {
            _RecipsChange = true;
            ObjectStore.dirty(this);
        }
        return added;
    }

    public int removeAllRecipients() {
        initRecipsSet();
        int size = _RecipsSet.size();
        _RecipsSet.clear();
        // An already empty set returns 0 and leaves the object clean.
        if (size > 0) {
            _RecipsChange = true;
            ObjectStore.dirty(this);
        }
        return size;
    }

    public long getMessageId() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _MessageId;
    }

    public long getSequenceNumber() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _SequenceNumber;
    }

    public int getMessageSize() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _MessageSize;
    }

    /**
     * A new Date is made on each call; null means no expiration.
     */
    public Date getExpiration() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        if (_Expiration == PSEBrokerDb.PSE_NULL_DATE)
            return null;
        else
            return new Date(_Expiration);
    }

    /**
     * These messages keep no timestamp.
     */
    public Date getTimestamp() {
        return null;
    }

    public String getJMSMessageId() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _JMSMessageId;
    }

    public Iterator getRecipients() {
        initRecipsSet();
        return _RecipsSet.iterator();
    }

    /**
     * Copies the recipient set into a new array in iteration order, which HashSet does not define;
     * an empty set gives a zero-length array.
     */
    public long[] getRecipsArray() {
        long[] lastFetched = null;

        initRecipsSet();
        // The size is taken before iterating, and the set does not change in between, so every
        // slot gets filled.
        int size = _RecipsSet.size();
        long[] recips = new long[size];

        Iterator it = getRecipients();

        int i = 0;
        while (it.hasNext()) {
            if (recips != lastFetched) {
                ObjectStore.dirty(recips);
                lastFetched = recips;
            }
            recips[i] = ((Long)it.next()).longValue();
            i++;
        }//while

        return recips;
    }

    public boolean hasBody() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _MessageBody != null;
    }

    public boolean hasJMSMessageId() {
        return getJMSMessageId() != null;
    }

    public boolean hasRecipients() {
        initRecipsSet();
        return _RecipsSet.size() > 0;
    }

    public int getRecipientCount() {
        initRecipsSet();
        return _RecipsSet.size();
    }

    /**
     * Synchronized, like preDestroyPersistent, so a read cannot interleave with the clearing of
     * the fields.
     */
    public synchronized IMgram getMgram() {
        if (deleted)
            return null;

        // A destroyed or already deleted message yields null rather than reading fields that
        // preDestroyPersistent has cleared.
        if (ObjectStore.isDestroyed(this))
            return null;

        return getMgramInternal();
    }

    private IMgram getMgramInternal() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);

        IMgram mgram = null;

        // A message created by getMessage has no body until one is added; this is reported as an
        // assert trace and null is returned.
        if (_MessageBody == null) {
            new EAssertFailure("PSEMessage.getMgramInternal: _MessageBody is null; mid= " + _MessageId + " ctrecips= " + this.getRecipientCount()).printStackTrace();
            return null;
        }

        byte[] body = _MessageBody.getBytes();
        // The body array is a separate persistent object and must be fetched before the stream
        // reads it.
        if (body != null)
            ObjectStore.fetch(body);

        ByteBufferInputStream bis = new ByteBufferInputStream(body);

        // Decode failures are printed and give null. The body is still evicted afterwards.
        try {
            mgram = MgramSerializer.getMgramSerializer().unserialize(bis, false);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (EMgramFormatError e) {
            e.printStackTrace();
        }

        // The body is evicted after decoding so large message bytes are not kept in memory.
        ObjectStore.evict(_MessageBody, 2);
        return mgram;
    }

    /**
     * Returns true only when a body was set. An existing body is never replaced, and a null
     * msgBody changes nothing.
     */
    public boolean setMessageBodyIfNull(byte[] msgBody) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);

        boolean added = false;

        if (msgBody != null && _MessageBody == null) {
            // State bit 2 is tested before dirtying the object; the same test guards every setter
            // here.
            if ((ODIObjectState & 2) != 0)
                ObjectStore.dirty(this);

            _MessageBody = new PSEByteArrayWrapper(msgBody);
            added = true;
        }

        return added;
    }

    public void setJMSMessageId(String jmsId) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        String oldS = getJMSMessageId();
        String newS = jmsId;
        // The old id string is destroyed since it is a separate persistent object, except when the
        // new id equals it.
        if (oldS != null) {
            if (oldS.equals(newS)) {
                return;
            }
            ObjectStore.destroy(oldS);
        }

        if ((ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);

        // Throws NullPointerException when jmsId is null and a different id was set, after the old
        // string has already been destroyed.
        _JMSMessageId = new String(jmsId);
    }

    /**
     * Turns the in-memory recipient set into _Recips just before the object is written out.
     */
    public void preFlushContents() {

        // A message that is not persistent has no database to migrate into. It returns early, and
        // _RecipsChange stays set for a later flush.
        if (!ObjectStore.isPersistent(this))
            return;

        //Make sure to make these be created in the same
        //database as the message.
        if (_MessageBody != null && !ObjectStore.isPersistent(_MessageBody))
            ObjectStore.migrate(_MessageBody, Database.of(this), false);

        // The body is evicted on every flush, not only after a migration.
        if (_MessageBody != null)
            ObjectStore.evict(_MessageBody, 2);

        if (this._RecipsChange) {

            // The old array is destroyed first so each flush leaves at most one live recipient
            // array per message.
            if (_Recips != null && ObjectStore.isPersistent(_Recips) &&
                !ObjectStore.isDestroyed(_Recips))
                ObjectStore.destroy(_Recips);

            // _Recips is cleared even when no new array is written, so an empty set is stored as
            // null rather than a zero-length array.
            _Recips = null;

            if (_RecipsSet != null && !_RecipsSet.isEmpty()) {

                Iterator it = _RecipsSet.iterator();
                // Ids are stored in set iteration order; no order is kept from one flush to the
                // next.
                _Recips = new long[_RecipsSet.size()];
                int i = 0;
                while (it.hasNext()) {
                    _Recips[i] = ((Long)it.next()).longValue();
                    i++;
                }
            }
        }

        // A later add or remove sets this again.
        _RecipsChange = false;
    }

    /**
     * Destroys the recipient array, body wrapper and id string that this message owns, together
     * with the message.
     */
    public synchronized void preDestroyPersistent() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);

        if (_RecipsSet != null && !_RecipsSet.isEmpty()) {
            // Deleting a message that still has recipients is reported but not prevented.
            new EAssertFailure("Destroying message that has recipients; id= " + getMessageId() + " CountRecips= " + _RecipsSet.size()).printStackTrace();
        }

        // Make sure to delete these recipsets,
        // along with the byte[] body.
        ObjectStore.destroy(_Recips);

        ObjectStore.destroy(_MessageBody);
        ObjectStore.destroy(_JMSMessageId);

        // reset fields as well as destroying to handle external
        // references to this message
        _RecipsSet = null;
        // Fields are cleared as well as destroyed so any outside reference left to this message
        // finds null instead of destroyed objects.
        if ((ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _Recips = null;
        _RecipsChange = false;
        // deleted makes getMgram return null for the rest of this object's life in memory.
        deleted = true;
        _MessageBody = null;
        _JMSMessageId = null;
    }

    /**
     * Each getter fetches as needed, and getRecipientCount also builds the recipient set.
     */
    public String toStringAll() {
        StringBuffer buf = new StringBuffer("PSEMessage: ");
        buf.append("\tMid: " + getMessageId());
        buf.append("\tSeq: " + getSequenceNumber());
        buf.append("\tSize: " + getMessageSize());
        buf.append("\tExp: " + getExpiration());
        buf.append("\tJMSId: " + getJMSMessageId());
        buf.append("\thasBody: " + hasBody());
        buf.append("\tcountRecips: " + getRecipientCount());
        return buf.toString();
    }

    public String toString() {
        return "PSEMessage: mid= " + getMessageId() + " size= " + getMessageSize();
    }

    /**
     * Builds the set once from the stored fields; later changes go to the set only, until
     * preFlushContents writes them back.
     */
    private void initRecipsSet() {

        // Remembers the array already fetched, so the loop fetches it only on the first element.
        long[] lastFetched = null;


        if (ODIObjectState < 0) ObjectStore.fetch(this);
        if (_RecipsSet != null)
            return; // already initialized

        // The set is built even when there are no recipients, so later calls return at once.
        _RecipsSet = new HashSet();

        // A null or empty stored array leaves the set empty.
        if (_Recips != null && _Recips.length > 0) {
            for (int i = 0; i < _Recips.length; i++) {

                HashSet recipSet = _RecipsSet;
                long[] recips = _Recips;

                // fetch the persistent array before reading from it
                if (recips != lastFetched) {
                    ObjectStore.fetch(recips);
                    lastFetched  = recips;
                }

                recipSet.add(new Long(recips[i]));
            }
        }

    }

    /**
     * Drops the reference without destroying the body, so whoever holds it owns it and must
     * destroy it.
     */
    public void setMessageBodyNullNoDestroy() {
        if ((ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);

        this._MessageBody = null;
    }

    public PSEByteArrayWrapper getMessageBody() {
        if (ODIObjectState < 0) ObjectStore.fetch(this);

        return _MessageBody;
    }

    /**
     * Set the body. An existing body is an error and is reported
     * with an assert stack trace; the body is replaced anyway.
     */
    public void setMessageBody(PSEByteArrayWrapper body) {
        if (ODIObjectState < 0) ObjectStore.fetch(this);

        if (_MessageBody != null) {
            new EAssertFailure("PSEMessage.setMessageBody: existing message body is not null").printStackTrace();
        }

        if ((ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _MessageBody = body;
    }



    /**
     * For use by the ODI runtime.
     */
    protected transient ObjectReference ODIref;
    /**
     * Accessors call ObjectStore.fetch while this is negative. Setters test bit 2 of it before
     * dirtying the object.
     */
    public transient byte ODIObjectState;

    public ObjectReference ODIgetRef() {
        return ODIref;
    }

    public void ODIsetRef(ObjectReference odiref) {
        ODIref = odiref;
    }

    public byte ODIgetState() {
        return ODIObjectState;
    }

    public void ODIsetState(byte newstate) {
        ODIObjectState = newstate;
    }

    /**
     * The copy starts with no reference and state 0, so it does not share this object's ODI
     * reference.
     */
    protected synchronized Object clone()
        throws CloneNotSupportedException {
        if (ODIObjectState < 0) ObjectStore.fetch(this);

        // super.clone copies fields shallowly, so the copy shares the recipient set, the array and
        // the body wrapper.
        PSEMessage obj = (PSEMessage)super.clone();
        obj.ODIref = null;
        obj.ODIObjectState = 0;
        return obj;
    }

    public void postInitializeContents() {
    }

    public void preClearContents() {
    }

    /**
     * Field numbers 1 to 7 must match flushContents and the field order of the persistent class
     * layout.
     */
    public void initializeContents(GenericObject go) {
        ClassInfo classInfo = myOdiClassInfoInstance;
        _MessageId = go.getLongField(1, classInfo);
        _SequenceNumber = go.getLongField(2, classInfo);
        _MessageSize = go.getIntField(3, classInfo);
        _Expiration = go.getLongField(4, classInfo);
        _JMSMessageId = go.getStringField(5, classInfo);
        _MessageBody = (PSEByteArrayWrapper)go.getClassField(6, classInfo);
        _Recips = (long[])go.getArrayField(7, classInfo);
    }

    /**
     * Only persistent fields are written. Recipient changes reach storage only through _Recips,
     * which preFlushContents rebuilds.
     */
    public void flushContents(GenericObject go) {
        ClassInfo classInfo = myOdiClassInfoInstance;
        go.setLongField(1, _MessageId, classInfo);
        go.setLongField(2, _SequenceNumber, classInfo);
        go.setIntField(3, _MessageSize, classInfo);
        go.setLongField(4, _Expiration, classInfo);
        go.setStringField(5, _JMSMessageId, classInfo);
        go.setClassField(6, _MessageBody, classInfo);
        go.setArrayField(7, _Recips, classInfo);
    }

    /**
     * The transient fields _RecipsSet, _RecipsChange and deleted are left as they are.
     */
    public void clearContents() {
        _MessageId = 0L;
        _SequenceNumber = 0L;
        _MessageSize = 0;
        _Expiration = 0L;
        _JMSMessageId = null;
        _MessageBody = null;
        _Recips = null;
    }

    /**
     * The parameter is ignored, and the fields keep their defaults until initializeContents fills
     * them.
     */
    public PSEMessage(ClassInfo classinfo) {
    }

    /**
     * Looked up once, when the class loads, and used for every numbered field access.
     */
    static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();


    private static final ClassInfo getClassInfoInstance() {
        return ClassInfo.get(PSEMessage.class);
    }
}
